package com.fenvolio.dm.client.model;

/**
 * Creates the model objects that the client sends.
 */
public class ObjectFactory {

    private ObjectFactory() {
    }

    public static LoginRequest createLoginRequest() {
        return new LoginRequest();
    }

    public static ClientHeartbeat createClientHeartbeat(ServerHeartbeat serverHeartbeat) {
        return new ClientHeartbeat(serverHeartbeat.getCreationtime());
    }
}
