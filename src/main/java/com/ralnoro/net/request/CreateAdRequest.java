/*
 * Opens the web app's createad page in the browser, using a URL built from the session; any
 * failure is shown as a message.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

public class CreateAdRequest extends BaseRequest implements Runnable {

	public CreateAdRequest(AdLauncherEventManager eventManager) {
		super(eventManager);
	}

	@Override
	public void run() {
		try {
			URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "createad");
			SCSUtil.browse(urlBuilder.getWebAIURL(true));
		} catch (Exception e) {
			showMessage(e.getMessage());
		}
	}
}
