/*
 * Deletes each subdirectory of the configured ad location whose name matches no checked-out ad's
 * order id. Folders named "scripts" are kept. Each deletion goes through AdDir with ad id -1 and
 * the folder name as order id. A failure is logged and the loop moves to the next folder. If the
 * location isn't a directory, nothing is deleted.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.Ad;
import com.ralnoro.net.AdDir;
import com.ralnoro.ui.AdLauncherEventManager;

import java.io.File;
import java.util.HashMap;

public class CleanupAdFoldersRequest extends BaseRequest implements Runnable  {

	public CleanupAdFoldersRequest(AdLauncherEventManager eventManager) {
		super(eventManager);
	}

	@Override
	public void run() {
		File adsDir = new File(getEventManager().getPrefs().getAdLocation());
		HashMap<String, Ad> adMap = new HashMap<String, Ad>();

		// Create map of all checked out ads for fast lookup
		for (Ad ad : getEventManager().getAdList()) {
			if (ad.isCheckedOut()) {
				// Keyed by order id, the same string the folder names are compared with.
				adMap.put(ad.getOrderId(), ad);
			}
		}

		// Loop through all the ad folders and clean up any unused ones.
		if (adsDir.isDirectory()) {
			for (File tmpDir : adsDir.listFiles()) {
				if (tmpDir.isDirectory()) {
					if (!tmpDir.getName().equals("scripts") && !adMap.containsKey(tmpDir.getName())) {
						try {
							// Only the folder name is known here, so -1 is passed as the ad id.
							AdDir adDir = new AdDir(-1, tmpDir.getName(), getEventManager());
							adDir.deleteAdDir();
							logToEventManager("Deleted " + tmpDir.getAbsolutePath());
						} catch (Exception ex) {
							logToEventManager("Failed to delete ad directory " + tmpDir.getAbsolutePath() + "\n" + ex.getMessage());
						}
					}
				}
			}
		}
	}
}
