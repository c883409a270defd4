/*
 * Checks DigitalMarketsImpl sessions that are aimed at a server name set in the client properties.
 * A name the fixture's server answers to lets the login finish and a board call return. An unknown
 * name turns the login into a SessionException. A session built by hand with a DirectSession
 * delegate posts and counts without any listener. serverNamed supplies the "board" client
 * properties plus the server-name value that each case varies.
 */
package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.DestinationUnavailableException;
import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.impl.service.DirectSession;
import com.fenvolio.dm.client.api.impl.service.ServiceSessionImpl;
import org.junit.Test;
import standin.board.BoardService;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * DigitalMarketsImpl, which sends to the configured server group without asking a service broker,
 * and a service session with a DirectSession delegate.
 */
public class NoServiceBrokerTest extends StandInFixture {

    /**
     * Adds the unprefixed server-name key to the fixture's client properties; SessionEventsTest
     * uses the application-prefixed form instead.
     */
    private Properties serverNamed(String serverName) {
        Properties properties = clientProperties("board");
        properties.setProperty("com.fenvolio.dm.server-name", serverName);
        return properties;
    }

    @Test
    public void sessionLogsInToTheConfiguredServerAndCallsIt() throws Exception {
        ServiceSession session = open(new DigitalMarketsImpl(), serverNamed("board-server"), "board");
        awaitOK();

        // The test expects a count of 0 for "news" once onConnectionOK has been heard.
        assertEquals(0, ((BoardService) session.getService(BoardService.class)).count("news"));
    }

    @Test
    public void serverThatNobodyHasFailsTheLogin() throws Exception {
        open(new DigitalMarketsImpl(), serverNamed("nobody-server"), "board");

        // next waits up to ten seconds and skips heartbeats; if it times out it gives null, which
        // fails the instanceof check with "heard null".
        Object event = next(10);
        assertTrue("heard " + event, event instanceof SessionException);
        assertTrue(((SessionException) event).getCause() instanceof DestinationUnavailableException);
    }

    @Test
    public void directSessionCallsWithoutLogin() throws Exception {
        // Assigning dm directly, rather than through open(), still lets the fixture's @After
        // disconnect it.
        dm = new DigitalMarketsImpl();
        dm.configure(serverNamed("board-server"));
        dm.connect();
        SMRConnectionBroker broker = (SMRConnectionBroker) dm.getConnectionBroker();
        ServiceSessionImpl session = new ServiceSessionFactory().createNew();
        session.setApplication("board");
        session.setMarshallerCache(broker.getMarshallerCache());
        // No session listener is added, so nothing reaches the fixture's events queue; only the
        // call results are checked.
        session.setDelegate(new DirectSession(session, broker));

        BoardService board = (BoardService) session.getService(BoardService.class);
        board.post("direct", "text");

        // One post under "direct" should give a count of 1, because @Before starts a new server
        // for every test.
        assertEquals(1, board.count("direct"));
    }
}
