/*
 * Checks refusals at two levels. At the broker level, the fixture lists "restricted" as a denied
 * application and does not serve "unheard-of". At the call level, the server turns away a service
 * name it cannot locate and one the fixture lists as denied. Broker-level refusals are heard as
 * events on the fixture's listener while the session stays unconnected. Call-level refusals come
 * back as DigitalMarketsRuntimeException from the service proxy and are matched by a reason
 * substring.
 */
package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.DigitalMarketsRuntimeException;
import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.impl.service.ServiceSessionImpl;
import org.junit.Test;
import standin.board.BoardService;
import standin.board.impl.BoardServiceHandler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * What the service broker and the server refuse.
 */
public class RefusalsTest extends StandInFixture {

    @Test
    public void deniedApplicationHearsPermissionErrorAndNeverConnects() throws Exception {
        ServiceSession session = open(new DigitalMarketsServiceBrokerImpl(), clientProperties("restricted"),
                "restricted");

        assertTrue(next(10) instanceof SessionPermissionException);
        // next(2) returning null shows that no further event, such as a late onConnectionOK,
        // arrives within two seconds.
        assertNull(next(2));
        assertFalse(session.isConnected());

        // A new router connection asks the service broker again
        dm.disconnect();
        dm.connect();
        assertTrue(next(10) instanceof SessionPermissionException);
    }

    @Test
    public void unknownApplicationHearsAnErrorAndNeverConnects() throws Exception {
        ServiceSession session = open(new DigitalMarketsServiceBrokerImpl(), clientProperties("unheard-of"),
                "unheard-of");

        Object event = next(10);
        assertTrue("heard " + event, event instanceof SessionException);
        // Rules out the permission error of the "restricted" case, so an application the broker
        // does not serve must give a different SessionException.
        assertFalse(event instanceof SessionPermissionException);
        assertFalse(session.isConnected());
    }

    @Test
    public void callsToUnknownAndDeniedServicesThrow() throws Exception {
        ServiceSessionImpl session = (ServiceSessionImpl) open(new DigitalMarketsServiceBrokerImpl(),
                clientProperties("board"), "board");
        awaitOK();

        // Registering on the already-open session is expected to redirect the next
        // getService(BoardService.class) call to the new service name; the second registration
        // replaces it in the same way.
        session.registerService("standin.board.NoSuchService", BoardService.class, BoardServiceHandler.class);
        assertRefused(session, "reason=server could not locate the service");
        session.registerService("standin.board.RestrictedService", BoardService.class, BoardServiceHandler.class);
        // This name matches the fixture's standin.server.denied-services setting.
        assertRefused(session, "reason=access denied");
    }

    /**
     * Only a DigitalMarketsRuntimeException counts as a refusal. A call that answers fails the
     * test, and any other exception propagates as a test error.
     */
    private void assertRefused(ServiceSessionImpl session, String reason) {
        try {
            ((BoardService) session.getService(BoardService.class)).count("news");
            fail("refused call answered");
        } catch (DigitalMarketsRuntimeException e) {
            // Passing the message as the assertion text shows the actual reason whenever the
            // expected substring is absent.
            assertTrue(e.getMessage(), e.getMessage().contains(reason));
        }
    }
}
