/*
 * Keeps a correlation id, the sender and a payload together in one object. Its accessors are
 * package-private, so only classes in this package can read or change the three values. toString
 * prints all three, for logging.
 */
package com.fenvolio.dm.client.api.impl;

public class OriginWrapper {

    private String correlationId;
    private String sender;
    private Object payload;

    OriginWrapper(String correlationId, String sender, Object payload) {
        this.correlationId = correlationId;
        this.sender = sender;
        this.payload = payload;
    }

    String getCorrelationId() {
        return correlationId;
    }

    void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    String getSender() {
        return sender;
    }

    void setSender(String sender) {
        this.sender = sender;
    }

    Object getPayload() {
        return payload;
    }

    void setPayload(Object payload) {
        this.payload = payload;
    }

    public String toString() {
        return "[origin-wrapper sender=" + sender +
                ", correlation-id=" + correlationId +
                ", payload=" + payload +
                "]";
    }
}
