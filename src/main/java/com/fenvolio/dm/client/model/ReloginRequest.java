/*
 * Carries the origin and timestamp of a server's request to log in again. Both final fields are
 * set once by the constructor, with no null check, and returned unchanged.
 */
package com.fenvolio.dm.client.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The server's request that the session logs in again.
 */
public class ReloginRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String origin;
    private final Date timestamp;

    public ReloginRequest(String origin, Date timestamp) {
        this.origin = origin;
        this.timestamp = timestamp;
    }

    public String getOrigin() {
        return origin;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
