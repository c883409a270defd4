package example;

import com.fenvolio.dm.client.api.DigitalMarkets;
import com.fenvolio.dm.client.api.DigitalMarketsFactory;
import com.fenvolio.dm.client.api.ServiceSession;
import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.client.api.SessionListener;
import standin.board.BoardListener;
import standin.board.BoardService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uses the library against the stand-in server: posts each text given after the topic to the
 * board, and prints the session's events, the callbacks, the count and what an empty topic
 * answers.
 *
 * Usage: BoardExample topic text... (run from the repository's root, which holds
 * example/client.properties)
 */
public class BoardExample {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: BoardExample topic text...");
            System.exit(2);
        }
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch posted = new CountDownLatch(args.length - 1);

        DigitalMarkets dm = DigitalMarketsFactory.getInstance();
        dm.configure("example/client.properties");
        dm.connect();
        ServiceSession session = dm.getServiceSession("board");
        session.addSessionListener(new SessionListener() {
            public void onConnectionError(SessionException ex) {
                System.out.println("session: connection error: " + ex.getMessage());
            }

            public void onConnectionOK() {
                System.out.println("session: connection OK");
                connected.countDown();
            }

            public void onConnectionHeartbeat() {
                System.out.println("session: heartbeat");
            }
        });
        // The login runs in the background and may already be done
        if (!session.isConnected() && !connected.await(30, TimeUnit.SECONDS)) {
            System.out.println("not logged in; is the stand-in server running?");
            System.exit(1);
        }
        System.out.println("logged in as " + session.getUserDetails().getUserId());

        BoardService board = (BoardService) session.getService(BoardService.class);
        board.addListener(new BoardListener() {
            public void onPost(String topic, String text) {
                System.out.println("callback: onPost(" + topic + ", " + text + ")");
                posted.countDown();
            }
        });
        String topic = args[0];
        for (int i = 1; i < args.length; i++) {
            board.post(topic, args[i]);
        }
        posted.await(10, TimeUnit.SECONDS);
        System.out.println("count(" + topic + ") = " + board.count(topic));
        try {
            board.count("");
        } catch (IllegalArgumentException e) {
            System.out.println("count(\"\") threw " + e);
        }

        dm.disconnect();
        System.exit(0);
    }
}
