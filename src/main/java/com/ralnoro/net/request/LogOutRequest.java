/*
 * Logs the current session out when run; any failure is shown to the user as a message, with the
 * exception's text on a second line.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;

/**
 * Logs the user out (SessionManager.performLogOut).
 */
public class LogOutRequest extends BaseRequest implements Runnable {

    public LogOutRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }

    @Override
    public void run() {
        try {
            getSessionInfo().performLogOut();
        } catch (Exception ex) {
            showMessage("Failed to log out.\n" + ex.getMessage());
        }
    }
}
