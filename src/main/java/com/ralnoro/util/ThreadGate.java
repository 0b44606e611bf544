package com.ralnoro.util;

/**
 * A gate that threads wait at until it is opened.  It starts open.
 */
public class ThreadGate {
    private boolean open = true;

    public synchronized void open() {
        open = true;
        notifyAll();
    }

    public synchronized void close() {
        open = false;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * Blocks until the gate is open.
     * @throws InterruptedException 
     */
    public synchronized void await() throws InterruptedException {
        // The loop rechecks after each wake, so a spurious wakeup, or a close before this thread
        // resumes, keeps it waiting.
        while (!open) {
            wait();
        }
    }
}
