/*
 * Releases an ad. While a progress monitor is shown, it unlocks the ad on the server, deletes the
 * local ad folder and then queues a list refresh. The finally block removes the monitor whatever
 * the outcome, and each known failure kind has its own handler.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.AdDir;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;

/**
 * Releases an ad: unlocks it on the server without committing or pushing,
 * and deletes the local ad folder.
 */
public class ReleaseRequest extends AdRequest implements Runnable {

    public ReleaseRequest(int adId, String orderId, AdLauncherEventManager eventManager) {
        super(adId, orderId, eventManager);
    }

    @Override
    public void run() {
        try {
            getAdIds();
            logToEventManager("Releasing order id " + getOrderId() + " (ad id: " + getAdId() + ")");
            getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
            getEventManager().updateAdProgressMonitor(getAdId(), "Unlocking ad");
            // Unlocking comes before deletion, so if unlocking throws, the local folder is left in
            // place.
            unlockAd();
            getEventManager().updateAdProgressMonitor(getAdId(), "Deleting ad folder");
            new AdDir(getAdId(), getOrderId(), getEventManager()).deleteAdDir();
            // Queued only after both the unlock and the deletion succeeded.
            addToQueue(new RefreshRequest(getEventManager()));
        } catch (LoginRequiredException ex) {
            handleLoginRequiredException();
        } catch (SessionException ex) {
            handleSessionException();
        } catch (AdDirNotDefinedException ex) {
            handleAdDirNotDefinedException();
        } catch (Exception ex) {
            showMessage(ex.getMessage());
        } finally {
            // Runs on every path, including failures that happen before the monitor was created.
            getEventManager().removeAdProgressMonitor(getAdId());
        }
    }
}
