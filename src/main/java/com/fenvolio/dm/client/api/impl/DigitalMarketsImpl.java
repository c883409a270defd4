package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.DigitalMarketsException;
import com.fenvolio.dm.client.api.DigitalMarkets;
import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.client.api.Session;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.impl.service.EntityConnectionSession;
import com.fenvolio.dm.client.api.impl.service.ServiceSessionImpl;
import com.fenvolio.dm.marshaller.MarshallerCache;
import com.fenvolio.dm.util.logging.Logger;
import com.fenvolio.dm.util.versioning.PackageVersionUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Top level interface for Digital Markets<br/>
 *
 */
public class DigitalMarketsImpl implements DigitalMarkets {

    private static final Logger LOG = Logger.getLogger(DigitalMarketsImpl.class);

    static {
        LOG.info("Version details for all efx jars [" + PackageVersionUtils.getVersionDetails() + "]");
    }

    /**
     * Keyed by session name, holding one session per name, created on first request.
     */
    protected Map sessions = new HashMap();

    protected SMRConnectionBroker broker;
    protected volatile boolean configured = false;

    public DigitalMarketsImpl() {
    }

    public DigitalMarketsImpl(ConnectionBroker broker) {
        this.setConnectionBroker(broker);
    }

    /**
     * The broker must already be configured and must be an SMRConnectionBroker, or the cast fails.
     * Marking configured here makes configure(String) throw and configure(Properties) do nothing
     * afterwards.
     */
    public void setConnectionBroker(ConnectionBroker broker) {
        if (null == broker) {
            throw new IllegalArgumentException("Cannot use a null Broker");
        }
        if (!broker.isConfigured()) {
            throw new IllegalStateException("Broker not initialised");
        }
        this.broker = (SMRConnectionBroker) broker;
        configured = true;
    }

    public ConnectionBroker getConnectionBroker() {
        return broker;
    }

    /**
     * Configures the DigitalMarkets instance using the properties file provided
     *
     * @param fileName - the properties file.
     */
    public synchronized void configure(String fileName) throws IOException {
        if (configured) {
            throw new IllegalStateException("DigitalMarkets can't be configured more than once");
        }
        Properties connectionProperties = new Properties();
        try (FileInputStream in = new FileInputStream(fileName)) {
            connectionProperties.load(in);
        }
        //comments start with # and will never be returned, values are string.
        //if no value, blank (not null) is return (.trim() is safe)
        Properties trimmed = new Properties();
        Iterator i = connectionProperties.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = ((String) entry.getKey());
            String value = (String) entry.getValue();
            trimmed.put(key.trim(), value.trim());
        }
        configure(trimmed);
    }

    /**
     * Configures up the DigitalMarkets instance using the properties provided
     *
     * @param properties - the properties to configure DigitalMarkets with
     */
    public void configure(Properties properties) {
        if (configured) {
            return;
        }
        broker = SMRConnectionBroker.create(properties);
        configured = true;
    }

    /**
     * Connect to the Message Router.
     */
    public synchronized void connect() {
        // A failure thrown by the broker's connect is logged with the time taken and rethrown, so
        // the caller is told.
        long start = System.currentTimeMillis();
        try {
            broker.connect();
        } catch (Exception e) {
            long end = System.currentTimeMillis();
            LOG.error("An error occurred whilst connecting [time-taken=" + (end - start) + "]", e);
            throw e;
        }
    }

    /**
     * Disconnect from the Message Router
     *
     * @throws DigitalMarketsException
     */
    public void disconnect() throws DigitalMarketsException {
        broker.disconnect();
    }

    /**
     * Get a named session for a given application. <br/>
     * The name should uniquely identify the application.
     *
     * @param name - uniquely identifies the application.
     * @return the session
     */
    public synchronized Session getSession(String name) throws SessionException {
        if (!configured) {
            throw new IllegalStateException("DigitalMarkets has not been configured");
        }
        registerSession(name);
        return (Session) sessions.get(name);
    }

    /**
     * Get a named service session for a given application.<br/>
     * The name should uniquely identify the application.
     *
     * @param name - uniquely identifies the application.
     * @return the service session
     */
    public synchronized ServiceSession getServiceSession(String name) throws SessionException {
        if (!configured) {
            throw new IllegalStateException("DigitalMarkets has not been configured");
        }
        registerSession(name);
        return (ServiceSession) sessions.get(name);
    }

    /**
     * Service sessions get the broker's marshaller cache and an entity connection delegate. Other
     * session types are stored as created.
     */
    protected void registerSession(String name) throws SessionException {
        if (!sessions.containsKey(name)) {
            Session session = SessionFactory.create(broker, name);
            if (session instanceof ServiceSessionImpl) {
                MarshallerCache mc = broker.getMarshallerCache();
                ServiceSessionImpl serviceSession = (ServiceSessionImpl) session;
                String application = serviceSession.getApplication();
                serviceSession.setMarshallerCache(mc);
                // The receive thread count comes from the configuration of the session's own
                // application.
                int receiveThreads = Config.getInstance(application).receivedProcessorThreads;
                AbstractSession delegate = new EntityConnectionSession(serviceSession, broker, receiveThreads);
                serviceSession.setDelegate(delegate);
                if (broker.isConnected()) delegate.relogin();
            }
            sessions.put(name, session);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Returning a digital markets session [name=" + name + ", class="
                    + sessions.get(name) + "]");
        }
    }

}
