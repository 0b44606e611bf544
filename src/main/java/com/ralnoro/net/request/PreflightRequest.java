/*
 * Sends one ad to the server's preflight_ad command when run, passing the ad id, the post-import
 * action and a target location built from a route type and id. The action and target are empty
 * strings unless their setters were called before the request runs, and the empty values are still
 * sent. Success and errors go to the event manager's preflight callbacks, while login and session
 * problems go to the base class handlers.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

/**
 * Sends an ad to preflight, with the action to take after the import
 * (PROOF, ROUTE or FINAL).
 * @ui.server_cmd preflight_ad
 */
public class PreflightRequest extends AdRequest implements Runnable {

    /**
     * Both are sent on every run, even when still empty.
     */
    private String postImportAction = "";
    private String targetLoc = "";

    public PreflightRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }

    public PreflightRequest(int adId, String orderId, AdLauncherEventManager eventManager) {
        super(adId, orderId, eventManager);
    }

    public void setPostImportAction(String postImportAction) {
        this.postImportAction = postImportAction;
    }

    /**
     * The route is converted to the server's target location form now, so any exception from the
     * conversion reaches the caller here and never reaches run.
     */
    public void setRouteTarget(RouteRequest.RouteType routeType, String routeId) throws Exception {
        targetLoc = RouteRequest.getRouteTargetLoc(routeType, routeId);
    }

    @Override
    public void run() {
        try {
            // Runs before getOrderId and getAdId are read below; an exception thrown here takes
            // the same catch paths as the request itself.
            getAdIds();
            logToEventManager("Preflighting ad " + getOrderId());

            URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "preflight_ad");
            urlBuilder.addParam("adid", getAdId());
            urlBuilder.addParam("postimportaction", postImportAction);
            urlBuilder.addParam("targetloc", targetLoc);

            JSONReplyManager replyManager = new JSONReplyManager();
            replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
            if (!replyManager.getResponse()) {
                throw new Exception("Failed to preflight ad " + getOrderId() + ".\n" + replyManager.getTranslatedMessage());
            }
            getEventManager().onPreflightSuccess();
        } catch (LoginRequiredException ex) {
            // These catches come before the generic one so that login and session problems reach
            // the base class handlers instead of onPreflightError.
            handleLoginRequiredException();
        } catch (SessionException ex) {
            handleSessionException();
        } catch (Exception ex) {
            getEventManager().onPreflightError(ex.getMessage());
        }
    }
}
