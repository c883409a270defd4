package com.fenvolio.dm.marshaller;

import com.fenvolio.dm.DigitalMarketsException;

/**
 * Raised when an object cannot be marshalled.
 */
public class MarshalException extends DigitalMarketsException {

    private static final long serialVersionUID = 1L;

    public MarshalException(String message) {
        super(message);
    }
}
