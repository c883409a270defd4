/*
 * Stand-in: a small replacement for the service broker client, which is another product and
 * cannot be had here. It asks the stand-in broker in standin.StandInServer. See the README,
 * section "Stand-ins".
 */
package com.fenvolio.dm.service.broker.client;

import com.fenvolio.dm.router.api.Message;
import com.fenvolio.dm.router.api.MessageAckTimeoutException;
import com.fenvolio.dm.router.api.MessageRouterClient;
import com.fenvolio.dm.router.api.MessageSendException;
import com.fenvolio.dm.service.broker.client.model.Service;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Asks the service broker whether it knows an application, whether this client may use it, and
 * which entity serves it.
 */
public class ServiceAvailabilityRequestor {

    private static final AtomicLong REQUESTS = new AtomicLong();

    private final MessageRouterClient routerClient;
    private final String brokerUid;
    private final long timeout;

    public ServiceAvailabilityRequestor(MessageRouterClient routerClient, String brokerUid, long timeout) {
        this.routerClient = routerClient;
        this.brokerUid = brokerUid;
        this.timeout = timeout;
    }

    /**
     * Sends the application's name to the broker and returns its answer.
     */
    public Service request(String application) throws MessageSendException, MessageAckTimeoutException {
        Message message = routerClient.create();
        message.setDestinations(brokerUid);
        message.setObjectPayload(application);
        message.setCorrelationId("service-request-" + REQUESTS.incrementAndGet());
        return (Service) routerClient.sendAndReceive(message, timeout).getPayload();
    }
}
