package com.fenvolio.dm.util;

/**
 * Handles the objects that a {@link FIFOQueue} takes off its queue.
 */
public interface QueueProcessor {

    /**
     * Handle one object taken off the queue.
     */
    public void process(Object object);
}
