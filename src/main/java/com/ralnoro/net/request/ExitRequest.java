/*
 * Request carrying only an int status, fixed at construction and read back through getStatus.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;

public class ExitRequest extends BaseRequest {
	private final int status;
        
	public ExitRequest(AdLauncherEventManager eventManager, int status) {
            super(eventManager);
            this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
