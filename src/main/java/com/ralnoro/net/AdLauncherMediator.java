package com.ralnoro.net;

import com.ralnoro.net.request.BaseRequest;
import com.ralnoro.net.request.ExitRequest;
import com.ralnoro.net.request.LoginRequest;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.ThreadGate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Takes requests from the queue one at a time. Runnable requests go to a four-thread pool, and an
 * ExitRequest shuts the pool down and ends the loop.
 */
public class AdLauncherMediator implements Runnable {

    private final AdLauncherEventManager eventManager;
    private int exitStatus;

    public AdLauncherMediator(AdLauncherEventManager eventManager) {
        this.eventManager = eventManager;
        this.exitStatus = 0;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public void run() {
        BaseRequest req;
        ExecutorService pool = Executors.newFixedThreadPool(4);
        ThreadGate gate = eventManager.getSessionManager().getSessionGate();

        // The loop ends only on an interrupt or an ExitRequest.
        while (true) {
            try {
                // Blocks until a request is queued. An interrupt shuts the pool down without
                // waiting for running tasks.
                req = eventManager.getQueueManager().take();
            } catch (InterruptedException ex) {
                eventManager.infoLog("Mediator interrupted while waiting for queue." + ex.getMessage());
                pool.shutdown();
                return;
            }
            // Runnable requests are executed on a worker thread of the pool.
            if (req instanceof Runnable) {
                // Every request except a login request is held until the session gate is open.
                if (!(req instanceof LoginRequest) && !gate.isOpen()) {
                    // The gate is checked again after each wakeup. Until it opens, no further
                    // requests are taken from the queue.
                    while (!gate.isOpen()) {
                        try {
                            gate.await();
                        } catch (InterruptedException ex) {
                            eventManager.infoLog("Mediator interrupted while waiting for session gate." + ex.getMessage());
                            pool.shutdown();
                            return;
                        }
                    }
                }
                pool.execute((Runnable) req);
            } else if (req instanceof ExitRequest) {
                pool.shutdown();
                // Running tasks get up to 60 seconds to finish, then are interrupted and given
                // another 60 seconds, so exit can take about two minutes.
                try {
                    // Wait a while for existing tasks to terminate
                    if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                        pool.shutdownNow(); // Cancel currently executing tasks
                        // Wait a while for tasks to respond to being cancelled
                        if (!pool.awaitTermination(60, TimeUnit.SECONDS)) {
                            eventManager.infoLog("Pool did not terminate");
                        }
                    }
                } catch (InterruptedException ie) {
                    // (Re-)Cancel if current thread also interrupted
                    pool.shutdownNow();
                }
                // getExitStatus returns 0 until an ExitRequest has been handled.
                exitStatus = ((ExitRequest)req).getStatus();
                eventManager.infoLog("Mediator terminating");
                // The thread's interrupt flag is left set when it exits.
                Thread.currentThread().interrupt();
                return;                
            }
            // This request isn't sent out to other threads, so clear the active request.
            eventManager.getQueueManager().clearActiveRequest();
        }
    }
}
