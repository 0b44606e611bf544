/*
 * When run, builds a bootstrap URL for view_ad_notes with this request's adid and hands it to
 * SCSUtil.browse. The builder is created inside the try, so any failure, including building the
 * URL, becomes a message dialog.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

public class AdRevisionsRequest extends AdRequest implements Runnable {
    public AdRevisionsRequest(int adId, String orderId, AdLauncherEventManager eventManager) {
        super(adId, orderId, eventManager);
    }

    @Override
    public void run() {
        try {
            URLBuilder urlBuilder=new URLBuilder(getSessionInfo());
            urlBuilder.addParam("adid", getAdId());
            SCSUtil.browse(urlBuilder.getBootstrapURL("view_ad_notes"));
        } catch (Exception e) {
            this.showMessage(e.getMessage());
        }
    }
}
