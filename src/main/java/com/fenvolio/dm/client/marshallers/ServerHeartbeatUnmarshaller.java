package com.fenvolio.dm.client.marshallers;

import com.fenvolio.dm.marshaller.Unmarshaller;

import java.util.Map;

/**
 * Gives the ServerHeartbeat found in a received map under "server-heartbeat".
 */
public class ServerHeartbeatUnmarshaller implements Unmarshaller {

    public Object unmarshal(Object object) {
        return ((Map) object).get("server-heartbeat");
    }
}
