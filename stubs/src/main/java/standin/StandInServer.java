/*
 * Stand-in: one small process in place of the message router, the service broker and a server
 * node, which are other products and servers and cannot be had here. See the README, section
 * "Stand-ins".
 */
package standin;

import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.service.broker.client.model.Service;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The router listens on loopback on the configured port and delivers each message to the identity
 * it names, or with "group:*" to one member of the group, stamping it with its sender's identity.
 * It acks a delivered message that asks for an ack, and tells the sender when nobody has the
 * destination (see SMRMessageRouterClient for the wire form). The service broker ("service-broker")
 * answers whether an application is served, and by which server group; the server node is a
 * {@link BoardServerNode}. The line "relogin" on standard input asks every logged-in client to
 * log in again.
 */
public class StandInServer {

    private static final Logger LOG = Logger.getLogger(StandInServer.class.getName());

    public static final String BROKER_UID = "service-broker";

    /** Whatever the router can deliver a message to. */
    public interface Endpoint {
        void deliver(Message message);
    }

    private final Properties properties;
    /** key: identity, value: Endpoint */
    private final Map endpoints = new HashMap();
    private final List connections = new ArrayList();
    private final BoardServerNode node;
    private final Set servedApplications;
    private final Set deniedApplications;
    private ServerSocket serverSocket;

    public StandInServer(Properties properties) {
        this.properties = properties;
        this.node = new BoardServerNode(this, Long.parseLong(properties.getProperty("standin.heartbeat-interval-millis")),
                names("standin.server.denied-services"));
        this.servedApplications = names("standin.broker.served-applications");
        this.deniedApplications = names("standin.broker.denied-applications");
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/stand-in.properties")) {
            properties.load(in);
        }
        StandInServer server = new StandInServer(properties);
        server.start();
        System.out.println("Stand-in server listening on port " + server.getPort() + "; type relogin to ask for re-logins");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if ("relogin".equals(line.trim())) {
                server.getNode().relogin();
            }
        }
    }

    /**
     * Starts listening on the configured port (0 takes a free one), with the broker and the node.
     */
    public void start() throws IOException {
        serverSocket = new ServerSocket(Integer.parseInt(properties.getProperty("standin.port").trim()), 50,
                InetAddress.getLoopbackAddress());
        register(BROKER_UID, new Broker());
        register(BoardServerNode.IDENTITY, node);
        node.start();
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }, "StandIn:Acceptor");
        acceptor.start();
    }

    public void stop() {
        node.stop();
        close(serverSocket);
        List open;
        synchronized (connections) {
            open = new ArrayList(connections);
        }
        for (Iterator i = open.iterator(); i.hasNext();) {
            close(((Connection) i.next()).socket);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public BoardServerNode getNode() {
        return node;
    }

    /**
     * @return false when nobody has the message's destination
     */
    public boolean route(Message message) {
        String destination = message.getDestinations();
        Endpoint target = null;
        synchronized (endpoints) {
            if (destination != null && destination.endsWith(":*")) {
                String group = destination.substring(0, destination.length() - 1);
                for (Iterator i = endpoints.entrySet().iterator(); i.hasNext() && target == null;) {
                    Map.Entry entry = (Map.Entry) i.next();
                    if (((String) entry.getKey()).startsWith(group)) {
                        target = (Endpoint) entry.getValue();
                    }
                }
            } else {
                target = (Endpoint) endpoints.get(destination);
            }
        }
        if (target == null) {
            LOG.info("Nobody has the destination [message=" + message + "]");
            return false;
        }
        target.deliver(message);
        return true;
    }

    private void register(String identity, Endpoint endpoint) {
        synchronized (endpoints) {
            endpoints.put(identity, endpoint);
        }
    }

    private Set names(String key) {
        Set names = new HashSet();
        String value = properties.getProperty(key, "");
        names.addAll(Arrays.asList(value.trim().split("\\s*,\\s*")));
        names.remove("");
        return names;
    }

    private void accept() {
        try {
            while (true) {
                Connection connection = new Connection(serverSocket.accept());
                synchronized (connections) {
                    connections.add(connection);
                }
                new Thread(connection, "StandIn:Connection").start();
            }
        } catch (IOException e) {
            LOG.info("Router stopped listening: " + e);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            LOG.fine("Close failed: " + e);
        }
    }

    /** A client's connection to the router. */
    private class Connection implements Endpoint, Runnable {
        private final Socket socket;
        private ObjectOutputStream out;
        private String identity;

        Connection(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
                identity = (String) in.readObject();
                register(identity, this);
                LOG.info("Client connected [identity=" + identity + "]");
                while (true) {
                    Object[] frame = (Object[]) in.readObject();
                    Message message = (Message) frame[1];
                    message.setSender(identity);
                    if (!route(message)) {
                        write(new Object[] { frame[0], Boolean.FALSE });
                    } else if (message.getAckTimeout() > 0) {
                        write(new Object[] { frame[0], Boolean.TRUE });
                    }
                }
            } catch (Exception e) {
                LOG.info("Client connection closed [identity=" + identity + ", reason=" + e + "]");
            } finally {
                close(socket);
                synchronized (connections) {
                    connections.remove(this);
                }
                boolean current;
                synchronized (endpoints) {
                    current = identity != null && endpoints.get(identity) == this;
                    if (current) {
                        endpoints.remove(identity);
                    }
                }
                if (current) {
                    node.disconnected(identity);
                }
            }
        }

        public void deliver(Message message) {
            try {
                write(message);
            } catch (IOException e) {
                LOG.log(Level.INFO, "Delivery failed [identity=" + identity + "]", e);
            }
        }

        private void write(Object object) throws IOException {
            synchronized (out) {
                out.writeObject(object);
                out.reset();
                out.flush();
            }
        }
    }

    /** The service broker: which applications are served, and by which server group. */
    private class Broker implements Endpoint {
        public void deliver(Message request) {
            String application = (String) request.getPayload();
            Service answer;
            if (servedApplications.contains(application)) {
                answer = new Service(true, true, BoardServerNode.GROUP);
            } else if (deniedApplications.contains(application)) {
                answer = new Service(true, false, null);
            } else {
                answer = new Service(false, false, null);
            }
            Message reply = new Message();
            reply.setDestinations(request.getSender());
            reply.setSender(BROKER_UID);
            reply.setCorrelationId(request.getCorrelationId());
            reply.setObjectPayload(answer);
            route(reply);
        }
    }
}
