/*
 * Stand-in: part of a small replacement for the message router client library, which is another
 * product and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.router.api;

import java.io.Serializable;

/**
 * A message through the router: its destination, payload, correlation id, sender (set by the
 * router on delivery) and the time in milliseconds to wait for the router's ack (0: none).
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String destinations;
    private Serializable payload;
    private String correlationId;
    private String sender;
    private long ackTimeout;

    public String getDestinations() {
        return destinations;
    }

    public void setDestinations(String destinations) {
        this.destinations = destinations;
    }

    public Serializable getPayload() {
        return payload;
    }

    public void setObjectPayload(Serializable payload) {
        this.payload = payload;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public long getAckTimeout() {
        return ackTimeout;
    }

    public void setAck(long ackTimeout) {
        this.ackTimeout = ackTimeout;
    }

    public String toString() {
        return "[message destinations=" + destinations + ", sender=" + sender + ", correlation-id="
                + correlationId + ", ack-timeout=" + ackTimeout + ", payload=" + payload + "]";
    }
}
