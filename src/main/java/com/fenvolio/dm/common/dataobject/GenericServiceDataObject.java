package com.fenvolio.dm.common.dataobject;

/**
 * A message to or from a service. Its type is 0 for a call or message, 1 when the service was
 * not found, 2 when access was denied and 3 for the usage message, whose payload is the names of
 * the client's services.
 */
public class GenericServiceDataObject implements XMLObject {

    private static final long serialVersionUID = 1L;

    private final int type;
    private final String serviceClassName;
    private final Object payload;

    public GenericServiceDataObject(int type, String serviceClassName, Object payload) {
        this.type = type;
        this.serviceClassName = serviceClassName;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public String getServiceClassName() {
        return serviceClassName;
    }

    public Object getPayload() {
        return payload;
    }

    public String toString() {
        return "[generic-service-data-object type=" + type + ", service=" + serviceClassName + ", payload="
                + payload + "]";
    }
}
