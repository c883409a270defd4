/*
 * Stand-in: part of a small replacement for the service broker client, which is another product
 * and cannot be had here. See the README, section "Stand-ins".
 */
package com.fenvolio.dm.service.broker.client.model;

import java.io.Serializable;

/**
 * The broker's answer about an application: known or not, permissioned or not, and the entity
 * (server group) that serves it.
 */
public class Service implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean knownService;
    private final boolean permissioned;
    private final String entityId;

    public Service(boolean knownService, boolean permissioned, String entityId) {
        this.knownService = knownService;
        this.permissioned = permissioned;
        this.entityId = entityId;
    }

    public boolean isKnownService() {
        return knownService;
    }

    public boolean isPermissioned() {
        return permissioned;
    }

    public String getEntityId() {
        return entityId;
    }
}
