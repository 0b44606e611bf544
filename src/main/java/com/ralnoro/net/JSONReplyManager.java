/*
 * Reads a server reply and parses it as JSON. For the default json type it unpacks the WebResponse
 * envelope into a success flag and messages, which callers read through the getters after a read,
 * and it turns login and session error messages into exceptions. Reading from a URL first checks
 * for a redirect; if there is one, it stores the redirect's base address as the web server URL in
 * the preferences and retries against the new location.
 */
package com.ralnoro.net;

import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.io.IOUtils;

public class JSONReplyManager {
    
    String jsonResponse;
    private JSONObject jsonObj ;
    private boolean response;
    private String message = "";
    private String translatedMessage;
    /**
     * json expects a WebResponse envelope and table a Table object; any other value makes
     * readJSONReply return null.
     */
    private final String responseType;
        
    public JSONReplyManager(){
        response = false;
        jsonObj = null;
        jsonResponse = "";
        responseType = "json";
    }
    
    public JSONReplyManager(String responseType){
        response = false;
        jsonObj = null;
        jsonResponse = "";
        this.responseType = responseType;
    }
    
    public JSONObject readJSONReply(InputStream inputStream) throws IOException, LoginRequiredException, SessionException{
        StringWriter writer = new StringWriter();
        IOUtils.copy(inputStream, writer, "UTF-8");
        
        jsonResponse = writer.toString();
        // The top-level value must be an object; a JSON array fails this cast.
        jsonObj = (JSONObject)JSONSerializer.toJSON(jsonResponse);
        JSONObject webResponse = null;
        
        if(responseType.equals("json")){
            webResponse = jsonObj.getJSONObject("WebResponse");
            response = webResponse.getBoolean("Response");        
            message = webResponse.getString("Message");        
            translatedMessage = webResponse.getString("TranslatedMessage");

            // The response fields are already updated when these exceptions are thrown, so
            // getMessage still reports the error code.
            if (message.equals("ERROR_REQUIRELOGIN")) {
                throw new LoginRequiredException("Login required.");
            } else if (message.equals("ERROR_SESSIONTIMEOUT") || 
                    message.equals("ERROR_INVALIDSESSION") ) { 
                throw new SessionException("Session timed out.");
            } 
        } else if (responseType.equals("table")){
            webResponse = jsonObj.getJSONObject("Table");
        }        
        return webResponse;
    }
    
    public JSONObject readJSONReply(String jsonURL) throws LoginRequiredException, SessionException, MalformedURLException, IOException, URISyntaxException{
        
        // Follow redirects manually and remember the redirected server URL in the preferences
        URL url = new URL(jsonURL);
        URLConnection connection = url.openConnection();
        HttpURLConnection httpURL = (HttpURLConnection) connection;
        connection.connect();
        int stat = httpURL.getResponseCode();
        // Matches 300, 301, 302, 303, 305 and 307. HttpURLConnection follows redirects on its own
        // only within one protocol, so a redirect such as http to https arrives here.
        if ((stat >= 300) && (stat <= 307) && (stat != 306) && (stat != HttpURLConnection.HTTP_NOT_MODIFIED)) {
            URL base = httpURL.getURL();
            String loc = httpURL.getHeaderField("Location");
            if (loc != null){
                URL target = new URL(base, loc);
                String updatedURL = target.getProtocol() + "://" + target.getHost();
                if(target.getPort()!= -1){
                    updatedURL = updatedURL + (":" + target.getPort());
                }
                AdManagerPreferences prefs = new AdManagerPreferences();
                prefs.setWebServerURL(updatedURL); 
                httpURL.disconnect();
                return readJSONReply(target.toURI().toString());
            }
        }
        
        return readJSONReply(connection.getInputStream());
    }
    
    public boolean getResponse(){
        return response;
    }
    
    public String getMessage(){
        return message;
    }
    
    public String getTranslatedMessage(){
        return translatedMessage;
    }
    
    /**
     * Requires an earlier readJSONReply; it reads from the parsed object rather than from the
     * fields cached at read time.
     */
    public JSONObject getWebResponse(){
        return jsonObj.getJSONObject("WebResponse");
    }
}
