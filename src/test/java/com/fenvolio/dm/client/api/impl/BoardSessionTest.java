package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.DigitalMarketsRuntimeException;
import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.common.dataobject.GenericServiceDataObject;
import com.fenvolio.dm.common.dataobject.InvokeMethodRequestDataObject;
import org.junit.Test;
import standin.board.BoardListener;
import standin.board.BoardService;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A service session of the factory's kind against the stand-in: login, board calls and callbacks,
 * encoded and plain service messages, and disconnect.
 */
public class BoardSessionTest extends StandInFixture {

    /**
     * Shared by openBoard's listener and the assertions. It is unbounded, so adding from a
     * callback thread never blocks.
     */
    private final LinkedBlockingQueue posts = new LinkedBlockingQueue();

    /**
     * Registers the recording listener as soon as the proxy exists, so each post a test makes
     * afterwards can be seen.
     */
    private BoardService openBoard() throws Exception {
        ServiceSession session = open(new DigitalMarketsServiceBrokerImpl(), clientProperties("board"), "board");
        awaitOK();
        BoardService board = (BoardService) session.getService(BoardService.class);
        board.addListener(new BoardListener() {
            public void onPost(String topic, String text) {
                posts.add(topic + "/" + text);
            }
        });
        return board;
    }

    @Test
    public void sessionObtainedAfterConnectLogsIn() throws Exception {
        ServiceSession session = open(new DigitalMarketsServiceBrokerImpl(), clientProperties("board"), "board");

        awaitOK();
        assertTrue(session.isConnected());
        assertEquals("test-client", session.getUserDetails().getUserId());
    }

    @Test
    public void postsAreCalledBackCountedAndAnEmptyTopicThrows() throws Exception {
        BoardService board = openBoard();

        board.post("news", "first");
        board.post("news", "second");

        // The order is asserted: the two callbacks must arrive in the order the posts were made.
        assertEquals("news/first", posts.poll(5, TimeUnit.SECONDS));
        assertEquals("news/second", posts.poll(5, TimeUnit.SECONDS));
        // Both posts went to "news", so the count is 2. An empty topic must be refused with
        // IllegalArgumentException, not counted as 0.
        assertEquals(2, board.count("news"));
        try {
            board.count("");
            fail("empty topic counted");
        } catch (IllegalArgumentException expected) {
        }
        // Every proxy of the service stands for the same handler
        assertEquals(board, board.getSession().getService(BoardService.class));
    }

    @Test
    public void listenersThatRemoveThemselvesAllHearTheCallback() throws Exception {
        final BoardService board = openBoard();
        // Two more listeners each remove themselves while being called. Together with openBoard's
        // listener that makes three callbacks for one post, and the loop below expects all three.
        // So removing a listener during delivery must not skip the others.
        for (int i = 0; i < 2; i++) {
            board.addListener(new BoardListener() {
                public void onPost(String topic, String text) {
                    board.removeListener(this);
                    posts.add("once/" + text);
                }
            });
        }

        board.post("news", "first");

        // endsWith accepts "news/first" and "once/first" in any order. String.valueOf turns a
        // timed-out poll's null into "null", which fails the check instead of throwing.
        for (int i = 0; i < 3; i++) {
            assertTrue(String.valueOf(posts.poll(5, TimeUnit.SECONDS)).endsWith("/first"));
        }
    }

    @Test
    public void encodedAndPlainServiceMessagesReachTheListener() throws Exception {
        openBoard();
        // A type 0 message carrying an onPost call for the board interface, in the shape of a
        // callback from the server.
        GenericServiceDataObject message = new GenericServiceDataObject(0, BoardService.class.getName(),
                new InvokeMethodRequestDataObject("onPost", new Serializable[] { "encoded", "text" }));
        // Sent first as serialized bytes and then as the object itself, so both publish paths must
        // reach the listener.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }

        ((SMRConnectionBroker) dm.getConnectionBroker()).publishObjectMessage(bytes.toByteArray());

        assertEquals("encoded/text", posts.poll(5, TimeUnit.SECONDS));

        // A null argument must reach the listener unchanged; string concatenation then gives
        // "plain/null".
        message = new GenericServiceDataObject(0, BoardService.class.getName(),
                new InvokeMethodRequestDataObject("onPost", new Serializable[] { "plain", null }));
        ((SMRConnectionBroker) dm.getConnectionBroker()).publishObjectMessage(message);
        assertEquals("plain/null", posts.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void afterDisconnectTheSessionIsClosedAndCallsFail() throws Exception {
        BoardService board = openBoard();

        dm.disconnect();

        // After disconnect the session reports not connected, and a service call must fail with
        // DigitalMarketsRuntimeException instead of answering.
        assertFalse(board.getSession().isConnected());
        try {
            board.count("news");
            fail("call after disconnect answered");
        } catch (DigitalMarketsRuntimeException expected) {
        }
    }
}
