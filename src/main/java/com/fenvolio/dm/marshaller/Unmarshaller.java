package com.fenvolio.dm.marshaller;

/**
 * Turns a received form back into the object it stands for.
 */
public interface Unmarshaller {

    public Object unmarshal(Object object);
}
