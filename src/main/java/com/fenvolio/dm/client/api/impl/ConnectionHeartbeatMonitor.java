/*
 * Watches server heartbeats for one session's connection and reacts when they stop. A daemon
 * thread wakes once per client heartbeat interval and, while the session reports connected, checks
 * that a server heartbeat arrived within the last interval. If none did, it ends its own loop,
 * calls the session's relogin and passes a SessionException to the session's error handler.
 * onObject is fed incoming objects with their arrival time: it records matching server heartbeats
 * in lastHeartbeat and answers RSVP heartbeats with a client heartbeat. lastHeartbeat and isAlive
 * are volatile because they are written on other threads and read by the monitor thread.
 */
package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.model.ClientHeartbeat;
import com.fenvolio.dm.client.model.ObjectFactory;
import com.fenvolio.dm.client.model.ServerHeartbeat;
import com.fenvolio.dm.util.logging.Logger;

/**
 * Monitors the heartbeat messages from the server.<p/>
 *
 */
public class ConnectionHeartbeatMonitor implements Runnable {

    private static final Logger LOG = Logger.getLogger(ConnectionHeartbeatMonitor.class);
    private static final Logger PULSE_LOG = Logger.getLogger(ConnectionHeartbeatMonitor.class.getName() + ".Pulse");
    private static final Logger RSVP_PULSE_LOG = Logger.getLogger(ConnectionHeartbeatMonitor.class.getName() + ".RsvpPulse");

    private AbstractSession session;
    private volatile long lastHeartbeat;
    private volatile boolean isAlive = true;
    private Thread monitorThread;
    private String application;
    private ConnectionBroker broker;

    public ConnectionHeartbeatMonitor(AbstractSession session) {
        this.session = session;
        this.application = session.getApplication();
        this.broker = session.getBroker();
    }

    public synchronized void start() {
        // Stopping first means a repeated start leaves this instance with at most one monitor
        // thread; both methods are synchronized so they cannot interleave.
        stop();
        isAlive = true;

        monitorThread = new Thread(this);
        monitorThread.setDaemon(true);
        monitorThread.setName("DM:ConnectionHeartbeatMonitor:" + application);
        monitorThread.start();
    }

    public synchronized void stop() {
        isAlive = false;

        try {
            if (monitorThread != null) {
                if (monitorThread.isAlive()) {
                    LOG.info("[" + application + "] Stopping heartbeat connection monitor thread");
                }
                monitorThread.interrupt();
                // Waits at most 10 seconds; a thread still running after that is not waited for
                // further.
                monitorThread.join(10000);		// 10 seconds
            }
        } catch (InterruptedException e) {
            LOG.warn("Unexpected error stopping connection heartbeat monitor thread");
        }
    }

    public void run() {
        try {
            LOG.info("[" + application + "] Started heartbeat connection monitor thread");
            while (isAlive) {
                // The interval is read again on every pass, so a changed interval takes effect on
                // the next sleep.
                Thread.sleep(session.getClientHeartbeatInterval());

                if (session.isConnected()) {
                    long now = System.currentTimeMillis();
                    // Example: with an interval of 5000 ms, a last heartbeat at 1000 and now at
                    // 7000, 6000 < 7000 and the connection is treated as lost. lastHeartbeat
                    // starts at 0, so a heartbeat must arrive before the first check or that check
                    // fails.
                    if (lastHeartbeat + session.getClientHeartbeatInterval() < now) {
                        // no heartbeat received
                        isAlive = false;

                        LOG.error("No heartbeat received from the server within ["
                                + session.getClientHeartbeatInterval() + "]");
                        session.relogin();
                        session.onConnectionError(new SessionException("No heartbeat received." +
                                " [application=" + application + "]"));
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt sent by stop wakes the sleep and leaves the loop through here.
            LOG.info("[" + application + "] Received an interrupt.");
        }
        LOG.info("[" + application + "] Heartbeat connection monitor thread ended");
    }

    public void onObject(Object o, long arrivalTime) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[" + application + "] onObject called [object=" + o.getClass().getName() + "]");
        }

        if (o instanceof ServerHeartbeat) {
            ServerHeartbeat shb = (ServerHeartbeat) o;
			String serverId = shb.getServerId();
			String entity = broker.getEntityId(application);
			// Heartbeats from any other server are dropped without touching lastHeartbeat, so they
			// cannot keep this connection counted as alive.
			if (! serverId.equals(entity)) {
				return;
			}
            lastHeartbeat = arrivalTime;

            if (PULSE_LOG.isDebugEnabled()) {
                PULSE_LOG.debug("[" + application + "] Server heartbeat received ["
                        + "timestamp=" + shb.getCreationtime() + ", rsvp=" + shb.isRSVP() + "]");
            }
            if (RSVP_PULSE_LOG.isDebugEnabled() && shb.isRSVP()) {
                RSVP_PULSE_LOG.debug("[" + application + "] Server heartbeat received ["
                        + "timestamp=" + shb.getCreationtime() + ", rsvp=" + shb.isRSVP() + "]");
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("[" + application + "] Server heartbeat received ["
                        + "timestamp=" + shb.getCreationtime() + ", rsvp=" + shb.isRSVP() + "]");
            }
            // Only RSVP heartbeats get a reply. A send failure is logged and not rethrown, so
            // onObject does not fail its caller.
            if (shb.isRSVP()) {
                ClientHeartbeat chb = ObjectFactory.createClientHeartbeat(shb);
                try {
                    if (session.isConnected()) {
                        session.send(chb);
                    }
                } catch (Exception e) {
                    LOG.error("[" + application + "] Failed to send heartbeat", e);
                }
            }
        }
    }
}
