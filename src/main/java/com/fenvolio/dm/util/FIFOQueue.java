package com.fenvolio.dm.util;

import com.fenvolio.dm.util.logging.Logger;

import java.util.LinkedList;

/**
 * A queue whose worker threads hand the added objects, in arrival order, to a QueueProcessor.
 * An exception from the processor is logged and the worker goes on with the next object.
 */
public class FIFOQueue {

    private static final Logger LOG = Logger.getLogger(FIFOQueue.class);

    private final LinkedList queue = new LinkedList();
    private final QueueProcessor processor;

    public FIFOQueue(QueueProcessor processor, int threads, boolean daemon, String name) {
        this.processor = processor;
        for (int i = 0; i < threads; i++) {
            Thread worker = new Thread(new Worker(), name + "-" + i);
            worker.setDaemon(daemon);
            worker.start();
        }
    }

    public void add(Object object) {
        synchronized (queue) {
            queue.addLast(object);
            queue.notify();
        }
    }

    private class Worker implements Runnable {
        public void run() {
            while (true) {
                Object next;
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    next = queue.removeFirst();
                }
                try {
                    processor.process(next);
                } catch (Throwable t) {
                    LOG.error("Queue processor failed [object=" + next + "]", t);
                }
            }
        }
    }
}
