/*
 * Base for requests about one ad, identified by a numeric adId (-1 when unknown) and an orderId
 * (empty when unknown). getAdIds asks the server's getadid action for whichever identifier is
 * missing. getAdDir resolves the ad's local folder as the preferred ad location joined with
 * orderId. unlockAd sends the checkin action and turns a failed reply into an UnlockAdException
 * with a message for the user. equals and hashCode use only adId, so any two AdRequest subclasses
 * for the same ad compare equal.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.Ad;
import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.CommunicationException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.net.exception.UnlockAdException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

import net.sf.json.JSONObject;

public class AdRequest extends BaseRequest {

    /**
     * -1 is the sentinel for an unknown ad id, which getAdIds and equals both rely on.
     */
    private int adId = -1;
    /**
     * An empty string is the sentinel for an unknown order id; getAdIds tests it with equals("").
     */
    private String orderId = "";

    public AdRequest(int adId, String orderId, AdLauncherEventManager eventManager) {
        super(eventManager);
        this.adId = adId;
        // Trimming makes a whitespace-only order id count as unknown; a null orderId throws
        // NullPointerException here. setOrderId and the Ad constructor store the value untrimmed.
        this.orderId = orderId.trim();
    }

    public AdRequest(String orderId, AdLauncherEventManager eventManager) {
        super(eventManager);
        this.orderId = orderId.trim();
    }

    public AdRequest(int adId, AdLauncherEventManager eventManager) {
        super(eventManager);
        this.adId = adId;
    }

    public AdRequest(Ad ad, AdLauncherEventManager eventManager) {
        super(eventManager);
        this.adId = ad.getAdId();
        this.orderId = ad.getOrderId();
    }

    public AdRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }

    /**
     * @return the adid
     */
    public int getAdId() {
        return adId;
    }

    /**
     * @param adId the adid to set
     */
    public void setAdId(int adId) {
        this.adId = adId;
    }

    /**
     * @return the orderid
     */
    public String getOrderId() {
        return orderId;
    }

    /**
     * @param orderId the orderid to set
     */
    public final void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Fills in the missing identifier from the server. On success both fields are overwritten from
     * the reply's adId and orderId. A failed reply throws a plain Exception naming the current
     * orderId.
     */
    public void getAdIds() throws LoginRequiredException, SessionException, Exception {
        URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "getadid");

        // If only orderId is known (adId -1, orderId "A7"), the lookup sends orderId=A7, and the
        // reverse sends adId. If neither is known, no branch matches and the request goes out with
        // no id parameter.
        if (adId == -1 && !orderId.equals("")) {
            urlBuilder.addParam("orderId", orderId);
        } else if (orderId.equals("") && adId != -1) {
            urlBuilder.addParam("adId", adId);
        } else if (!orderId.equals("") && adId != -1){
            // Both identifiers are already known, so no server call is made.
            return;
        }

        JSONReplyManager replyManager = new JSONReplyManager();
        JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
        if (replyManager.getResponse()) {
            adId = jsonObj.getInt("adId");
            orderId = jsonObj.getString("orderId");
        } else {
            throw new Exception("Failed to lookup order id " + orderId);
        }
    }

    /**
     * For location "/ads" and orderId "123", this yields /ads/123. The directory is neither
     * checked nor created here.
     */
    public File getAdDir() throws AdDirNotDefinedException {
        String adLocation = getPrefs().getAdLocation();
        // An empty ad-location preference throws; handleAdDirNotDefinedException is the recovery
        // path that lets the user set one.
        if (adLocation.isEmpty()) {
            throw new AdDirNotDefinedException();
        }
        return new File(adLocation, orderId);
    }

    /**
     * Returns normally only when the checkin reply reports success. Every failed reply ends in
     * UnlockAdException with a message chosen from the reply's message code.
     */
    public void unlockAd() throws LoginRequiredException, SessionException, UnsupportedEncodingException, CommunicationException, IOException, MalformedURLException, URISyntaxException, UnlockAdException {
        URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "checkin");
        urlBuilder.addParam("adid", getAdId());

        JSONReplyManager replyManager = new JSONReplyManager();

        JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

        if (!replyManager.getResponse()) {
            String message;
            // For ERROR_PROOFNOUNLOCK, the message depends on whether the reply carries a
            // checkoutInfo object. With the object the user is told to check the ad out first;
            // without it they are told to contact an administrator.
            if (replyManager.getMessage().equals("ERROR_PROOFNOUNLOCK")) {
                JSONObject checkOutInfo = jsonObj.optJSONObject("checkoutInfo");
                if (checkOutInfo != null) {
                    message="You do not currently have this ad checked out.\nPlease check it out before trying to check it in.";
                } else {
                    message="An error occurred while checking in the ad.\nPlease contact a system administrator.";
                }
            } else {
                // Any other failure code is shown as a generic prefix followed by the reply's
                // translated message.
                message="Could not check in ad.\n" + replyManager.getTranslatedMessage();
            }
            throw new UnlockAdException(message);
        }
    }

    public AdManagerPreferences getPrefs() {
        return getEventManager().getPrefs();
    }

    /**
     * Opens the preferences editor, then reads the ad location again. This same request is
     * re-queued only if the location is non-empty and names an existing directory; otherwise it
     * returns without retrying or reporting.
     */
    public void handleAdDirNotDefinedException() {
        getEventManager().editPreferences();

        if (getPrefs().getAdLocation().isEmpty()) {
            /* Still no ad directory chosen */
            return;
        } else {
            File adLocationFile = new File(getPrefs().getAdLocation());
            if (!adLocationFile.exists() || !adLocationFile.isDirectory()) {
                return;
            }
            /* Retry now that a valid ad directory is set */
            addToQueue(this);
        }
    }

    /**
     * Equality ignores orderId and the concrete class, so two requests that both have the unknown
     * adId -1 are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdRequest)) {
            return false;
        }

        AdRequest other = (AdRequest) o;
        return adId == other.adId;
    }

    @Override
    public int hashCode() {
        return adId;
    }

    @Override
    public String toString() {
        return super.toString() + ", Ad: " + adId;
    }
}
