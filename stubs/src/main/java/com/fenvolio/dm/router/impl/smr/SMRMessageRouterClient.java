/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. It talks to the stand-in router (standin.StandInServer). See
 * the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.impl.smr;

import com.fenvolio.dm.router.api.ClientConfiguration;
import com.fenvolio.dm.router.api.ConnectionListener;
import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.router.api.MessageAckTimeoutException;
import com.fenvolio.dm.router.api.MessageListener;
import com.fenvolio.dm.router.api.MessageRouterClient;
import com.fenvolio.dm.router.api.MessageSendException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A router client over TCP to the first reachable entry of the configured urls ("tcp://host:port"
 * or "host:port"), with Java object streams. The client first writes its identity; then each
 * message goes as {sequence number, Message}. The router writes delivered Messages, and receipts
 * {sequence number, Boolean}: TRUE acks a message that asked for an ack, FALSE says that nobody
 * has its destination.
 */
public class SMRMessageRouterClient implements MessageRouterClient {

    private static final Logger LOG = Logger.getLogger(SMRMessageRouterClient.class.getName());
    private static final int CONNECT_TIMEOUT = 5000;

    private ClientConfiguration configuration = new ClientConfiguration();
    private final List messageListeners = new CopyOnWriteArrayList();
    private final List connectionListeners = new CopyOnWriteArrayList();
    /** key: sequence number or correlation id, value: the Waiter for its answer */
    private final Map waiting = new HashMap();
    private final AtomicLong sequence = new AtomicLong();
    private String identity;
    private Socket socket;
    private ObjectOutputStream out;

    public void configure(ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public ClientConfiguration getConfiguration() {
        return configuration;
    }

    public void addMessageListener(MessageListener listener) {
        messageListeners.add(listener);
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    /**
     * Connects to the first url that answers and tells the connection listeners of the success, or
     * of the last failure when none answers. Does nothing when already connected.
     */
    public void connect() {
        synchronized (this) {
            if (socket != null) {
                return;
            }
            if (identity == null) {
                identity = configuration.getIdentity() != null ? configuration.getIdentity() : "client-" + UUID.randomUUID();
            }
        }
        Throwable cause = new IOException("No message router url is configured");
        for (Iterator i = configuration.getUrls().iterator(); i.hasNext();) {
            String url = (String) i.next();
            try {
                open(url);
                for (Iterator l = connectionListeners.iterator(); l.hasNext();) {
                    ((ConnectionListener) l.next()).onConnectionSuccess();
                }
                return;
            } catch (Exception e) {
                LOG.info("Cannot reach message router [url=" + url + ", reason=" + e + "]");
                cause = e;
            }
        }
        for (Iterator l = connectionListeners.iterator(); l.hasNext();) {
            ((ConnectionListener) l.next()).onConnectionFailure(cause);
        }
    }

    private void open(String url) throws IOException {
        String address = url.startsWith("tcp://") ? url.substring("tcp://".length()) : url;
        int colon = address.lastIndexOf(':');
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT);
            ObjectOutputStream o = new ObjectOutputStream(s.getOutputStream());
            o.writeObject(identity);
            o.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            synchronized (this) {
                socket = s;
                out = o;
            }
            Thread reader = new Thread(new Reader(s, in), "SMR:Reader:" + identity);
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    /**
     * Closes the connection quietly: the connection listeners are not told.
     */
    public void disconnect() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            out = null;
        }
        if (s != null) {
            close(s);
            failWaiting();
        }
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    public Message create() {
        return new Message();
    }

    /**
     * With an ack timeout above 0, waits that long for the router's ack.
     */
    public void send(Message message) throws MessageSendException, MessageAckTimeoutException {
        if (message.getAckTimeout() > 0) {
            exchange(message, false, message.getAckTimeout());
        } else {
            write(new Long(sequence.incrementAndGet()), message);
        }
    }

    public Message sendAndReceive(Message message, long timeout)
            throws MessageSendException, MessageAckTimeoutException {
        return (Message) exchange(message, true, timeout);
    }

    private Object exchange(Message message, boolean forReply, long timeout)
            throws MessageSendException, MessageAckTimeoutException {
        Long seq = new Long(sequence.incrementAndGet());
        Waiter waiter = new Waiter(forReply);
        synchronized (waiting) {
            waiting.put(seq, waiter);
            if (forReply) {
                waiting.put(message.getCorrelationId(), waiter);
            }
        }
        try {
            write(seq, message);
            Object answer = waiter.await(timeout);
            if (answer == null) {
                throw new MessageAckTimeoutException("No " + (forReply ? "reply" : "ack") + " within [" + timeout
                        + "ms, destination=" + message.getDestinations() + "]");
            }
            if (Boolean.FALSE.equals(answer)) {
                throw new MessageSendException("Message not delivered [destination=" + message.getDestinations() + "]");
            }
            return answer;
        } finally {
            synchronized (waiting) {
                waiting.remove(seq);
                if (forReply) {
                    waiting.remove(message.getCorrelationId());
                }
            }
        }
    }

    private void write(Long seq, Message message) throws MessageSendException {
        ObjectOutputStream o;
        synchronized (this) {
            o = out;
        }
        if (o == null) {
            throw new MessageSendException("Not connected to a message router");
        }
        message.setSender(identity);
        try {
            synchronized (o) {
                o.writeObject(new Object[] { seq, message });
                o.reset();
                o.flush();
            }
        } catch (IOException e) {
            throw new MessageSendException("Failed to send message [reason=" + e + "]");
        }
    }

    private boolean answer(Object key, Object answer) {
        Waiter waiter;
        synchronized (waiting) {
            waiter = (Waiter) waiting.get(key);
        }
        if (waiter == null) {
            return false;
        }
        waiter.answer(answer);
        return true;
    }

    private void failWaiting() {
        List waiters;
        synchronized (waiting) {
            waiters = new ArrayList(waiting.values());
        }
        for (Iterator i = waiters.iterator(); i.hasNext();) {
            ((Waiter) i.next()).answer(Boolean.FALSE);
        }
    }

    private void received(Message message) {
        if (message.getCorrelationId() != null && answer(message.getCorrelationId(), message)) {
            return;
        }
        for (Iterator i = messageListeners.iterator(); i.hasNext();) {
            try {
                ((MessageListener) i.next()).onMessage(message);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "Message listener failed [message=" + message + "]", e);
            }
        }
    }

    private void lost(Socket s, Exception cause) {
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
            out = null;
        }
        close(s);
        failWaiting();
        for (Iterator l = connectionListeners.iterator(); l.hasNext();) {
            ((ConnectionListener) l.next()).onConnectionFailure(cause);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            LOG.fine("Closing socket failed: " + e);
        }
    }

    private class Reader implements Runnable {
        private final Socket s;
        private final ObjectInputStream in;

        Reader(Socket s, ObjectInputStream in) {
            this.s = s;
            this.in = in;
        }

        public void run() {
            try {
                while (true) {
                    Object o = in.readObject();
                    if (o instanceof Message) {
                        received((Message) o);
                    } else {
                        Object[] receipt = (Object[]) o;
                        answer(receipt[0], receipt[1]);
                    }
                }
            } catch (Exception e) {
                lost(s, e);
            }
        }
    }

    /** Holds the answer to one message: a receipt, or with forReply the reply Message. */
    private static class Waiter {
        private final boolean forReply;
        private Object answer;

        Waiter(boolean forReply) {
            this.forReply = forReply;
        }

        synchronized void answer(Object a) {
            if (forReply && Boolean.TRUE.equals(a)) {
                return;
            }
            if (answer == null) {
                answer = a;
                notifyAll();
            }
        }

        synchronized Object await(long timeout) {
            long end = System.currentTimeMillis() + timeout;
            long left = timeout;
            while (answer == null && left > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                left = end - System.currentTimeMillis();
            }
            return answer;
        }
    }
}
