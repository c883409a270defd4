package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.client.api.SessionException;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.assertTrue;

/**
 * Heartbeats, their absence, and the server's re-login request.
 */
public class SessionEventsTest extends StandInFixture {

    @Test
    public void loggedInSessionHearsHeartbeats() throws Exception {
        open(new DigitalMarketsServiceBrokerImpl(), clientProperties("board"), "board");
        awaitOK();

        assertTrue(heardHeartbeat());
    }

    @Test
    public void missingHeartbeatsAreReported() throws Exception {
        Properties properties = clientProperties("quiet");
        // The node answers the login, but heartbeats come from its group, not from this entity
        properties.setProperty("com.fenvolio.dm.quiet.server-name", "board-server:1");
        open(new DigitalMarketsImpl(), properties, "quiet");
        awaitOK();

        Object event = next(10);
        assertTrue("heard " + event, event instanceof SessionException);
        assertTrue(((SessionException) event).getMessage().startsWith("No heartbeat received"));
    }

    @Test
    public void reloginRequestLogsTheSessionInAgain() throws Exception {
        ServiceSession session = open(new DigitalMarketsServiceBrokerImpl(), clientProperties("board"), "board");
        awaitOK();
        // A re-login that comes while the login task is still finishing is passed over, so the
        // request is sent once the session is settled and hearing heartbeats
        assertTrue(heardHeartbeat());
        events.clear();

        server.getNode().relogin();

        assertTrue(next(10) instanceof SessionException);
        awaitOK();
        assertTrue(session.isConnected());
    }
}
