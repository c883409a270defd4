package com.fenvolio.dm.client.model;

import java.io.Serializable;

/**
 * The client's answer to a ServerHeartbeat that asked for one, carrying its creation time.
 */
public class ClientHeartbeat implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long serverHeartbeatCreationtime;

    public ClientHeartbeat(long serverHeartbeatCreationtime) {
        this.serverHeartbeatCreationtime = serverHeartbeatCreationtime;
    }

    public String toString() {
        return "[client-heartbeat server-heartbeat-creationtime=" + serverHeartbeatCreationtime + "]";
    }
}
