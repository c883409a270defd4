/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.api;

/**
 * Told of every incoming message that is not the reply to a sendAndReceive.
 */
public interface MessageListener {

    public void onMessage(Message message);
}
