package com.fenvolio.dm.common.dataobject;

import java.io.Serializable;

/**
 * The answer to a service method call: its result, or the error it threw.
 */
public class InvokeMethodResponseDataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object result;
    private final Throwable error;

    public InvokeMethodResponseDataObject(Object result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }
}
