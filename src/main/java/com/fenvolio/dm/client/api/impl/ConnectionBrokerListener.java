package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.SessionException;

/** Listen for events that occur in the messaging layer */
public interface ConnectionBrokerListener {
    /** Called when the client recieves a message */
    void onObject(Object message);

    /**
     * Called to inform the application that a non-recoverable
     * error has occurred in the connection broker.
     */
    void onConnectionError(SessionException se);

    /** Connection available */
    void onConnectionOK();


    /**
     * Called when the brokers receives a message indicating
     * that the current session has been closed either by
     * the server, or the client's session timeout has expired.
     *
     * If this method is called, then most likely the DM Client API
     * should be restarted.
     */
    void onConnectionClosed();
}
