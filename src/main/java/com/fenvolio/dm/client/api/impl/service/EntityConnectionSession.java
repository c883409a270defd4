/*
 * Routes each object received on the service connection. Byte arrays are decoded with the service
 * session's encoder and dispatched like GenericServiceDataObjects, which go straight to
 * ServiceSessionImpl.processGenericServiceDataObjectMessage. LoginResponse and ReloginRequest are
 * handled by this session itself. processObject returns whether the object was taken, and anything
 * else, null included, is logged and reported as unprocessed.
 */
package com.fenvolio.dm.client.api.impl.service;

import com.fenvolio.dm.client.api.impl.AbstractSession;
import com.fenvolio.dm.client.api.impl.ConnectionBroker;
import com.fenvolio.dm.client.model.LoginResponse;
import com.fenvolio.dm.client.model.ReloginRequest;
import com.fenvolio.dm.common.dataobject.GenericServiceDataObject;
import com.fenvolio.dm.util.logging.Logger;

/**
 * <p>
 * The EntityConnectionSession processes the objects received for the
 * ServiceSession: encoded and plain service messages are passed on to the
 * ServiceSession, while a LoginResponse or ReloginRequest is handled by the
 * session itself.
 * </p>
 */
public class EntityConnectionSession extends AbstractSession {

    //~ Static fields/initializers =============================================

    private static final Logger LOG = Logger.getLogger(EntityConnectionSession.class);

    //~ Instance fields ========================================================

    private ServiceSessionImpl serviceSession;

    /**
     * Leaves serviceSession null, so setServiceSession must be called before a byte array or
     * service data object arrives; otherwise processObject fails on the dereference.
     */
    public EntityConnectionSession() {
        super();
    }

    //~ Constructors ===========================================================

    public EntityConnectionSession(ServiceSessionImpl serviceSession, ConnectionBroker broker,
        int receivedProcessorThreads) {
        // The application name is read from serviceSession, so that argument must be non-null.
        super(broker, serviceSession.getApplication());
        this.serviceSession = serviceSession;
        setReceivedProcessorThreads(receivedProcessorThreads);
    }

    //~ Methods ================================================================

    public void setServiceSession(ServiceSessionImpl serviceSession) {
        this.serviceSession = serviceSession;
    }

    public ServiceSessionImpl getServiceSession() {
        return serviceSession;
    }

    protected boolean processObject(Object object) {
        if (object instanceof byte[]) {
            // This branch returns true whether or not a handler matched the decoded message, while
            // the next branch passes the dispatch result on.
            serviceSession.processGenericServiceDataObjectMessage(serviceSession.encoder.decode((byte[])object));
            return true;
        } else if (object instanceof GenericServiceDataObject) {
            return serviceSession.processGenericServiceDataObjectMessage((GenericServiceDataObject)object);
        } else if (object instanceof LoginResponse) {
            processLoginResponse((LoginResponse)object);
            return true;
        } else if (object instanceof ReloginRequest) {
            processReloginRequest((ReloginRequest)object);
            return true;
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("Cannot process unexpected service object [type="
                    + ((object != null) ? object.getClass().getName() : "null") + ", object=" + object + "]");
            }
        }
        // Unknown types and null fall through to here, so the caller sees them as not processed.
        return false;
    }
}
