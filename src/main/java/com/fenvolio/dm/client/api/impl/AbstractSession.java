/*
 * Provides the shared session behaviour on top of a ConnectionBroker. The session registers itself
 * as the broker's listener and sends work to two FIFO queues. Server heartbeats go to a
 * single-thread queue that feeds the heartbeat monitor. Every other object goes to a pool that
 * calls the subclass's processObject and acks wrapped messages. Login sends a LoginRequest and
 * blocks on CONNECT_LOCK until processLoginResponse publishes the reply or the timeout passes; a
 * non-null userDetails is what counts as connected. A broker "connection OK" event schedules one
 * ReconnectTask, guarded by the reconnecting flag, which retries login until it succeeds and then
 * notifies listeners and starts the monitor.
 */
package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.Session;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.SessionListener;
import com.fenvolio.dm.client.api.Version;
import com.fenvolio.dm.client.model.LoginRequest;
import com.fenvolio.dm.client.model.LoginResponse;
import com.fenvolio.dm.client.model.ObjectFactory;
import com.fenvolio.dm.client.model.ReloginRequest;
import com.fenvolio.dm.client.model.ServerHeartbeat;
import com.fenvolio.dm.client.model.UserDetails;
import com.fenvolio.dm.common.dataobject.XMLObject;
import com.fenvolio.dm.util.DmTimer;
import com.fenvolio.dm.util.FIFOQueue;
import com.fenvolio.dm.util.QueueProcessor;
import com.fenvolio.dm.util.logging.Logger;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply processObject; the broker drives the session through onObject and the
 * onConnection* callbacks.
 */
public abstract class AbstractSession implements Session, ConnectionBrokerListener {
    private static final Logger LOG = Logger.getLogger(AbstractSession.class);
    /**
     * All sends, connects, disconnects and acks go through this broker; the main constructor
     * registers the session as its listener.
     */
    protected ConnectionBroker broker;

    /**
     * Fed every object taken from the heartbeat queue; it is started only after a reconnect
     * attempt has logged in.
     */
    protected ConnectionHeartbeatMonitor monitor;
    /**
     * Guarded by synchronizing on the set itself; the notify methods iterate over a snapshot taken
     * under that lock.
     */
    protected Set sessionListeners = new HashSet();
    protected Set rateListeners = new HashSet();
    /**
     * login holds this monitor while sending and waiting; processLoginResponse needs it to publish
     * the response and notify.
     */
    protected final Object CONNECT_LOCK = new Object();
    /**
     * Makes the check-and-set of reconnecting atomic, so concurrent relogin calls schedule at most
     * one task while the flag is set.
     */
    protected final Object RECONNECT_LOCK = new Object();
    /**
     * Non-null means logged in; it is cleared by login, onConnectionClosed and the start of each
     * ReconnectTask.
     */
    protected UserDetails userDetails;
    /**
     * Written by processLoginResponse under CONNECT_LOCK and read by login after its wait; login
     * nulls it first so an earlier reply is not reused.
     */
    protected LoginResponse loginResponse;
    /**
     * Set by relogin and cleared on every exit path of ReconnectTask; volatile because the timer
     * thread resets it.
     */
    protected volatile boolean reconnecting = false;
    /**
     * Runs ReconnectTask instances; because the timer has one thread, scheduled tasks run one
     * after another.
     */
    protected Timer reconnectTimer = new DmTimer(this, "reconnectTimer");

    protected static final boolean PERSISTENT = true;
    protected static final boolean NON_PERSISTENT = false;

    protected String application;

    protected FIFOQueue receivedObjectsProcessor;
    protected FIFOQueue serverHeartbeatProcessor;
    /**
     * Read once when the received-objects queue is built in the constructor, so it must be
     * configured before that point.
     */
    private int receivedProcessorThreads;

    private ServerHeartbeatNotifier serverHeartbeatNotifier;

    /**
     * In milliseconds. The configured value replaces this default, and each login response then
     * replaces it with the server's heartbeat interval.
     */
    protected long clientHeartbeatInterval = 20 * 1000L;

    /**
     * Milliseconds passed to Object.wait in login; a value of 0 makes that wait last until a
     * response is notified.
     */
    protected long loginTimeout = 30 * 1000L;

    /**
     * Milliseconds slept between failed login attempts in ReconnectTask; it is read at every
     * retry, so a change applies to the next sleep.
     */
    protected long reconnectInterval = 30 * 1000L;

    /**
     * The api version of the client.
     */
    private String apiVersion;

    /**
     * configureFromProperties must run before the queues are built, because it sets
     * receivedProcessorThreads, which sizes the received-objects queue.
     */
    protected AbstractSession(ConnectionBroker broker, String application) {
        this.broker = broker;
        this.application = application;
        this.broker.addListener(this);

        configureFromProperties(application);

        this.monitor = new ConnectionHeartbeatMonitor(this);
        receivedObjectsProcessor = new FIFOQueue(new ReceivedObjectsProcessor(), receivedProcessorThreads, false, 
            "DM:ReceivedObjectProcessor");
        serverHeartbeatProcessor = new FIFOQueue(new ServerHeartbeatProcessor(), 1, false,  "DM:ServerHeartbeatProcessor");

        serverHeartbeatNotifier = new ServerHeartbeatNotifier();
        // The notifier spends its life blocked on its own lock. It is a daemon thread so that it
        // does not keep the JVM alive.
        Thread t = new Thread(serverHeartbeatNotifier, "DM:ServerHeartbeatNotifier");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Copies the per-application Config values into the session through the setters, so an
     * override of a setter also sees these values.
     */
    protected void configureFromProperties(String application) {
        Config config = Config.getInstance(application);
        setClientHeartbeatInterval(config.clientHeartbeatInterval);
        setApiVersion(config.apiVersion);
        setLoginTimeout(config.loginTimeout);
        setReconnectInterval(config.reconnectInterval);
        setReceivedProcessorThreads(config.receivedProcessorThreads);
    }

    /**
     * Sets only apiVersion. The broker, queues, monitor and heartbeat notifier stay null here, so
     * onObject, send and the heartbeat path need them assigned elsewhere.
     */
    protected AbstractSession() {
        this.apiVersion = Version.CURRENT_VERSION;
    }

    public String getApplication() {
        return this.application;
    }

    /**
     * Returns true when the object was handled. For objects that arrived in an OriginWrapper, true
     * causes an ack to the sender and false sends none.
     */
    protected abstract boolean processObject(Object object);

    /**
     * Heartbeats go to their own single-thread queue so they are handled in arrival order and are
     * not delayed behind slow application objects.
     */
    public void onObject(Object object) {
        if (object instanceof ServerHeartbeat) {
            this.serverHeartbeatProcessor.add(object);
        } else {
            this.receivedObjectsProcessor.add(object);
        }
    }

    public void send(XMLObject dataObject) throws SessionException {
        send((Object) dataObject);
    }

    /**
     * A null payload raises the unchecked IllegalArgumentException, while a disconnected session
     * raises SessionException. A broker SessionException is rethrown unchanged, and any other
     * exception is wrapped with the payload text.
     */
    public void send(Object payload) throws SessionException {
        if (payload == null)
            throw new IllegalArgumentException("Cannot send a null object");

        if (!isConnected()) {
            throw new SessionException("Session is not connected");
        }

        try {
            this.broker.send(getApplication(), payload);
        } catch (SessionException se) {
            throw se;
        } catch (Exception e) {
            throw new SessionException("Unexpected error sending message [payload=" + payload + "]", e);
        }
    }

    /**
     * Same checks and exception mapping as send; returns whatever the broker's synchronous call
     * yields within the given timeout.
     */
    public Object sendSynchronous(XMLObject dataObject, long timeout) throws SessionException {
        if (dataObject == null)
            throw new IllegalArgumentException("Cannot send a null object");

        if (!isConnected()) {
            throw new SessionException("Session is not connected");
        }

        try {
            return this.broker.sendSynchronous(getApplication(), dataObject, timeout);
        } catch (SessionException se) {
            throw se;
        } catch (Exception e) {
            throw new SessionException("Unexpected error doing a send and receive for message [payload=" + dataObject
                    + "]", e);
        }
    }

    /**
     * Each listener runs outside the lock on a copied set, so listeners may add or remove
     * listeners during the callback; one listener's exception is logged and the rest still run.
     */
    public void notifyConnectionError(SessionException se) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("About to notify session listeners of connection Error [count=" + this.sessionListeners.size()
                    + ", cause=" + se.getMessage() + "]", se);
        }

        Set sessionListenersCopy;
        // Copy this list to avoid race conditions
        synchronized (this.sessionListeners) {
            sessionListenersCopy = new HashSet(this.sessionListeners);
        }

        for (Iterator i = sessionListenersCopy.iterator(); i.hasNext();) {
            try {
                ((SessionListener) i.next()).onConnectionError(se);
            } catch (Exception e) {
                LOG.error("Unexpected error invoking connection error listener", e);
            }
        }
    }

    /**
     * Called from ReconnectTask once login has succeeded, not directly from the broker's
     * connection event.
     */
    public void notifyConnectionOK() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("About to notify session listeners of connection OK [count=" + this.sessionListeners.size() + "]");
        }

        Set sessionListenersCopy;
        // Copy this list to avoid race conditions
        synchronized (this.sessionListeners) {
            sessionListenersCopy = new HashSet(this.sessionListeners);
        }

        for (Iterator i = sessionListenersCopy.iterator(); i.hasNext();) {
            SessionListener listener = null;
            try {
                listener = (SessionListener) i.next();
                listener.onConnectionOK();
                LOG.info("Have notified session listener of connection OK [application=" + getApplication()
                        + ", listener=" + listener + "]");
            } catch (Exception e) {
                LOG.error("Unexpected error notifying session listener of connection OK [application="
                        + getApplication() + ", listener=" + listener + "]", e);
            }
        }
    }

    /**
     * Runs on the heartbeat notifier thread each time it is woken.
     */
    public void notifyConnectionHeartbeat() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("About to notify session listeners of connection heartbeat [count="
                    + this.sessionListeners.size() + "]");
        }

        Set sessionListenersCopy;
        // Copy this list to avoid race conditions
        synchronized (this.sessionListeners) {
            sessionListenersCopy = new HashSet(this.sessionListeners);
        }

        for (Iterator i = sessionListenersCopy.iterator(); i.hasNext();) {
            SessionListener listener = null;
            try {
                listener = (SessionListener) i.next();
                listener.onConnectionHeartbeat();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Have notified session listener of connection heartbeat [application="
                            + getApplication() + ", listener=" + listener + "]");
                }
            } catch (AbstractMethodError e) {
                LOG.debug("Method is missing on older session impl [application=" + getApplication() + ", listener="
                        + listener + "]");
            } catch (Exception e) {
                LOG.error("Unexpected error notifying session listener of connection heartbeat [application="
                        + getApplication() + ", listener=" + listener + "]", e);
            }
        }
    }

    public void addSessionListener(SessionListener listener) {
        if (LOG.isDebugEnabled())
            LOG.debug("Adding session listener [listener=" + listener + "]");
        // The backing set is a HashSet, so adding a listener twice keeps one entry and it is
        // notified once.
        synchronized (this.sessionListeners) {
            this.sessionListeners.add(listener);
        }
    }

    public void removeSessionListener(SessionListener listener) {
        if (LOG.isDebugEnabled())
            LOG.debug("Removing session listener [listener=" + listener + "]");
        synchronized (this.sessionListeners) {
            this.sessionListeners.remove(listener);
        }
    }

    /**
     * Reflects only the session login state, not whether the broker's transport is up;
     * onConnectionClosed clears it.
     */
    public boolean isConnected() {
        return this.userDetails != null;
    }

    /**
     * Only logs the details; the caller is responsible for storing them in userDetails.
     */
    public void configureUserDetails(UserDetails userDetails) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Configuring user details [application=" + getApplication() + ", heartbeatInterval="
                    + userDetails.getHeartbeatInterval() + "]");
        }

        if (LOG.isInfoEnabled()) {
            StringBuffer buff = new StringBuffer();
            buff.append("Have logged in user details [application=").append(getApplication()).append(", id=")
                    .append(userDetails.getUserId()).append(", timestamp=").append(userDetails.getTimestamp())
                    .append(", heartbeatInterval=").append(userDetails.getHeartbeatInterval()).append(", accounts=(");

            buff.append(")]");

            LOG.info(buff.toString());
        }
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    /**
     * Stores and notifies under CONNECT_LOCK, which can only be entered once login has released it
     * in wait. The heartbeat interval is updated after the waiter has been woken.
     */
    public void processLoginResponse(LoginResponse loginResponse) {
        synchronized (CONNECT_LOCK) {
            this.loginResponse = loginResponse;
            CONNECT_LOCK.notify();
        }

        UserDetails ud = loginResponse.getUserDetails();
        setClientHeartbeatInterval(ud.getHeartbeatInterval());
        displayLoginResponse(loginResponse);
    }

    /**
     * Drops the broker connection, tells listeners of the error, then reconnects. A connect
     * failure is logged with its elapsed time and not rethrown.
     */
    protected void processReloginRequest(ReloginRequest relogin) {
        if (LOG.isInfoEnabled()) {
            LOG.info("Processing a relogin request [origin=" + relogin.getOrigin() + ", origin-time="
                    + relogin.getTimestamp() + "]");
        }

        this.broker.disconnect();

        onConnectionError(new SessionException("Re-login requested from EFX server"));
        long start = System.currentTimeMillis();
        try {
            this.broker.connect();
        } catch (Exception e) {
            long end = System.currentTimeMillis();
            LOG.error("An error occurred whilst re-logging in [time-taken=" + (end - start) + "]", e);
        }
    }

    private static void displayLoginResponse(LoginResponse loginResponse) {
        if (!LOG.isDebugEnabled())
            return;

        UserDetails ud = loginResponse.getUserDetails();
        LOG.debug("Login response received [time=" + loginResponse.getTimestamp() + ", heartbeat-interval="
                + ud.getHeartbeatInterval() + ", uid=" + ud.getUserId() + "]");
    }

    /**
     * Broker callback that forwards the error to every session listener; ReconnectTask also calls
     * it after each failed login.
     */
    public void onConnectionError(SessionException e) {
        if (LOG.isDebugEnabled()) {
            LOG.info("Connection error [application=" + getApplication() + ", reason=" + e.getMessage() + "]");
        }
        notifyConnectionError(e);
    }

    /**
     * A transport-level "OK" only triggers a session login through relogin; listeners hear
     * onConnectionOK later, after ReconnectTask logs in.
     */
    public void onConnectionOK() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Connection for session is OK [application=" + getApplication() + "]");
        }
        relogin();
    }

    /**
     * Clearing userDetails makes isConnected false, so send and sendSynchronous reject calls until
     * the next login.
     */
    public void onConnectionClosed() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Connection for session is closed [application=" + getApplication() + "]");
        }
        this.userDetails = null;
    }

    /**
     * The state is reset first, so a response or details left over from an earlier login cannot
     * satisfy this one.
     */
    public void login() throws SessionException {
        this.loginResponse = null;
        this.userDetails = null;

        LoginRequest sessionLogin = ObjectFactory.createLoginRequest();
        sessionLogin.setApiVersion(getApiVersion());
        sessionLogin.setBuildVersion(Version.BUILD_TAG);

        String assetBuildVersion = Version.AssetSpecificClient.getAssetBuildVersion(application);
        sessionLogin.setAssetBuildVersion(assetBuildVersion);

        sessionLogin.setTimestamp(new Date());

        // Sending inside the lock means a fast reply cannot be notified before the wait starts.
        // For example, a reply arriving after 50 ms blocks in processLoginResponse until wait
        // releases the monitor, and then wakes this thread well within a 30000 ms timeout.
        synchronized (CONNECT_LOCK) {
            long timeout = getLoginTimeout();
            try {
                broker.send(this.application, sessionLogin);
                LOG.info("Sent login - waiting for response [application=" + this.application + ", request="
                        + sessionLogin + ", timeout=" + timeout + "ms]");
            } catch (Exception e) {
                throw new SessionException("Failed to send Session login", e);
            }

            try {
                // wait can also return on timeout, interrupt or spurious wakeup; the null check
                // below treats each of these as a timeout, and an interrupt is logged and not
                // rethrown.
                CONNECT_LOCK.wait(timeout);
            } catch (InterruptedException e) {
                LOG.warn("Connection wait interrupted [application=" + this.application + ", reason=" + e.getMessage()
                        + "]");
            }

            if (loginResponse == null) {
                throw new SessionException("Failed to connect [application=" + this.application
                        + ", reason=Timed out waiting for session login]");
            }

            if (loginResponse.getUserDetails() == null) {
                throw new SessionException("Failed to get user details [application=" + this.application + "]");
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("getting user details");
            }

            // This assignment is what makes isConnected true; it happens while CONNECT_LOCK is
            // still held.
            userDetails = loginResponse.getUserDetails();
            configureUserDetails(userDetails);

            if (LOG.isInfoEnabled())
                LOG.info("Succesful login [application=" + this.application + ", id=" + userDetails.getUserId() + "]");
        }
    }

    /**
     * Only the caller that flips reconnecting from false to true schedules a task; the others log
     * and return at once.
     */
    public void relogin() {
        boolean doReconnect = false;

        synchronized (this.RECONNECT_LOCK) {
            if (!this.reconnecting) {
                this.reconnecting = true;
                LOG.info("Doing a relogin for application [name=" + this.application + "]");
                doReconnect = true;
            } else
                LOG.info("Not doing a relogin for application, as we are already attempting a relogin [name="
                        + this.application + "]");
        }

        if (doReconnect) {
            // A delay of 0 runs the task as soon as the timer thread is free, so relogin returns
            // without waiting for the login.
            this.reconnectTimer.schedule(new ReconnectTask(), 0L);
        }
    }

    public ConnectionBroker getBroker() {
        return broker;
    }

    public void setBroker(ConnectionBroker broker) {
        this.broker = broker;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    /**
     * Changes the API version of the client.
     * 
     * @param apiVersion
     *            The API version of the client.
     */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public long getReconnectInterval() {
        return reconnectInterval;
    }

    public void setReconnectInterval(long reconnectInterval) {
        this.reconnectInterval = reconnectInterval;
    }

    public long getLoginTimeout() {
        return loginTimeout;
    }

    public void setLoginTimeout(long loginTimeout) {
        this.loginTimeout = loginTimeout;
    }

    public long getClientHeartbeatInterval() {
        return clientHeartbeatInterval;
    }

    public void setClientHeartbeatInterval(long clientHeartbeatInterval) {
        this.clientHeartbeatInterval = clientHeartbeatInterval;
    }

    public int getReceivedProcessorThreads() {
        return receivedProcessorThreads;
    }

    public void setReceivedProcessorThreads(int receivedProcessorThreads) {
        this.receivedProcessorThreads = receivedProcessorThreads;
    }

    public class ReconnectTask extends TimerTask {
        public void run() {
            int retryCount = 0;
            long start = System.currentTimeMillis();

            // Clearing the details makes the loop run at least once unless the broker is already
            // disconnecting.
            AbstractSession.this.userDetails = null;

            if (AbstractSession.LOG.isInfoEnabled()) {
                AbstractSession.LOG.info("Session attempting to connect [application="
                        + AbstractSession.this.getApplication() + "]");
            }

            while ((AbstractSession.this.userDetails == null) && (!AbstractSession.this.broker.isDisconnecting())) {
                // The first attempt runs at once, and later ones sleep reconnectInterval first.
                // For example, with two failures and then a success, retryCount goes 1, 2, 3,
                // there are two sleeps, and the success log reports count=3.
                if (retryCount++ > 0) {
                    if (AbstractSession.LOG.isInfoEnabled()) {
                        AbstractSession.LOG.info("Session connect attempt failed [application="
                                + AbstractSession.this.getApplication() + ", " + "count=" + retryCount + "] - "
                                + "Retrying in [" + AbstractSession.this.getReconnectInterval() + "]");
                    }
                    try {
                        Thread.sleep(AbstractSession.this.getReconnectInterval());
                    } catch (InterruptedException e) {
                        AbstractSession.LOG.warn("Connection wait interrupted [application="
                                + AbstractSession.this.getApplication() + ", reason=" + e.getMessage() + "]");
                        // The flag must be reset on this exit, or every later relogin would be
                        // refused.
                        AbstractSession.this.reconnecting = false;
                        return;
                    }
                }

                // Reset per attempt, so the time-taken in the success log covers only the final
                // attempt.
                start = System.currentTimeMillis();
                try {
                    AbstractSession.this.login();
                } catch (SessionPermissionException e) {
                    long end = System.currentTimeMillis();
                    AbstractSession.LOG
                            .warn("Permission to service denied, terminating reconnect thread [service-name="
                                    + AbstractSession.this.getApplication() + ", time-taken=" + (end - start) + "]");
                    AbstractSession.this.reconnecting = false;
                    AbstractSession.this.onConnectionError(e);
                    return;
                } catch (SessionException e) {
                    AbstractSession.this.onConnectionError(e);
                }
            }

            // Either the loop ended because of disconnect, or a login succeeded while the broker
            // started disconnecting; both cases skip the notifications and the monitor.
            if (AbstractSession.this.broker.isDisconnecting()) {
                AbstractSession.LOG.debug("Falling out from re-connect loop because disconnect has been called");
                AbstractSession.this.reconnecting = false;
                return;
            }

            if (AbstractSession.LOG.isInfoEnabled()) {
                long end = System.currentTimeMillis();
                AbstractSession.LOG.info("Session connect attempt succeeded [application="
                        + AbstractSession.this.getApplication() + ", count=" + retryCount + ", time-taken="
                        + (end - start) + "ms]");
            }
            try {
                AbstractSession.this.notifyConnectionOK();
            } catch (Exception e) {
                AbstractSession.LOG.warn("An exception occurred, when notifying of an OK connection", e);
            }

            // reconnecting is cleared only after the monitor starts, so a relogin requested during
            // the listener notification is ignored.
            AbstractSession.this.monitor.start();
            AbstractSession.this.reconnecting = false;
        }
    }

    /**
     * Runs on the received-objects queue threads, unwrapping OriginWrapper payloads before passing
     * them to processObject.
     */
    public class ReceivedObjectsProcessor implements QueueProcessor {
        public void process(Object object) {
            OriginWrapper wrapper = null;
            try {
                if (object instanceof OriginWrapper) {
                    wrapper = (OriginWrapper) object;
                    object = wrapper.getPayload();
                }

                boolean success = processObject(object);

                // No ack is sent for unwrapped objects, for a false result, or when processObject
                // throws.
                if ((wrapper != null) && (success)) {
                    broker.sendAck(wrapper.getSender(), wrapper.getCorrelationId());
                }
            } catch (Exception e) {
                if (object == null)
                    LOG.error("Unexpected error processing object, it is null", e);
                else if ((object instanceof byte[])) {
                    LOG.error(
                            new StringBuffer().append("Unexpected error processing object [wrapper=").append(wrapper)
                                    .append(", size=").append(((byte[]) object).length).append(", contents=")
                                    .append(object).append("]").toString(), e);
                } else
                    LOG.error("Unexpected error processing object [object=" + object + ", wrapper=" + wrapper + "]", e);
            }
        }
    }

    /**
     * The monitor sees every object on this queue, but only heartbeats whose server id equals the
     * broker's entity id for this application wake the notifier.
     */
    public class ServerHeartbeatProcessor implements QueueProcessor {
        public void process(Object object) {
            if (AbstractSession.this.monitor != null) {
                AbstractSession.this.monitor.onObject(object, System.currentTimeMillis());

                if ((object instanceof ServerHeartbeat)) {
                    ServerHeartbeat shb = (ServerHeartbeat) object;
                    String serverId = shb.getServerId();

                    String entity = AbstractSession.this.broker.getEntityId(AbstractSession.this.application);

                    // serverId is the receiver of equals, so the comparison relies on the
                    // heartbeat carrying a server id.
                    if (!serverId.equals(entity))
                        return;
                    AbstractSession.this.serverHeartbeatNotifier.wakeup();
                }
            }
        }
    }

    /**
     * Moves listener heartbeat callbacks off the heartbeat queue thread. A wakeup that arrives
     * while listeners are being notified is not queued, so several heartbeats can yield one
     * notification.
     */
    private class ServerHeartbeatNotifier implements Runnable {
        private final Object lock = new Object();

        private ServerHeartbeatNotifier() {
        }

        public void run() {
            // The loop never exits; the thread ends only with the JVM because it is a daemon.
            while (true) {
                try {
                    synchronized (this.lock) {
                        this.lock.wait();
                    }
                } catch (InterruptedException e) {
                    AbstractSession.LOG.debug("Interrupted lock wait on heartbeat notification");
                }

                AbstractSession.this.notifyConnectionHeartbeat();
            }
        }

        /**
         * notifyAll on the shared lock releases the notifier if it is currently waiting; otherwise
         * the call has no effect.
         */
        public void wakeup() {
            synchronized (this.lock) {
                this.lock.notifyAll();
            }
        }
    }
}
