/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.api;

/**
 * Told when the connection to the routers is made, cannot be made, or is lost.
 */
public interface ConnectionListener {

    public void onConnectionSuccess();

    public void onConnectionFailure(Throwable cause);
}
