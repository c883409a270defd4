package com.fenvolio.dm.client.api.impl;

import com.fenvolio.dm.client.api.SessionException;
import com.fenvolio.dm.util.logging.Logger;

/**
 * A <code>SessionPermissionException</code> exception simply identifies an error related to problems with client
 * permission values.
 */
public class SessionPermissionException extends SessionException {
    private static final Logger LOG = Logger.getLogger(SessionPermissionException.class);

    private static final long serialVersionUID = 1;

    /**
     * When thrown from BrokeredEntityConnectionSession.login, the message is the application name
     * that lacks permission.
     */
    public SessionPermissionException(String msg) {
        super(msg);
    }
}
