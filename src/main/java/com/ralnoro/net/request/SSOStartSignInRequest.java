package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.CommunicationException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import net.sf.json.JSONObject;

/**
 * Starts the Single Sign On sign in process.
 * @ui.server_cmd sso_start_sign_in
 */
public class SSOStartSignInRequest extends BaseRequest implements Runnable {

    public SSOStartSignInRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }
            
    /**
     * Initiates the SSO Sign in process by contacting the server and retrieving 
     * the URL to send the user to to sign in to their SSO provider.
     * @return
     */
    private JSONObject ssoStartSignIn() throws LoginRequiredException, 
            SessionException, IOException, URISyntaxException, 
            UnsupportedEncodingException, CommunicationException {

        URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "sso_start_sign_in");
        // RelayState is the home URL with this client's session id attached, passed to the server
        // for the sign-in round trip.
        URLBuilder relayStateURL = new URLBuilder(getSessionInfo(), "home");
        relayStateURL.addParam("adlauncher_session_id", getSessionInfo().getSessionId());
        urlBuilder.addParam("RelayState", 
                relayStateURL.getWebMainURL(false));

        JSONReplyManager replyManager = new JSONReplyManager();
        return replyManager.readJSONReply(urlBuilder.getWebMainURL(true));
    }
    
    /**
     * Overrides Runnable.run method to execute sso_start_sign_in functionality.  
     * Not meant to be called directly.
     */
    @Override
    public void run() {
        try {
            JSONObject response = ssoStartSignIn();
            // Opens the "redirect" URL from the reply in a browser; a reply without that key
            // throws and is only logged below.
            SCSUtil.browse(response.getString("redirect"));
        }
        catch (LoginRequiredException ex) {
            handleLoginRequiredException();
        }
        catch (SessionException ex) {
            handleSessionException();
        }
        catch (Exception ex) {
            // Failures other than login and session errors are logged, with no dialog shown.
            logToEventManager("Could not start SSO Sign In process:  " + ex.getMessage());
        }      
    }  
}
