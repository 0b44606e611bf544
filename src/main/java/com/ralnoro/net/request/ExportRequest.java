/*
 * Asks the server to export the ad with the given delivery method, then reports success or the
 * error message to the event manager.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

public class ExportRequest extends AdRequest implements Runnable {
	/**
	 * Sent unchanged as the deliverymethod parameter.
	 */
	private final String deliveryMethod;
	
	public ExportRequest(String deliveryMethod, AdLauncherEventManager eventManager) {
            super(eventManager);
            this.deliveryMethod = deliveryMethod;
	}
	
	/**
	 * A false response is turned into an Exception holding the raw message, not the translated
	 * one, and run passes it to onExportError.
	 */
	public void exportAd() throws LoginRequiredException, SessionException, Exception {
	    /* Construct request */
	    URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "export_ad");
	    urlBuilder.addParam("adid", getAdId());
	    urlBuilder.addParam("deliverymethod", deliveryMethod);
	    
	    /* Send request */
	    JSONReplyManager replyManager = new JSONReplyManager();
	    replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

	    /* Throw an exception on failure */
	    if (!replyManager.getResponse()) {
	        throw new Exception(replyManager.getMessage());
	    }
	}
	
	@Override
	public void run() {
            try {
                // Called before getOrderId and getAdId are read for logging and the export call.
                getAdIds();
                
                logToEventManager("exporting ad " + getOrderId());
                exportAd();

                getEventManager().onExportSuccess();
            } catch (LoginRequiredException ex) {
                handleLoginRequiredException();
            } catch (SessionException ex) {
                handleSessionException();
            } catch (Exception ex) {
                getEventManager().onExportError(ex.getMessage());
            }
	}

}
