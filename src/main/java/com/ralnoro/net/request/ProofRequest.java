/*
 * Sends one ad to the server's proof_ad command when run, together with a session flag that says
 * whether ad size errors may be ignored. A negative reply becomes an exception whose message names
 * the order id and goes to onProofError. Login and session problems go to the base class handlers
 * instead.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

/**
 * Sends an ad to proof.
 * @ui.server_cmd proof_ad
 */
public class ProofRequest extends AdRequest implements Runnable {

    public ProofRequest(int adId, String orderId, AdLauncherEventManager eventManager) {
        super(adId, orderId, eventManager);
    }

    @Override
    public void run() {
        try {
            getAdIds();
            logToEventManager("Sending ad " + getOrderId() + " to proof");

            URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "proof_ad");
            urlBuilder.addParam("adid", getAdId());
            // The flag comes from the session on each run, so the request cannot override it.
            urlBuilder.addParam("ignoreadsizeerror", getSessionInfo().canIgnoreAdSizeErrorOnProof());

            JSONReplyManager replyManager = new JSONReplyManager();
            replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
            if (!replyManager.getResponse()) {
                throw new Exception("Failed to send ad " + getOrderId() + " to proof.\n" + replyManager.getTranslatedMessage());
            }
            getEventManager().onProofSuccess();
        } catch (LoginRequiredException ex) {
            // Kept above the Exception catch so these cases reach the base class handlers and are
            // never reported as proof errors.
            handleLoginRequiredException();
        } catch (SessionException ex) {
            handleSessionException();
        } catch (Exception ex) {
            getEventManager().onProofError(ex.getMessage());
        }
    }
}
