/*
 * Passes VFS actions to the worker thread in FIFO order: enqueue adds at the head, dequeue takes
 * from the tail, both under this object's monitor. inWork counts actions that dequeue has handed
 * out but done has not yet reported; isIdle reads only that count, not the backlog.
 */
package com.dranero.dtr.client.lib.vfs.actions.impl;

import com.dranero.dtr.client.lib.vfs.actions.IVfsAction;

import java.util.LinkedList;

/**
 * Bounded FIFO queue of VFS actions, consumed by the worker thread.
 */

class ActionQueue {
    final LinkedList queue = new LinkedList();
    volatile int enqueued = 0;
    volatile int dequeued = 0;

    static final int MAX_QUEUE_SIZE = 10000;

    void enqueue(IVfsAction a) {
        // Spins while 10000 actions are outstanding, waking the consumer and yielding each round.
        while (enqueued - dequeued >= MAX_QUEUE_SIZE) {
            synchronized (this) {
                notify();
            }
            Thread.yield();
        }
        synchronized (this) {
            queue.addFirst(a);
            enqueued++;
            notify();
        }
    }

    synchronized IVfsAction dequeue() {
        while (queue.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        dequeued++;
        inWork++;
        return (IVfsAction)queue.removeLast();
    }

    private volatile int inWork = 0;

    synchronized void done() {
        if (inWork > 0)
            --inWork;
    }

    synchronized boolean isIdle() {
        return inWork == 0;
    }
}
