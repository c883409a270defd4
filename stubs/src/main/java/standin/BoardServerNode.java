/*
 * Stand-in: the server node "board-server:1" of group "board-server", in place of a real server
 * of the platform, which is another product and cannot be had here. See the README, section
 * "Stand-ins".
 */
package standin;

import com.fenvolio.dm.client.model.LoginResponse;
import com.fenvolio.dm.client.model.ReloginRequest;
import com.fenvolio.dm.client.model.ServerHeartbeat;
import com.fenvolio.dm.client.model.UserDetails;
import com.fenvolio.dm.common.dataobject.GenericServiceDataObject;
import com.fenvolio.dm.common.dataobject.InvokeMethodRequestDataObject;
import com.fenvolio.dm.common.dataobject.InvokeMethodResponseDataObject;
import com.fenvolio.dm.marshaller.impl.java.JavaMarshaller;
import com.fenvolio.dm.router.api.Message;
import standin.board.BoardService;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Logs clients in (the user id is the sender's identity), sends each logged-in client a heartbeat
 * as the group every half interval (every second one asking for an answer), records which services
 * each client uses, and serves the board service: posts are stored and called back to every client
 * that uses the board, counts are counted. Calls to other services are refused as not found, or as
 * denied for the services listed so.
 */
public class BoardServerNode implements StandInServer.Endpoint {

    private static final Logger LOG = Logger.getLogger(BoardServerNode.class.getName());

    public static final String GROUP = "board-server";
    public static final String IDENTITY = GROUP + ":1";

    private final StandInServer router;
    private final long heartbeatInterval;
    private final Set deniedServices;
    private final Set loggedIn = Collections.synchronizedSet(new LinkedHashSet());
    /** key: client identity, value: the Set of service names it uses */
    private final Map usage = Collections.synchronizedMap(new HashMap());
    private final JavaMarshaller marshaller = new JavaMarshaller(new HashMap());
    private final Board board = new Board();
    private final AtomicLong callbacks = new AtomicLong();
    private Timer timer;

    public BoardServerNode(StandInServer router, long heartbeatInterval, Set deniedServices) {
        this.router = router;
        this.heartbeatInterval = heartbeatInterval;
        this.deniedServices = deniedServices;
    }

    void start() {
        timer = new Timer("StandIn:Heartbeats", true);
        timer.schedule(new TimerTask() {
            private int beats;

            public void run() {
                boolean rsvp = ++beats % 2 == 0;
                for (Iterator i = snapshot(loggedIn).iterator(); i.hasNext();) {
                    send((String) i.next(), GROUP, null,
                            entry("server-heartbeat", new ServerHeartbeat(System.currentTimeMillis(), rsvp)));
                }
            }
        }, heartbeatInterval / 2, heartbeatInterval / 2);
    }

    void stop() {
        timer.cancel();
    }

    /** Forgets a client whose connection closed. */
    void disconnected(String identity) {
        loggedIn.remove(identity);
        usage.remove(identity);
    }

    /** Asks every logged-in client to log in again. */
    public void relogin() {
        for (Iterator i = snapshot(loggedIn).iterator(); i.hasNext();) {
            send((String) i.next(), IDENTITY, null, entry("relogin-request", new ReloginRequest(IDENTITY, new Date())));
        }
    }

    public void deliver(Message message) {
        Object payload = message.getPayload();
        String sender = message.getSender();
        if (payload instanceof Map && ((Map) payload).containsKey("login-request")) {
            UserDetails user = new UserDetails(sender, new Date(), heartbeatInterval);
            send(sender, IDENTITY, null, entry("login-response", new LoginResponse(user, new Date())));
            loggedIn.add(sender);
        } else if (payload instanceof GenericServiceDataObject) {
            GenericServiceDataObject object = (GenericServiceDataObject) payload;
            if (object.getType() == 3) {
                usage.put(sender, new HashSet(Arrays.asList((String[]) object.getPayload())));
            } else if (object.getType() == 0) {
                call(message, object);
            }
        } else {
            LOG.info("Received [sender=" + sender + ", payload=" + payload + "]");
        }
    }

    private void call(Message message, GenericServiceDataObject call) {
        String service = call.getServiceClassName();
        int refusal = deniedServices.contains(service) ? 2 : BoardService.class.getName().equals(service) ? 0 : 1;
        if (refusal != 0) {
            send(message.getSender(), IDENTITY, message.getCorrelationId(),
                    new GenericServiceDataObject(refusal, service, call.getPayload()));
            return;
        }
        InvokeMethodResponseDataObject response = invoke((InvokeMethodRequestDataObject) call.getPayload());
        if (message.getCorrelationId() != null) {
            send(message.getSender(), IDENTITY, message.getCorrelationId(), new GenericServiceDataObject(0, service, response));
        } else if (response.getError() != null) {
            LOG.info("Asynchronous call failed [call=" + call + ", error=" + response.getError() + "]");
        }
    }

    private InvokeMethodResponseDataObject invoke(InvokeMethodRequestDataObject request) {
        Serializable[] args = request.getArgs() != null ? request.getArgs() : new Serializable[0];
        Object[] values = new Object[args.length];
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = marshaller.unmarshal(args[i]);
            types[i] = values[i] != null ? values[i].getClass() : Object.class;
        }
        try {
            Method method = Board.class.getMethod(request.getMethodName(), types);
            return new InvokeMethodResponseDataObject(marshaller.marshal(method.invoke(board, values)), null);
        } catch (InvocationTargetException e) {
            return new InvokeMethodResponseDataObject(null, e.getTargetException());
        } catch (Exception e) {
            return new InvokeMethodResponseDataObject(null, e);
        }
    }

    private void send(String destination, String sender, String correlationId, Serializable payload) {
        Message message = new Message();
        message.setDestinations(destination);
        message.setSender(sender);
        message.setCorrelationId(correlationId);
        message.setObjectPayload(payload);
        router.route(message);
    }

    private static HashMap entry(String key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    private static List snapshot(Set set) {
        synchronized (set) {
            return new ArrayList(set);
        }
    }

    /** The board service's server side. */
    public class Board {
        /** key: topic, value: List of texts */
        private final Map posts = new HashMap();

        public void post(String topic, String text) {
            checkTopic(topic);
            synchronized (posts) {
                List texts = (List) posts.get(topic);
                if (texts == null) {
                    texts = new ArrayList();
                    posts.put(topic, texts);
                }
                texts.add(text);
            }
            GenericServiceDataObject callback = new GenericServiceDataObject(0, BoardService.class.getName(),
                    new InvokeMethodRequestDataObject("onPost", new Serializable[] { topic, text }));
            Map users;
            synchronized (usage) {
                users = new HashMap(usage);
            }
            for (Iterator i = users.entrySet().iterator(); i.hasNext();) {
                Map.Entry user = (Map.Entry) i.next();
                if (((Set) user.getValue()).contains(BoardService.class.getName())) {
                    send((String) user.getKey(), IDENTITY, "callback-" + callbacks.incrementAndGet(), callback);
                }
            }
        }

        public int count(String topic) {
            checkTopic(topic);
            synchronized (posts) {
                List texts = (List) posts.get(topic);
                return texts != null ? texts.size() : 0;
            }
        }

        private void checkTopic(String topic) {
            if (topic == null || topic.length() == 0) {
                throw new IllegalArgumentException("A board topic cannot be empty");
            }
        }
    }
}
