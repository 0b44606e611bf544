package com.ralnoro.util;

import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.SessionManager;
import com.ralnoro.net.exception.CommunicationException;
import com.ralnoro.net.exception.SessionException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class URLBuilder {

    private final AdManagerPreferences prefs;
    private final SessionManager sessionManager;
    private final HashMap<String, String> params;
    
    public URLBuilder(SessionManager sessionManager) {
        params = new HashMap<>();
        prefs = new AdManagerPreferences();
        this.sessionManager = sessionManager;
    }

    public URLBuilder(SessionManager sessionManager, String command) {
        params = new HashMap<>();
        prefs = new AdManagerPreferences();
        this.sessionManager = sessionManager;
        addParam("command", command);
    }
    
    /**
     * Final because the constructor calls it; a later call with the same name overwrites the
     * value.
     */
    public final void addParam(String name, String value) {
        params.put(name, value);
    }
    
    public void addParam(String name, boolean value) {
        params.put(name, (value ? "true" : "false"));
    }
    
    public void addParam(String name, int value) {
        params.put(name, String.valueOf(value));
    }
    
    public String getQueryString() throws UnsupportedEncodingException {
        boolean firstEntry = true;
        String queryString = "";
        // HashMap order is unspecified, so parameter order in the string can vary; only values are
        // URL-encoded, not keys.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!firstEntry) {
                queryString += "&";
            }
            queryString += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
            firstEntry = false;
        }
        return queryString;
    }
    
    /* Returns the URL to access the web version of Spice
     * The session id can be added as a query string parameter.
     *
     * @param application - Which Spice application URL to return (track/all).
     * @param addSessionId - Includes the current session id as a query string parameter
     * @return The URL of the web version of Spice.
     * @throws SessionException if a session id could not be found.
     * @throws UnsupportedEncodingException if the utf-8 encoding is not supported. 
     * This should never happen. 
     */
    public String getWebURL(String application, boolean addSessionId) throws SessionException, UnsupportedEncodingException, CommunicationException
    {
        // For "all" and command "x" this gives server + "/cgi-bin/scs/all/spice.pl?command=x".
        String url = prefs.getWebServerURL() + "/cgi-bin/scs/" + application + "/spice.pl?";
        
        if (addSessionId) {
            if (!sessionManager.isSessionEstablished()) {
                throw new SessionException("URLBuilder.getWebURL called but session not established.");
            }
            
            // Stored in params, so session_id also appears in later query strings from this
            // builder.
            params.put("session_id", sessionManager.getSessionId());
        }
        
        url += getQueryString();
        
        return url;
    }
    
    public String getWebMainURL(boolean addSessionId) throws SessionException, UnsupportedEncodingException, CommunicationException {
        return getWebURL("all", addSessionId);
    }
    
    public String getWebAIURL(boolean addSessionId) throws SessionException, UnsupportedEncodingException, CommunicationException {
        return getWebURL("track", addSessionId);
    }

    public String getBootstrapURL(String hashNav) throws UnsupportedEncodingException {
        // The query follows the hash fragment, so browsers keep it client-side and never send it
        // to the server.
        return prefs.getWebServerURL()+ "/scs_bs/#" + hashNav + "?" + getQueryString();
    }

}
