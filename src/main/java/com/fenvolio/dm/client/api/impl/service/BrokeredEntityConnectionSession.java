package com.fenvolio.dm.client.api.impl.service;

import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.impl.ConnectionBroker;
import com.fenvolio.dm.client.api.impl.SessionPermissionException;
import com.fenvolio.dm.service.broker.client.ServiceAvailabilityRequestor;
import com.fenvolio.dm.service.broker.client.model.Service;
import com.fenvolio.dm.util.logging.Logger;

/**
 * <code>BrokeredEntityConnectionSession</code> - an entity connection session that checks with the service broker
 * before logging in.
 */
public class BrokeredEntityConnectionSession extends EntityConnectionSession {
    private static final Logger LOG = Logger.getLogger(BrokeredEntityConnectionSession.class);

    private static final long serialVersionUID = 1L;
    public static final String VERSION_ID = "$Id: BrokeredEntityConnectionSession.java 36879 2006-06-19 11:15:23Z devuser $";
    private ServiceAvailabilityRequestor sar;

    /**
     * Construct an empty session
     */
    public BrokeredEntityConnectionSession() {
        super();
    }

    /**
     * @param serviceSession - The Service Session object
     * @param connectionBroker - The ConnectionBroker to use for the connection(s)
     * @param sar - Used to look up the availability of the service
     */
    public BrokeredEntityConnectionSession(ServiceSessionImpl serviceSession,
                                           ConnectionBroker connectionBroker,
                                           int receivedProcessorThreads,
                                           ServiceAvailabilityRequestor sar) {
        super(serviceSession, connectionBroker, receivedProcessorThreads);
        this.sar = sar;
    }

    public void setSar(ServiceAvailabilityRequestor sar) {
        this.sar = sar;
    }

    @Override
    public void login() throws SessionException {
        // Take the application name and find out if the service is known and
        // permissioned; if so map the application to the service's entityId.
        try {
            String entity = getApplication();
            Service service = sar.request(entity);

            if (service.isKnownService()) {
                if (service.isPermissioned()) {
                    // The application-to-entity mapping is added before the parent login runs, so
                    // it is already in place during that login.
                    broker.addApplicationToEntityMapping(entity, service.getEntityId());
                    super.login();
                } else {
                    throw new SessionPermissionException(entity);
                }
            } else {
                // An unrecognised service fails the login, so the caller does not take the session
                // as logged in.
                LOG.info("Service [" + getApplication() + "] not recognised.");
                throw new SessionException("Service [" + getApplication() + "] not recognised");
            }
        } catch (SessionPermissionException ex) {
            // Rethrown unchanged so the permission failure keeps its type, since it would
            // otherwise be caught and wrapped by the Exception handler below.
            throw ex;
        } catch (Exception e) {
            // SessionExceptions from the parent login also land here and are wrapped as a
            // ServiceBroker error.
            throw new SessionException("ServiceBroker error [reason=" + e.getMessage() + "]", e);
        }
    }
}
