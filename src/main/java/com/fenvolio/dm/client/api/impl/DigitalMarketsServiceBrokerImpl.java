/*
 * Builds service sessions that reach their services through the service broker. configure runs the
 * base setup, then the addExtraProperties hook, then Config.configure, and then creates one
 * ServiceAvailabilityRequestor. That requestor uses the broker's router client, the service broker
 * id and Config.serviceRequestTimeout. Each service session registered afterwards gets a
 * BrokeredEntityConnectionSession delegate that shares the requestor, so configure must run before
 * sessions are requested.
 */
package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.DigitalMarkets;
import com.fenvolio.dm.client.api.Session;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.impl.service.BrokeredEntityConnectionSession;
import com.fenvolio.dm.client.api.impl.service.ServiceSessionImpl;
import com.fenvolio.dm.marshaller.MarshallerCache;
import com.fenvolio.dm.router.api.MessageRouterClient;
import com.fenvolio.dm.service.broker.client.ServiceAvailabilityRequestor;
import com.fenvolio.dm.util.logging.Logger;

import java.util.Properties;

/**
 * DigitalMarkets implementation whose service sessions use brokered entity connections,
 * backed by a service availability requestor talking to the service broker.
 */
public class DigitalMarketsServiceBrokerImpl extends DigitalMarketsImpl implements DigitalMarkets {

    private static final Logger LOG = Logger.getLogger(DigitalMarketsServiceBrokerImpl.class);
    protected ServiceAvailabilityRequestor sar;

    public DigitalMarketsServiceBrokerImpl() {
    }

    public DigitalMarketsServiceBrokerImpl(ConnectionBroker broker) {
        super(broker);
    }

    /**
     * Configures up the DigitalMarkets instance using the properties provided
     *
     * @param properties - the properties to configure DigitalMarkets with
     */
    public void configure(Properties properties) {
        super.configure(properties);
        // The hook runs before Config.configure, so properties it adds are seen by Config.
        this.addExtraProperties(properties);
        Config.configure(properties);

        // The cast holds because the base configure builds the broker with
        // SMRConnectionBroker.create.
        final MessageRouterClient routerClient = ((SMRConnectionBroker) this.getConnectionBroker()).getRouterClient();
        this.sar = this.createSAR(routerClient, this.getServiceBrokerUid(), Config.serviceRequestTimeout);
        configured = true;
    }

    /**
     * A null broker id stops configuration with an IllegalArgumentException before any requestor
     * exists.
     */
    protected ServiceAvailabilityRequestor createSAR(MessageRouterClient mrc, String serviceBrokerUid, long timeout) {
        if (serviceBrokerUid == null) {
            throw new IllegalArgumentException("Cannot continue service broker user-id is not specified [uid=" + serviceBrokerUid + "]");
        }
        return new ServiceAvailabilityRequestor(mrc, serviceBrokerUid, timeout);
    }

    /**
     * Empty by default; subclasses may add to the given properties in place.
     */
    protected void addExtraProperties(Properties mainProperties) {
    }

    protected String getServiceBrokerUid() {
        return Config.getServiceBrokerId();
    }

    /**
     * Replaces the base registration so that service sessions get the brokered delegate.
     */
    protected void registerSession(String name) throws SessionException {
        doRegisterSession(name);
    }

    /**
     * Returns the session only when it was created here; for a name already registered it returns
     * null, and the caller reads the map instead.
     */
    protected Session doRegisterSession(String name) throws SessionException {
        Session session = null;
        if (!sessions.containsKey(name)) {
            session = SessionFactory.create(broker, name);
            if (session instanceof ServiceSessionImpl) {
                MarshallerCache mc = broker.getMarshallerCache();
                ServiceSessionImpl serviceSession = (ServiceSessionImpl) session;
                serviceSession.setMarshallerCache(mc);
                String application = serviceSession.getApplication();

                BrokeredEntityConnectionSession delegate = new BrokeredEntityConnectionSession(serviceSession, broker,
                        Config.getInstance(application).receivedProcessorThreads, this.sar);
                serviceSession.setDelegate(delegate);
                // A broker that is already connected gets its login now, since there is no later
                // connect step for this session.
                if (broker.isConnected()) delegate.relogin();
            }
            sessions.put(name, session);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Returning a digital markets session [name=" + name + ", class="
                    + sessions.get(name) + "]");
        }
        return session;
    }
}
