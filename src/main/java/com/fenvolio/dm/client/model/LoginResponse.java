/*
 * Carries the server's answer to a login: the user's details and the answer's timestamp. Both are
 * final fields set once by the constructor, with no null check, and returned as given.
 */
package com.fenvolio.dm.client.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The server's answer to a login.
 */
public class LoginResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UserDetails userDetails;
    private final Date timestamp;

    public LoginResponse(UserDetails userDetails, Date timestamp) {
        this.userDetails = userDetails;
        this.timestamp = timestamp;
    }

    public UserDetails getUserDetails() {
        return userDetails;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
