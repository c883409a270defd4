package com.fenvolio.dm.common.dataobject;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A call of a service method, or of a listener method in a callback: the method's name and its
 * arguments.
 */
public class InvokeMethodRequestDataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String methodName;
    private final Serializable[] args;

    public InvokeMethodRequestDataObject(String methodName, Serializable[] args) {
        this.methodName = methodName;
        this.args = args;
    }

    public String getMethodName() {
        return methodName;
    }

    public Serializable[] getArgs() {
        return args;
    }

    public String toString() {
        return "[invoke-method method=" + methodName + ", args=" + Arrays.toString(args) + "]";
    }
}
