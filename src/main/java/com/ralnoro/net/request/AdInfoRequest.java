/*
 * When run, builds a WebAI URL for the adinfo action from the session, adds this request's adid,
 * and hands it to SCSUtil.browse. Any failure while building or browsing becomes a message dialog.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

public class AdInfoRequest extends AdRequest implements Runnable {
    public AdInfoRequest(int adId, String orderId, AdLauncherEventManager eventManager) {
        super(adId, orderId, eventManager);
    }

    @Override
    public void run() {
        URLBuilder urlBuilder=new URLBuilder(getSessionInfo(),"adinfo");
        urlBuilder.addParam("adid", getAdId());
        try {
            SCSUtil.browse(urlBuilder.getWebAIURL(true));
        } catch (Exception e) {
            this.showMessage(e.getMessage());
        }
    }
}
