/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.api;

/**
 * How destinations are written: "group:node" names one node of a group, "group:*" any one.
 */
public class MessageProtocol {

    public String getUidIdentityDelimiter() {
        return ":";
    }

    public String getSingleDestination() {
        return "*";
    }
}
