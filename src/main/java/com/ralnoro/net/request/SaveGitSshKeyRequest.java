/*
 * Reads the public key file at SCSUtil.PUBLIC_KEY_PATH as text and posts it, with the session id
 * as a cookie, to the server under the save_git_ssh_key command. The request runs as a Runnable
 * and returns nothing, so every outcome is reported through the event manager, a message dialog or
 * the base session and login handlers.
 */
package com.ralnoro.net.request;

import com.myjavatools.web.ClientHttpRequest;
import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Public key is read from SCSUtil.PUBLIC_KEY_PATH and sent to the server 
 * with the save_git_ssh_key command.
 * @ui.server_cmd save_git_ssh_key
 */
public class SaveGitSshKeyRequest extends BaseRequest implements Runnable {

    public SaveGitSshKeyRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }
    
    /**
     * Overrides Runnable.run() method to execute functionality.  Not meant to be called directly.
     */
    @Override
    public void run() {
        try {
            logToEventManager("saving SSH key");
            JSONReplyManager replyManager = new JSONReplyManager();
            File publicKey = new File(SCSUtil.PUBLIC_KEY_PATH);
            // No charset is passed, so the key is decoded with the platform default; a missing or
            // unreadable file throws and is shown by the generic catch.
            String keyContents = FileUtils.readFileToString(publicKey);
            URLBuilder urlBuilder = new URLBuilder(getSessionInfo());
            // The command travels as a posted parameter, so the URL is built without one.
            ClientHttpRequest req = new ClientHttpRequest(urlBuilder.getWebAIURL(false));
            req.setCookie("session_id", getSessionInfo().getSessionId());
            // The cookie must be set before postCookies writes it, and cookies must go out before
            // the form parameters.
            req.postCookies();
            req.setParameter("command", "save_git_ssh_key");
            req.setParameter("keycontents", keyContents);
            replyManager.readJSONReply(req.post());
            // A refused save is shown to the user, not thrown.
            if (!replyManager.getResponse()) {
                this.showMessage("Failed to save git SSH key.\n" 
                        + replyManager.getTranslatedMessage());
            }
            else {
                logToEventManager("done saving SSH key");
            }
        }
        catch (SessionException ex) {
            this.handleSessionException();
            return;
        }
        catch (LoginRequiredException ex) {
            this.handleLoginRequiredException();
            return;
        }
        catch (Exception ex) {
            this.showMessage(ex.getMessage());
            return;
        }  
    }
}
