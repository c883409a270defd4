/*
 * Rebuilds a GenericServiceDataObject from Java-serialized bytes through an ObjectInputStream.
 */
package com.fenvolio.dm.common.dataobject;

import com.fenvolio.dm.DigitalMarketsRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Decodes a GenericServiceDataObject from its Java-serialized bytes.
 */
public class GenericServiceDataObjectEncoderDecoder {

    /**
     * Every failure comes out as a DigitalMarketsRuntimeException with the cause kept: null or
     * malformed bytes, an unknown class, or a stream holding another type, which fails the cast.
     * The stream is closed by try-with-resources.
     */
    public GenericServiceDataObject decode(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (GenericServiceDataObject) in.readObject();
        } catch (Exception e) {
            throw new DigitalMarketsRuntimeException("Cannot decode a generic service data object", e);
        }
    }
}
