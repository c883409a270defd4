/*
 * Holds the user id, timestamp and heartbeat interval taken from a login response, in final fields
 * set once by the constructor and returned unchanged by the getters.
 */
package com.fenvolio.dm.client.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The logged-in user's details, as the server gives them in its login response.
 */
public class UserDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userId;
    private final Date timestamp;
    /** in milliseconds */
    private final long heartbeatInterval;

    /**
     * Nothing is checked, so a null id or a zero or negative interval passes straight through to
     * the getters.
     */
    public UserDetails(String userId, Date timestamp, long heartbeatInterval) {
        this.userId = userId;
        this.timestamp = timestamp;
        this.heartbeatInterval = heartbeatInterval;
    }

    public String getUserId() {
        return userId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }
}
