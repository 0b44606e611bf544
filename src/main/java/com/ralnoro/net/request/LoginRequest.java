package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;

/**
 * Logs the user in (SessionManager.performLogin), then queues again the
 * request that needed the login, if there is one.
 */
public class LoginRequest extends BaseRequest implements Runnable {

    private final BaseRequest retryRequest;

    public LoginRequest(AdLauncherEventManager eventManager, BaseRequest retryRequest) {
        super(RequestPriority.HIGH, eventManager);
        this.retryRequest = retryRequest;
    }

    @Override
    public void run() {
        try {
            getSessionInfo().performLogin();
            // The retry is queued only when performLogin leaves the session logged in; otherwise
            // the pending request is dropped without a message.
            if (retryRequest != null && getSessionInfo().isLoggedIn()) {
                addToQueue(retryRequest);
            }
        } catch (Exception ex) {
            getEventManager().errorLog("Login failed", ex);
            showMessage("Login failed.\n" + ex.getMessage());
        }
    }
}
