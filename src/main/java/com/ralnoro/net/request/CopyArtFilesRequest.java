/*
 * Downloads each chosen art search result into the ad's folder. It runs one FileSaveRequest per
 * result directly on this thread and updates the progress monitor with "file i of n". Each saved
 * file then gets the server's modification date as its last-modified time. The monitor is created
 * before the loop and removed in finally. An exception from the loop stops the remaining files and
 * is shown as an error dialog or passed to a handler.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.Ad;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.CommunicationException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.ui.ArtSearchResult;
import com.ralnoro.util.URLBuilder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CopyArtFilesRequest extends AdRequest implements Runnable {
	/**
	 * List order sets both download order and the numbering in progress messages.
	 */
	private final ArrayList<ArtSearchResult> artSearchResultList;

        public CopyArtFilesRequest(Ad ad,
                ArrayList<ArtSearchResult> artSearchResultList,
                AdLauncherEventManager eventManager) {
            super(ad, eventManager);
		this.artSearchResultList = artSearchResultList;
	}

	private void saveFiles() throws SessionException, AdDirNotDefinedException, UnsupportedEncodingException, CommunicationException {
		// Counts from 1 for display: the third of five results shows "file 3 of 5".
		int i = 1;
		for (ArtSearchResult result : artSearchResultList) {
			File dest = new File(getAdDir(), result.getFilename());

			URLBuilder urlBuilder = new URLBuilder(getEventManager().getSessionManager(), "getartbyuid");
			urlBuilder.addParam("uid", result.getUniqueId());
			String msg = String.format("Copying %s (file %d of %d)", result.getFilename(), i, artSearchResultList.size());
                        getEventManager().updateAdProgressMonitor(getAdId(), msg);
			FileSaveRequest saveReq = new FileSaveRequest(dest, urlBuilder.getWebAIURL(true), getEventManager());
			// run is called directly instead of being queued, so each file is saved before the
			// next starts.
			saveReq.run();
			
			// Set file last modified date
			if(dest.exists()) {
				// getTime gives milliseconds since the epoch, the unit setLastModified expects.
				dest.setLastModified(result.getServerModifiedDate().getTime());
			}
			
			i++;
		}
	}

	@Override
	public void run() {
		try {
                    getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
                    saveFiles();
		} catch (SessionException ex) {
			handleSessionException();
		} catch (AdDirNotDefinedException ex) {
			handleAdDirNotDefinedException();
		} catch (UnsupportedEncodingException ex) {
			getEventManager().errorLog("Unsupported Encoding.", ex);
			getEventManager().showErrorDialog("Unsupported Encoding", ex.getMessage());
		} catch (CommunicationException ex) {
			getEventManager().errorLog("Communication exception", ex);
			getEventManager().showErrorDialog("Communication Error", ex.getMessage());
		} finally {
                    getEventManager().removeAdProgressMonitor(getAdId());
		}
	}
}
