/*
 * Checks an ad's local folder back in. It resolves the ad's ids, loads the folder info, optionally
 * warns about a missing main image, optionally cleans the folder, and confirms with the server
 * that the current user holds the lock. It then commits, merges, pushes and unlocks, in that
 * order. Login, session and ad-folder exceptions go to the inherited handlers, and every other
 * failure goes to onCheckInError. The progress monitor is created only once the folder is found,
 * but the finally block removes it on every path. After a successful check-in, an optional
 * follow-up request is queued.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.AdDir;
import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.TrackParams;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

import java.io.IOException;

import net.sf.json.JSONObject;

import org.eclipse.jgit.api.errors.GitAPIException;

public class CheckInRequest extends AdRequest implements Runnable {
	/**
	 * Queued only after a successful check-in; while it stays null, nothing follows.
	 */
	private BaseRequest nextRequest = null;
	private AdDir adDir;

	public CheckInRequest(int adId, String orderId, AdLauncherEventManager eventManager) {
		super(adId, orderId, eventManager);
	}

	public CheckInRequest(int adId, AdLauncherEventManager eventManager) {
		super(adId, eventManager);
	}

	public CheckInRequest(String orderId, AdLauncherEventManager eventManager) {
		super(orderId, eventManager);
	}

	public CheckInRequest(AdLauncherEventManager eventManager) {
		super(eventManager);
	}

	public void setNextRequest(BaseRequest nextRequest) {
		this.nextRequest = nextRequest;
	}

	/**
	 * Asks the server for get_ad_lock_status and reads only the checkedOutByCurUser flag. A false
	 * flag becomes a plain Exception, which run reports through onCheckInError before any commit
	 * happens.
	 */
	private void checkLockStatus() throws LoginRequiredException, SessionException, Exception {
		URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "get_ad_lock_status");
		urlBuilder.addParam("adId", getAdId());

		JSONReplyManager replyManager = new JSONReplyManager();
		JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

		if (!jsonObj.getBoolean("checkedOutByCurUser")){
			throw new Exception("Ad " + getOrderId() + " is not checked out.\nPlease check it out and try again.");
		}
	}

	public void run() {
		try {
			// Called before any id is read, since AdDir and every message below use getAdId and
			// getOrderId.
			getAdIds();
			adDir = new AdDir(getAdId(), getOrderId(), getEventManager());
			adDir.loadAdFileInfo();
			logToEventManager("Checking in order id " + getOrderId() + " (ad id: " + getAdId() + ")");

			if (adDir.getAdDir().exists() && adDir.getAdDir().isDirectory()) {
				getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
				
				// The main-image prompt runs only when the event manager enables it. Declining the
				// dialog returns early, and the finally block still removes the monitor.
				if (getEventManager().checkForMainImage()) {
					getEventManager().updateAdProgressMonitor(getAdId(), "Checking for main image");
					if (adDir.mainImageRequired() && !adDir.mainImageExists()
							&& !getEventManager().questionDialog("Main Image Not Found",
									"There was no main image found for ad " + getOrderId() + "\n"
											+ "Continue with check in?")) {
						logToEventManager("Check in canceled due to no main image.");
						return;
					}
				}
				
				TrackParams trackParams = getEventManager().getTrackParams();
				
				if (trackParams.getCleanAdFolderOnCheckIn()) {
					logToEventManager("Attempting to clean ad folder...");
					try {
						// A false result means the user cancelled in the clean dialog, so check-in
						// stops. An IOException is only logged, and check-in carries on with an
						// uncleaned folder.
						if (!adDir.cleanAdFolder()) {
							logToEventManager("User canceled the check in from the clean file dialog.");
							return;
						}
					} catch (IOException ex) {
						logToEventManager("Cleaning ad folder failed " + ex.getMessage());
					}
				}
				
				getEventManager().updateAdProgressMonitor(getAdId(), "Checking lock status");
				// The lock check comes before the commit, so nothing is committed or pushed for an
				// ad this user hasn't checked out.
				checkLockStatus();
				getEventManager().updateAdProgressMonitor(getAdId(), "Committing changes");
				// Merge runs between commit and push so remote changes are joined before pushing.
				// If any of these steps throws, the later steps, including unlockAd, are skipped.
				adDir.commit();
				getEventManager().updateAdProgressMonitor(getAdId(), "Merging remote changes");
				adDir.merge();
				getEventManager().updateAdProgressMonitor(getAdId(), "Pushing changes to remote server");
				adDir.push();
				getEventManager().updateAdProgressMonitor(getAdId(), "Unlocking ad");
				unlockAd();
				
				// Deletion happens only after the push and unlock have succeeded.
				if (getEventManager().getPrefs().getDeleteAdFolderAfterCheckIn()) {
					adDir.deleteAdDir();
				}
				
				getEventManager().onCheckInSuccess();

				if (nextRequest != null) {
					getQueueManager().addToQueue(nextRequest);
				}
			} else {
				// A missing folder is reported through the generic Exception handler as a check-in
				// error.
				throw new Exception(adDir.getAdDir() + " does not exist or is not a directory.");
			}
		} catch (LoginRequiredException ex) {
			handleLoginRequiredException();
		} catch (SessionException ex) {
			handleSessionException();
		} catch (AdDirNotDefinedException ex) {
			handleAdDirNotDefinedException();
		} catch (GitAPIException ex) {
			getEventManager().onCheckInError(ex.getMessage());
		} catch (Exception ex) {
			getEventManager().onCheckInError(ex.getMessage());
		} finally {
			// This runs even when the monitor was never created, as on the missing-folder path.
			getEventManager().removeAdProgressMonitor(getAdId());
		}
	}

}
