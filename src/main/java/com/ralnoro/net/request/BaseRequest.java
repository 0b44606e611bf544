/*
 * Common base for queued requests. Each request holds an event manager, a priority (LOW unless one
 * is given) and a serial number. compareTo orders by priority and then by serial number, so HIGH
 * requests come first and requests of equal priority keep serial order. Helpers reach the session,
 * queue and dialogs through the event manager. Session and login failures are both handled by
 * queuing a LoginRequest that is given this request.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.QueueManager;
import com.ralnoro.net.SessionManager;
import com.ralnoro.ui.AdLauncherEventManager;

public abstract class BaseRequest implements Comparable<BaseRequest> {

    /**
     * Declaration order is the sort order, because compareTo uses the enum's natural ordinal
     * order: HIGH before NORMAL before LOW.
     */
    public enum RequestPriority {

        HIGH, NORMAL, LOW
    };
    private RequestPriority requestPriority;
    /**
     * Stays 0 until setSerialNumber is called and breaks ties between requests of equal priority.
     */
    private int serialNumber;
    private final AdLauncherEventManager eventManager;

    public BaseRequest(AdLauncherEventManager eventManager) {
        requestPriority = RequestPriority.LOW;
        this.eventManager = eventManager;
    }

    public BaseRequest(RequestPriority priority, AdLauncherEventManager eventManager) {
        requestPriority = priority;
        this.eventManager = eventManager;
    }

    /**
     * @return the priority
     */
    public RequestPriority getPriority() {
        return requestPriority;
    }

    /**
     * @param priority the priority to set
     */
    public final void setPriority(RequestPriority priority) {
        requestPriority = priority;
    }

    /**
     * This is an overload taking BaseRequest, not an override of Object.equals, so it runs only
     * when the argument's static type is BaseRequest.
     */
    public boolean equals(BaseRequest b) {
        return (this.getPriority().equals(b.getPriority())) && (this.getSerialNumber() == b.getSerialNumber());
    }

    /**
     * Example: NORMAL serial 5 against NORMAL serial 9 gives -1, and HIGH serial 9 against LOW
     * serial 1 is negative because priority decides first. Serials are compared, not subtracted,
     * so large values cannot overflow.
     */
    @Override
    public int compareTo(BaseRequest b) {
        int val = this.requestPriority.compareTo(b.getPriority());
        if (val == 0) {
            if (this.serialNumber < b.getSerialNumber()) {
                val = -1;
            } else if (this.serialNumber == b.getSerialNumber()) {
                val = 0;
            } else {
                val = 1;
            }
        }
        return val;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " Priority: " + requestPriority + ", Serial num: " + serialNumber;
    }

    /**
     * @param serialNumber the serialNumber to set
     */
    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return the serialNumber
     */
    public int getSerialNumber() {
        return serialNumber;
    }

    public SessionManager getSessionInfo() {
        return this.eventManager.getSessionManager();
    }

    public QueueManager getQueueManager() {
        return this.eventManager.getQueueManager();
    }

    public AdLauncherEventManager getEventManager() {
        return eventManager;
    }

    public void logToEventManager(String msg) {
        eventManager.infoLog(msg);
    }

    public void showMessage(String msg) {
        this.eventManager.showMessageDialog(msg);
    }

    public void addToQueue(BaseRequest req) {
        eventManager.getQueueManager().addToQueue(req);
    }

    /**
     * Both failure kinds take this path: a LoginRequest built from the event manager and this
     * request is added to the queue.
     */
    private void handleSessionOrLoginException() {
        addToQueue(new LoginRequest(eventManager, this));
    }

    public void handleSessionException() {
        handleSessionOrLoginException();
    }

    public void handleLoginRequiredException() {
        handleSessionOrLoginException();
    }
}
