package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.SessionListener;
import org.junit.After;
import org.junit.Before;
import standin.StandInServer;

import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * Starts the stand-in server on a free loopback port for each test, and records what a session's
 * listener hears: "ok", "heartbeat" or the SessionException of an error.
 */
public abstract class StandInFixture implements SessionListener {

    protected StandInServer server;
    protected DigitalMarketsImpl dm;
    protected final LinkedBlockingQueue events = new LinkedBlockingQueue();

    @Before
    public void startStandIn() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("standin.port", "0");
        properties.setProperty("standin.heartbeat-interval-millis", "1000");
        properties.setProperty("standin.broker.served-applications", "board");
        properties.setProperty("standin.broker.denied-applications", "restricted");
        properties.setProperty("standin.server.denied-services", "standin.board.RestrictedService");
        server = new StandInServer(properties);
        server.start();
    }

    @After
    public void stopStandIn() throws Exception {
        if (dm != null) {
            dm.disconnect();
        }
        server.stop();
    }

    protected Properties clientProperties(String application) {
        Properties properties = new Properties();
        properties.setProperty("com.fenvolio.dm.application", application);
        properties.setProperty("com.fenvolio.router.urls", "tcp://localhost:" + server.getPort());
        properties.setProperty("com.fenvolio.router.identity", "test-client");
        properties.setProperty("com.fenvolio.dm.service-broker.broker-provider", "service-broker");
        return properties;
    }

    /**
     * Configures dm, connects, then gets the application's service session with this fixture as
     * its listener, in the order of the DigitalMarkets javadoc.
     */
    protected ServiceSession open(DigitalMarketsImpl digitalMarkets, Properties properties, String application)
            throws Exception {
        dm = digitalMarkets;
        dm.configure(properties);
        dm.connect();
        ServiceSession session = dm.getServiceSession(application);
        session.addSessionListener(this);
        return session;
    }

    /** @return the next event that is not a heartbeat */
    protected Object next(long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        Object event;
        do {
            event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while ("heartbeat".equals(event));
        return event;
    }

    protected void awaitOK() throws InterruptedException {
        Object event = next(10);
        assertNotNull("no onConnectionOK", event);
        if (!"ok".equals(event)) {
            throw new AssertionError("expected onConnectionOK, heard " + event);
        }
    }

    /** @return whether a heartbeat is heard within five seconds, passing over other events */
    protected boolean heardHeartbeat() throws InterruptedException {
        Object event;
        do {
            event = events.poll(5, TimeUnit.SECONDS);
        } while (event != null && !"heartbeat".equals(event));
        return event != null;
    }

    public void onConnectionError(SessionException ex) {
        events.add(ex);
    }

    public void onConnectionOK() {
        events.add("ok");
    }

    public void onConnectionHeartbeat() {
        events.add("heartbeat");
    }
}
