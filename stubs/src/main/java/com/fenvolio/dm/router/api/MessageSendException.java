/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.api;

/**
 * A message could not be sent: no connection, or nobody has its destination.
 */
public class MessageSendException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageSendException(String message) {
        super(message);
    }
}
