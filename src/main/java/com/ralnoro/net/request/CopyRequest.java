package com.ralnoro.net.request;

import com.ralnoro.net.AdDir;
import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

import net.sf.json.JSONObject;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Asks the server to prepare the ad's directory for copying. It then clones that directory locally
 * from the returned server path.
 */
public class CopyRequest extends AdRequest implements Runnable {

	public CopyRequest(int adId, AdLauncherEventManager eventManager) {
		super(adId, eventManager);
	}

	public CopyRequest(String orderId, AdLauncherEventManager eventManager) {
		super(orderId, eventManager);
	}

	/**
	 * Returns the server path of the prepared directory. Throws with the server's translated
	 * message when the reply reports failure.
	 */
	private String prepareAdDir() throws LoginRequiredException, SessionException, Exception {
		/* Construct request */
		JSONReplyManager replyManager = new JSONReplyManager();
		URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "prepare_ad_dir");
		urlBuilder.addParam("adId", getAdId());

		/* Send request and process reply */
		JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

		/* Process response message and return adDirServerPath */
		if (replyManager.getResponse() == false) {
			throw new Exception("Could not prepare ad " + getOrderId() + " for copying.\n" + replyManager.getTranslatedMessage());
		}

		return jsonObj.getString("adDirServerPath");
	}

	@Override
	public void run() {
		try {
			getAdIds();

			/* Prepare ad directory on remote server and retrieve path */
			AdDir adDir = new AdDir(getAdId(), getOrderId(), getEventManager());
			getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
                        
			getEventManager().updateAdProgressMonitor(getAdId(), "Preparing the ad directory on the remote server");
			// The server path must be set before cloneAd below.
			adDir.setAdDirServerPath(prepareAdDir());

			/* Clone ad directory from remote server to local HD */
			adDir.cloneAd(true);

		} catch (LoginRequiredException ex) {
			/* Could not complete the request because the user must first log into the web app */
			handleLoginRequiredException();
		} catch (SessionException ex) {
			/* Could not complete the request because the user's session has no information or is invalid */
			handleSessionException();
		} catch (AdDirNotDefinedException ex) {
			/* Could not complete the request because the user's preferences are not configured for AdLauncher yet */
			handleAdDirNotDefinedException();
		} catch (GitAPIException ex) {
			// Git failures are only logged, while other errors are shown to the user.
			logToEventManager("Copying " + getOrderId() + " failed.  " + ex.getMessage());
		} catch (Exception ex) {
			showMessage(ex.getMessage());
		} finally {
			// Also runs when getAdIds threw before the monitor was created.
			getEventManager().removeAdProgressMonitor(getAdId());
		}
	}
}
