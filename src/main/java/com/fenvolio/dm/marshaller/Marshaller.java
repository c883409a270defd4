package com.fenvolio.dm.marshaller;

/**
 * Turns an object into the form in which it travels to the server.
 */
public interface Marshaller {

    public Object marshal(Object object) throws MarshalException;
}
