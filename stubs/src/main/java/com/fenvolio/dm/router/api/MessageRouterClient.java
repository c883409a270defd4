/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.api;

import java.security.KeyStoreException;

/**
 * A client's connection to the message routers.
 */
public interface MessageRouterClient {

    public void configure(ClientConfiguration configuration);

    public ClientConfiguration getConfiguration();

    public void addMessageListener(MessageListener listener);

    public void addConnectionListener(ConnectionListener listener);

    public void connect() throws KeyStoreException;

    public void disconnect();

    public boolean isConnected();

    /** @return a new, empty message */
    public Message create();

    public void send(Message message) throws MessageSendException, MessageAckTimeoutException;

    /** Sends the message and waits for the reply that carries its correlation id. */
    public Message sendAndReceive(Message message, long timeout)
            throws MessageSendException, MessageAckTimeoutException;
}
