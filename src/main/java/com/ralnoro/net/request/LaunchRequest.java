/*
 * Request that, when run, only puts itself on the event manager's application launcher queue
 * instead of launching anything. The getters expose the ad and application to whatever takes the
 * request from that queue.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.Ad;
import com.ralnoro.net.LaunchApplication;
import com.ralnoro.ui.AdLauncherEventManager;

/**
 * Launches an ad with an application: hands itself to the ApplicationLauncher.
 */
public class LaunchRequest extends AdRequest implements Runnable {

    private final Ad ad;
    private final LaunchApplication application;

    public LaunchRequest(Ad ad, LaunchApplication application, AdLauncherEventManager eventManager) {
        super(ad, eventManager);
        this.ad = ad;
        this.application = application;
    }

    public Ad getAd() {
        return ad;
    }

    public LaunchApplication getApplication() {
        return application;
    }

    @Override
    public void run() {
        // Returns as soon as the request is queued; the launch itself happens later, off this
        // request's thread.
        getEventManager().getApplicationLauncher().addToQueue(this);
    }
}
