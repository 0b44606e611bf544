package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.LaunchApplication;
import com.ralnoro.net.exception.CommunicationException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.xml.sax.SAXException;

/**
 * Get information needed to run Track.  Information on external apps and Track 
 * parameters are fetched.
 * @ui.server_cmd get_track_app_info
 */
public class TrackAppInfoRequest extends BaseRequest implements Runnable {

    public TrackAppInfoRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }
    
    /**
    * Returns a list of LaunchApplications from the input JSONArray.
    * @param applicationArray
    * @return 
    */
    private ArrayList<LaunchApplication> getApplications(JSONArray applicationArray) {

        // A null array gives null, not an empty list, so setAppList can receive null when the
        // reply has no applicationList.
        if (applicationArray == null)
            return null;

        ArrayList<LaunchApplication> appList = new ArrayList<>();

        // Makes one LaunchApplication per element, in reply order; a non-object element makes
        // getJSONObject throw.
        for (int i = 0; i < applicationArray.size(); i++) {
            appList.add(new LaunchApplication(applicationArray.getJSONObject(i)));
        }
        return appList;
    }
    
    /**
     * Sends get_track_app_info web server command and returns the JSON reply.
     * @return
     * @throws LoginRequiredException
     * @throws SessionException
     * @throws IOException
     * @throws SAXException
     * @throws URISyntaxException
     * @throws UnsupportedEncodingException
     * @throws CommunicationException 
     */
    private JSONObject getTrackAppInfo() throws LoginRequiredException, 
            SessionException, IOException, SAXException, URISyntaxException, 
            UnsupportedEncodingException, CommunicationException {
                
        URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), 
                "get_track_app_info");
        JSONReplyManager replyManager = new JSONReplyManager();
       return replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
    }
    
    /**
     * Overrides Runnable.run method to execute functionality.  Not meant to be 
     * called directly.
     */
    @Override
    public void run() {
        try {
            JSONObject response = getTrackAppInfo();

            // application list
            ArrayList<LaunchApplication> apps = getApplications(
                    response.optJSONArray("applicationList"));
            getEventManager().setAppList(apps);

            // getBoolean and getJSONObject throw on a missing key. The setters run in order, so a
            // failure partway leaves the earlier values applied.
            getEventManager().setPreflightsConfigured(
                    response.getBoolean("preflightsConfigured")); 
            getEventManager().setTrackParams(
                    response.getJSONObject("adInquiryParams"));   
            getEventManager().setRouteLocations(
                    response.getJSONObject("routeLocations"));             
        }
        catch (LoginRequiredException ex) {
            handleLoginRequiredException();
        }
        catch (SessionException ex) {
            handleSessionException();
        }
        catch (Exception ex) {
            // Any other failure is only logged, leaving the values already set in place.
            logToEventManager("Error getting Track app info:  " + ex.getMessage());
        }
    }
}
