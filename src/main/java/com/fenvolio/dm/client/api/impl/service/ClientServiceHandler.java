/*
 * Declares the client-side contract for one service: a handler is given its service class, name,
 * session and marshaller cache, builds the Service object callers use, and receives incoming
 * messages or failure notices keyed by service class name.
 */
package com.fenvolio.dm.client.api.impl.service;

import com.fenvolio.dm.client.api.Service;
import com.fenvolio.dm.marshaller.MarshallerCache;

/**
 * <code>ClientServiceHandler</code> - client side handler for a service.
 */
public interface ClientServiceHandler {
    public Service createServiceImpl();

    public void setServiceSessionInternal(ServiceSessionInternal serviceSession);

    public void setServiceClass(Class serviceClass);

    public String getServiceName();

    public void setServiceName(String serviceName);

    /**
     * CallbackClientServiceHandlerImpl compares serviceClassName with its own service class and
     * hands other messages to its superclass.
     */
    public void onServiceMessage(String serviceClassName, Object payload);

    public void onServiceMessageFailed(String serviceClassName, Object payload, String failureReason);

    public void setMarshallerCache(MarshallerCache marshallerCache);

    public void initMarshallers();
}
