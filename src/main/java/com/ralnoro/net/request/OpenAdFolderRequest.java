/*
 * Resolves the ad's local folder and opens it with SCSUtil.browse. A folder that is not defined
 * gets the base class handler, and any other failure is shown to the user as its exception
 * message.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;

/**
 * Opens the ad folder in the desktop's file browser.
 */
public class OpenAdFolderRequest extends AdRequest implements Runnable {

    public OpenAdFolderRequest(int adId, String orderId, AdLauncherEventManager eventManager) {
        super(adId, orderId, eventManager);
    }

    @Override
    public void run() {
        try {
            SCSUtil.browse(getAdDir().toURI());
        } catch (AdDirNotDefinedException ex) {
            handleAdDirNotDefinedException();
        } catch (Exception ex) {
            showMessage(ex.getMessage());
        }
    }
}
