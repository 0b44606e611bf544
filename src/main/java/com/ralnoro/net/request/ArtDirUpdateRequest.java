/*
 * Fetches the art directory list through the getartdirectories action and passes it to
 * onArtDirUpdateSuccess as an array with one entry per line of DirectoryBlob. run sends session
 * and login failures to the shared re-login path and shows any other error in a dialog titled
 * Directory Update Error.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

import net.sf.json.JSONObject;

public class ArtDirUpdateRequest extends BaseRequest implements Runnable {

    public ArtDirUpdateRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }

    @SuppressWarnings("PMD.CollapsibleIfStatements")
    private void updateDirs() throws SessionException, LoginRequiredException, Exception {
        URLBuilder urlBuilder = new URLBuilder(this.getSessionInfo(), "getartdirectories");

        JSONReplyManager replyManager = new JSONReplyManager();
        JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

        String dirBlob = jsonObj.getString("DirectoryBlob");
        // String.split drops trailing empty strings, so a blob ending in a newline adds no empty
        // last entry; an empty blob still gives a one-element array holding "".
        String dirs[] = dirBlob.split("\n");
        this.getEventManager().onArtDirUpdateSuccess(dirs);
    }

    @Override
    public void run() {
        try {
            updateDirs();
        } catch (SessionException ex) {
            this.handleSessionException();
        } catch (LoginRequiredException ex) {
            this.handleLoginRequiredException();
        } catch (Exception ex) {
            this.getEventManager().showErrorDialog("Directory Update Error", ex.getMessage());
        }
    }
}
