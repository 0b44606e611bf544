/*
 * When run, builds a bootstrap URL for account_settings from the current session and hands it to
 * SCSUtil.browse. Any exception is reported to the user with its message through showMessage.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

public class AccountInfoRequest extends BaseRequest implements Runnable {
    public AccountInfoRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }
    
    @Override
    public void run() {
        URLBuilder urlBuilder = new URLBuilder(getSessionInfo());
        try {
            SCSUtil.browse(urlBuilder.getBootstrapURL("account_settings"));
        } catch (Exception e) {
            this.showMessage(e.getMessage());
        }
    }
}
