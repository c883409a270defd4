/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.api;

/**
 * The ack or reply to a message did not come in time.
 */
public class MessageAckTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageAckTimeoutException(String message) {
        super(message);
    }
}
