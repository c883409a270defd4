package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.DigitalMarketsException;
import com.fenvolio.dm.client.api.ConnectionListener;

/**
 * Interface for sending messages to a Digital Markets message endpoint.
 */
public interface ConnectionBroker extends ConnectionListener {
    /**
     * Fields declared in an interface are implicitly public, static and final, so this string is a
     * constant shared by every implementation of the interface.
     */
    static final String VERSION_ID =
        "$Id: ConnectionBroker.java 39338 2006-08-01 14:48:48Z builder $";

    /** Connect to the message factory */
    void connect() throws DigitalMarketsException;

    /** Disconnect from the message factory */
    void disconnect();

    /** Add an event listener for ConnectionBrokerEvents */
    void addListener(ConnectionBrokerListener listener);

    /** Add an event listener for ConnectionBrokerEvents */
    void addListener(ConnectionBrokerListener listener,
            String [] subscriptionKeys);

    /** Remove a broker event listener */
    void removeListener(ConnectionBrokerListener listener);

    /** Map an application id to an entity id */
    void addApplicationToEntityMapping(String application,
            String entityId);

    /** Get the entity id mapped to a specific application */
    String getEntityId(String application);

    /** Send a message to the specified client. */
    void send(String entityId, Object message) throws Exception;

    /** Send a message to the specified client. */
    void send(String entityId, Object message, String selector)
            throws Exception;

    /** Send an acknowledgement to the specified client. */
    void sendAck(String entityId, String messageId) throws Exception;

    /**
    * Send a synchronous message to the specified client. The message
    * should be sent reliably.
    */
   Object sendSynchronous(String entityId, Object message, long timeout)
           throws Exception;

    /** Attempt to reconnect */
    void onConnectionError(DigitalMarketsException error);

    /** Indicate to the application that a connection is available */
    void onConnectionOK();

    /** Query if there is a currently active connection */
    boolean isConnected();

    /** Indicates whether there is an on-going disconnect */
    boolean isDisconnecting();

    /** Sets  configuration for the broker */
    void configure(Object config);

    /** Indicates that this instance has been configured */
    boolean isConfigured();
}
