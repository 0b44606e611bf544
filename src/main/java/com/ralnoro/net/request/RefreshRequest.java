/*
 * Fetches the ad list from the server's get_ad_list command, filtered by a view option taken from
 * the preferences. It stores the parsed ads in the event manager and then signals a successful
 * refresh. Login and session problems go to the base class handlers; any other failure is only
 * logged, and setAdList is not called, so the event manager keeps the list it already had.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.Ad;
import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Fetches the list of ads to show, filtered by the View Ads preference.
 * @ui.server_cmd get_ad_list
 */
public class RefreshRequest extends BaseRequest implements Runnable {

    public RefreshRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }

    /**
     * An explicit View Ads option is used as is. When it is empty, the all-ads flag chooses
     * worked_on_today when true and checked_out when false.
     */
    private String getViewAds() {
        AdManagerPreferences prefs = getEventManager().getPrefs();
        String viewAds = prefs.getViewAdsOption();
        if (viewAds.isEmpty()) {
            viewAds = prefs.getViewAllAds() ? "worked_on_today" : "checked_out";
        }
        return viewAds;
    }

    @Override
    public void run() {
        try {
            URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "get_ad_list");
            urlBuilder.addParam("viewads", getViewAds());

            JSONReplyManager replyManager = new JSONReplyManager();
            JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
            if (!replyManager.getResponse()) {
                throw new Exception("Failed to refresh the ad list.\n" + replyManager.getTranslatedMessage());
            }

            ArrayList<Ad> ads = new ArrayList<>();
            // optJSONArray gives null when adList is missing or not an array, and that case yields
            // an empty list instead of an error.
            JSONArray adArray = jsonObj.optJSONArray("adList");
            if (adArray != null) {
                for (int i = 0; i < adArray.size(); i++) {
                    ads.add(new Ad(adArray.getJSONObject(i)));
                }
            }
            getEventManager().setAdList(ads);
            getEventManager().onRefreshSuccess();
        } catch (LoginRequiredException ex) {
            handleLoginRequiredException();
        } catch (SessionException ex) {
            handleSessionException();
        } catch (Exception ex) {
            logToEventManager(ex.getMessage());
        }
    }
}
