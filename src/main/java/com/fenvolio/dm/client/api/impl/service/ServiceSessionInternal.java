package com.fenvolio.dm.client.api.impl.service;

import com.fenvolio.dm.client.api.ServiceSession;

/**
 * Adds to ServiceSession the sends that client service handlers use. In ServiceSessionImpl both
 * wrap the message in a type 0 GenericServiceDataObject and report failures as
 * DigitalMarketsRuntimeException.
 */
public interface ServiceSessionInternal extends ServiceSession {

    /**
     * Sends a message to the server side service without waiting for a
     * response.
     *
     * @param serviceClassName The name of the service that on the server side is the implementation to the invoke
     * @param message The call to invoke
     */
    public void sendServiceMessage(String serviceClassName, Object message);

    /**
     * Sends a message to the server side service and blocks until the
     * response arrives.
     *
     * @param serviceClassName The name of the service that on the server side is the implementation to the invoke
     * @param message The call to invoke.
     * @return the response payload
     */
    public Object sendServiceMessageSynchronous(String serviceClassName, Object message);

    /**
     * Sends a message to the server side service and blocks until the
     * response arrives or the timeout expires.
     *
     * @param serviceClassName The name of the service that on the server side is the implementation to the invoke
     * @param message The call to invoke.
     * @param timeout The amount of time in miliseconds to wait for the response
     * @return the response payload
     */
    public Object sendServiceMessageSynchronous(String serviceClassName, Object message, long timeout);

}
