/*
 * Feeds three strings through a FIFOQueue whose processor throws on "bad", and expects "first" and
 * then "second" to be processed, each within five seconds.
 */
package com.fenvolio.dm.util;

import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * FIFOQueue hands objects on in arrival order, and a failing object does not stop its worker.
 */
public class FIFOQueueTest {

    @Test
    public void objectsArriveInOrderPastAFailure() throws Exception {
        // A blocking queue lets the test thread wait for results that the FIFOQueue hands over
        // from another thread.
        final LinkedBlockingQueue processed = new LinkedBlockingQueue();
        FIFOQueue queue = new FIFOQueue(new QueueProcessor() {
            public void process(Object object) {
                if ("bad".equals(object)) {
                    throw new IllegalStateException("bad object");
                }
                processed.add(object);
            }
        }, 1, true, "test");

        queue.add("first");
        queue.add("bad");
        queue.add("second");

        // poll gives null after five seconds, so a stalled queue fails as "expected first but was
        // null" instead of hanging the test.
        assertEquals("first", processed.poll(5, TimeUnit.SECONDS));
        assertEquals("second", processed.poll(5, TimeUnit.SECONDS));
    }
}
