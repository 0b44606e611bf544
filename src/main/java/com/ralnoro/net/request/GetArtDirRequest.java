/*
 * Asks the server's getartrootdir command for the art search root directory and passes the RootDir
 * value of the JSON reply to the event manager. Any failure goes to onArtDirReqFailure after being
 * logged, including a negative server response and a reply without RootDir.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

import net.sf.json.JSONObject;

/**
 * Gets the art search root directory.
 * @ui.server_cmd getartrootdir
 */
public class GetArtDirRequest extends BaseRequest implements Runnable {

    public GetArtDirRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }

    @Override
    public void run() {
        try {
            URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "getartrootdir");
            JSONReplyManager replyManager = new JSONReplyManager();
            JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
            // A negative response is turned into an exception here so that it takes the same
            // logging and failure path as network errors.
            if (!replyManager.getResponse()) {
                throw new Exception(replyManager.getTranslatedMessage());
            }
            getEventManager().onArtDirReqSuccess(jsonObj.getString("RootDir"));
        } catch (Exception ex) {
            logToEventManager("Failed to get the art root directory " + ex.getMessage());
            getEventManager().onArtDirReqFailure();
        }
    }
}
