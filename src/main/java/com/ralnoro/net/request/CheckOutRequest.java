/*
 * Checks an ad out. It loads the folder info, records whether a local clone already existed, and
 * asks the server for the lock status. It then clones, refreshes file times, deletes generated
 * files, may replace updated artwork, and finally sends the checkout call that logs the lock. Both
 * server replies go through checkLockStatus(replyManager, jsonObj). That method maps each reply to
 * OK, FORCE or CANCEL, sometimes after a question dialog, and stores hasMarkup. If the progress
 * monitor reports a cancel and no clone existed beforehand, the finally block deletes the folder
 * the request created.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.AdDir;
import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.ErrorMessageException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

import java.text.ParseException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ProgressMonitor;

public class CheckOutRequest extends AdRequest implements Runnable {
	/**
	 * OK means the server reported no conflict. FORCE means the user agreed to go on despite
	 * another lock. CANCEL means stop without reporting an error.
	 */
	private enum LockStatus { OK, FORCE, CANCEL };
	
	/**
	 * Set only from a reply whose response flag is true, then passed to onCheckOutSuccess.
	 */
	private boolean hasMarkup = false;
	/**
	 * Captured before cloneAd runs, so a cancelled checkout deletes the folder only when this
	 * request created it.
	 */
	private boolean cloneExists = false;
	private AdDir adDir;


	public CheckOutRequest(int adId, AdLauncherEventManager eventManager) {
		super(adId, eventManager);
	}

	public CheckOutRequest(String orderId, AdLauncherEventManager eventManager) {
		super(orderId, eventManager);
	}

	public CheckOutRequest(AdLauncherEventManager eventManager) {
		super(eventManager);
	}

	/**
	 * Interprets a server reply. On a true response it reads hasMarkup and returns OK. On false:
	 * ERROR_PROOFNOLOCK leads to the proofing or checked-out-by-others dialogs;
	 * ERROR_NO_ACTION_EXPIRED offers a copy and returns CANCEL; any other message throws with its
	 * translated text.
	 */
	private LockStatus checkLockStatus(JSONReplyManager replyManager, JSONObject jsonObj) throws ParseException, Exception {
		if (replyManager.getResponse() == false) {
			if (replyManager.getMessage().equals("ERROR_PROOFNOLOCK")) {
				// The ad is being proofed...
				String proofUserName = jsonObj.optString("userName");
				String proofDateTime = SCSUtil.formatDate(jsonObj.optString("dateTime"));
				JSONObject checkOutInfo = jsonObj.optJSONObject("checkoutInfo");
				// The proofing message needs both a non-empty user name and a formatted date.
				// Otherwise the checkoutInfo list is tried, and if that is absent too, an
				// exception is thrown.
				if (proofUserName != null && !proofUserName.equals("") && !proofDateTime.equals("")) {
					String message = "Ad " + getOrderId() + " is currently being proofed by " + proofUserName + " at " + proofDateTime;

					// Only sessions that may force a checkout get a FORCE or CANCEL choice; all
					// others get the message as an exception.
					if (getSessionInfo().canForceCheckOut()) {
						message += "\nWould you like to force check out?";

						boolean result = getEventManager().questionDialog("Ad Locked...", message);
						if (result == true) {
							return LockStatus.FORCE;
						}

						return LockStatus.CANCEL;
					} else {
						message += "\nIt cannot be checked out at this time.";
						throw new Exception(message);
					}
				} else if (checkOutInfo != null) {
					// Other users
					JSONArray users = checkOutInfo.getJSONArray("users");
					String message = "Ad " + getOrderId() + " is currently checked out by the following users:\n";
					for (int i = 0; i < users.size(); i++) {
						JSONObject user = users.getJSONObject(i);
						String fullUserName = user.getString("userName");
						String userName = user.getString("userLogin");
						// An entry with an empty userName is shown by its userLogin instead, so ""
						// with a login gives the login.
						String msgUserName = fullUserName.equals("") ? userName : fullUserName;
						String dateTime = SCSUtil.formatDate(user.getString("checkoutTime"));
						message += "\n" + msgUserName + " on " + dateTime;
					}

					message += "\n\nContinue with check out?";

					boolean result = getEventManager().questionDialog("Ad Checked Out...", message);
					if (result == true) {
						return LockStatus.FORCE;
					}

					return LockStatus.CANCEL;
				} else {
					throw new Exception("Server returned ERROR_PROOFNOLOCK with no lock info.");
				}
			} else if (replyManager.getMessage().equals("ERROR_NO_ACTION_EXPIRED")) {
				String message = "Ad " + getOrderId() + " is expired.  Would you like to make a copy?";
				boolean result = getEventManager().questionDialog("Ad Expired...", message);
				if (result == true) {
					CopyRequest copyRequest = new CopyRequest(getOrderId(), getEventManager());
					// The copy runs as a separate queued request; this checkout still returns
					// CANCEL whatever the answer.
					addToQueue(copyRequest);
				}

				return LockStatus.CANCEL;
			} else {
				throw new Exception("Error:  " + replyManager.getTranslatedMessage());
			}
		} else {
			// Defaults to false when the reply has no hasMarkup key.
			hasMarkup = jsonObj.optBoolean("hasMarkup", false);
		}

		return LockStatus.OK;
	}

	/**
	 * Fetches and interprets the lock status before anything is cloned or deleted locally.
	 */
	private LockStatus checkLockStatus() throws LoginRequiredException, SessionException, Exception {
		URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "get_ad_lock_status");
		urlBuilder.addParam("adId", getAdId());

		JSONReplyManager replyManager = new JSONReplyManager();
		JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

		return checkLockStatus(replyManager, jsonObj);
	}

	/**
	 * Sends the checkout call. It adds force=true whenever the session may force, and passes the
	 * earlier FORCE answer as ignoreAdIsCheckedOut. The reply is re-read by checkLockStatus, so
	 * dialogs can appear again. The method returns false only on CANCEL.
	 */
	private boolean lockAd(boolean ignoreAdIsCheckedOut) throws LoginRequiredException, SessionException, Exception {
		URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "checkout");
		if (getSessionInfo().canForceCheckOut()) {
			urlBuilder.addParam("force", "true");
		}
		urlBuilder.addParam("adId", getAdId());
		urlBuilder.addParam("ignoreAdIsCheckedOut", ignoreAdIsCheckedOut ? "true" : "false");

		JSONReplyManager replyManager = new JSONReplyManager();
		JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

		return checkLockStatus(replyManager, jsonObj) != LockStatus.CANCEL;
	}

	/**
	 * Returns false when no monitor exists for the ad, so it must be asked before
	 * removeAdProgressMonitor runs.
	 */
	private boolean requestWasCancelled() {
		ProgressMonitor adProgressMonitor = getEventManager().getAdProgressMonitor(getAdId());
		if (adProgressMonitor == null) {
			return false;
		}
		return adProgressMonitor.isCancelled();
	}
	
	/**
	 * Asks the server to check if the artwork on the ad has been updated
	 * @throws SessionException
	 * @throws LoginRequiredException 
	 * @throws Exception
	 */
	private JSONArray checkForUpdatedArtwork() throws SessionException, LoginRequiredException, Exception {
		URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "checkforupdatedart");
	    urlBuilder.addParam("AdId", getAdId());
		    
	    JSONReplyManager replyManager = new JSONReplyManager();
	    JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
	    
	    // optJSONArray yields null when the key is missing or isn't an array, and run checks for
	    // both null and empty.
	    return jsonObj.optJSONArray("updatedArtwork");
	}
	
	/**
	 * Updates the art on the ad in the web app.
	 * @throws SessionException 
	 * @throws LoginRequiredException 
	 * @throws ErrorMessageException 
	 * @throws Exception 
	 */
	private void updateArtwork() throws SessionException, LoginRequiredException, ErrorMessageException, Exception {
		/* Construct request */
		URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "updateartwork");
		urlBuilder.addParam("AdId", getAdId());
		
		/* Send request */
		JSONReplyManager replyManager = new JSONReplyManager();
		replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

		/* Display message on failure */
		if(replyManager.getResponse() == false) {
			// Raised as ErrorMessageException so run shows a titled error dialog instead of
			// calling onCheckOutError.
			throw new ErrorMessageException("Failed to Update", replyManager.getTranslatedMessage());
		}
		
		// Commit changes
		getEventManager().updateAdProgressMonitor(getAdId(), "Committing changes");
		// Once the server reports success, local state is committed and remote changes merged;
		// only then are file times set.
		adDir.commit();
		
		// Merge any remote changes
		getEventManager().updateAdProgressMonitor(getAdId(), "Merging remote changes");
		adDir.merge();
		
		// If art updated successfully, set modified times
		adDir.setFileModifiedTimes();
	}
	
	@Override
	public void run() {
		try {
			getAdIds();

			adDir = new AdDir(getAdId(), getOrderId(), getEventManager());
			adDir.loadAdFileInfo();

			getEventManager().infoLog("Checking out order id " + getOrderId() + " (ad id: " + getAdId() + ")");

			getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
			// Checked before cloneAd so it reflects whether the folder existed before this
			// request.
			cloneExists = getAdDir().exists();

			getEventManager().updateAdProgressMonitor(getAdId(), "Checking ad lock status");
			LockStatus lockStatus = checkLockStatus();
			
			// Only a FORCE answer from the first lock check lets the later checkout call ignore
			// the existing checkout.
			boolean ignoreAdIsCheckedOut = lockStatus == LockStatus.FORCE;
			
			if (lockStatus != LockStatus.CANCEL) {
				// Clone Ad dir (repository and working directory)
				adDir.cloneAd(false);
				
				// Set file modified times
				adDir.setFileModifiedTimes();
				
				// Delete previously generated files and cached images
				adDir.deleteFilesUsed();
				adDir.deleteImageFiles();
				
				// Ask server if any artwork has been updated
				JSONArray updatedArt = checkForUpdatedArtwork();
				if (updatedArt != null && !updatedArt.isEmpty()) {
					// Each updated art entry goes on its own line. Three entries give three lines
					// between the heading and the question.
					String message = "";
					message += "\nThe following art has been updated:";
					for (int i = 0; i < updatedArt.size(); i++) {
						message += "\n" + updatedArt.get(i);
					}
					message += "\n\nWould you like to replace the art now?";
					
					boolean result = getEventManager().questionDialog("Art Updated", message);
					if (result == true) {
						updateArtwork();
					}
				}
				
				getEventManager().updateAdProgressMonitor(getAdId(), "Logging check out");
				// Locking comes last, after clone and art update. A CANCEL here deletes the ad
				// folder and reports the checkout as cancelled.
				if (lockAd(ignoreAdIsCheckedOut)) {
					getEventManager().onCheckOutSuccess(getAdId(), getOrderId(), hasMarkup);
				} else {
					adDir.deleteAdDir();
					getEventManager().onCheckOutCancel();
				}
			} else {
				getEventManager().onCheckOutCancel();
			}
		} catch (LoginRequiredException ex) {
			handleLoginRequiredException();
		} catch (SessionException ex) {
			handleSessionException();
		} catch (AdDirNotDefinedException ex) {
			handleAdDirNotDefinedException();
		} catch (GitAPIException ex) {
			// Git and general failures are reported only when the user hasn't cancelled through
			// the progress monitor.
			if (!requestWasCancelled()) {
				String msg = "Check out of " + getOrderId() + " failed.\n" + ex.getMessage();
				getEventManager().onCheckOutError(msg);
			}
		} catch (ErrorMessageException ex) {
			// Display error dialog
			getEventManager().showErrorDialog(ex.getTitle(), ex.getMessage());
		} catch (Exception ex) {
			if (!requestWasCancelled()) {
				getEventManager().onCheckOutError(ex.getMessage());
			}
		} finally {
			// The cancel check must run before the monitor is removed below, or
			// requestWasCancelled would find no monitor and return false.
			if (requestWasCancelled()) {
				if (!cloneExists) {
					getEventManager().infoLog("Check out cancelled, deleting ad folder.");
					try {
						adDir.deleteAdDir();
					} catch (AdDirNotDefinedException ex) {
						// ignore this, doesn't really matter at this point.
					}

				}
			}

			// Removed on every path, including early cancels and errors.
			getEventManager().removeAdProgressMonitor(getAdId());
		}
	}
}
