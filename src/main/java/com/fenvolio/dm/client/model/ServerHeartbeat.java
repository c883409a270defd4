package com.fenvolio.dm.client.model;

import java.io.Serializable;

/**
 * A heartbeat from the server. When rsvp is set, the client answers with a ClientHeartbeat. The
 * server id is set on arrival to the heartbeat's sender.
 */
public class ServerHeartbeat implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long creationtime;
    private final boolean rsvp;
    private String serverId;

    public ServerHeartbeat(long creationtime, boolean rsvp) {
        this.creationtime = creationtime;
        this.rsvp = rsvp;
    }

    public long getCreationtime() {
        return creationtime;
    }

    public boolean isRSVP() {
        return rsvp;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
