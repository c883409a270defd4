/*
 * Connects a session straight to a ServiceSessionImpl: the constructor registers with the
 * connection broker for GenericServiceDataObject messages and sets up a heartbeat monitor and a
 * received-objects queue, and processObject passes each received object on to the service session.
 * The session reports itself always connected, and login and relogin do nothing.
 */
package com.fenvolio.dm.client.api.impl.service;

import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.impl.AbstractSession;
import com.fenvolio.dm.client.api.impl.ConnectionBroker;
import com.fenvolio.dm.client.api.impl.ConnectionHeartbeatMonitor;
import com.fenvolio.dm.common.dataobject.GenericServiceDataObject;
import com.fenvolio.dm.util.FIFOQueue;

/**
 * <code>DirectSession</code> - a session that is always connected and passes generic service messages straight to
 * the service session.
 */
public class DirectSession extends AbstractSession {
    private final ServiceSessionImpl serviceSession;

    public DirectSession(ServiceSessionImpl serviceSession, ConnectionBroker connectionBroker) {
        this.serviceSession = serviceSession;
        this.broker = connectionBroker;
        // processObject casts every object to GenericServiceDataObject, so any other type reaching
        // it would throw ClassCastException.
        connectionBroker.addListener(this, new String[] { GenericServiceDataObject.class.getName() });
        application = serviceSession.getApplication();
        monitor = new ConnectionHeartbeatMonitor(this);
        receivedObjectsProcessor = new FIFOQueue(new AbstractSession.ReceivedObjectsProcessor(),
                                                 5,
                                                 false,
                                                 "DM:ReceivedObjectProcessor");
    }

    /*
     * (non-Javadoc)
     * @see com.fenvolio.dm.client.api.impl.AbstractSession#processObject(java.lang.Object)
     */
    protected boolean processObject(Object object) {
        // The service session's boolean result goes back unchanged to AbstractSession's
        // processing.
        return serviceSession.processGenericServiceDataObjectMessage((GenericServiceDataObject) object);
    }

    /*
     * (non-Javadoc)
     * @see com.fenvolio.dm.client.api.impl.AbstractSession#isConnected()
     */
    public boolean isConnected() {
        // No connection state is tracked, so callers that check isConnected always go ahead.
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.fenvolio.dm.client.api.impl.AbstractSession#login()
     */
    public void login() throws SessionException {
    }

    /*
     * (non-Javadoc)
     * @see com.fenvolio.dm.client.api.impl.AbstractSession#relogin()
     */
    public void relogin() {
    }
}
