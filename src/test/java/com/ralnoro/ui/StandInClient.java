/*
 * Acts as a second user of the harness's server over plain HTTP: the constructor gets a new
 * session and logs in with it, and call then sends a command to any app with that session id and
 * returns the WebResponse part of the JSON reply. track is call aimed at the "track" app.
 */
package com.ralnoro.ui;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.io.IOUtils;

/** Another user of the WeDesign stand-in, acting through its web commands. */
public class StandInClient {
    private final String url;
    public final String sessionId;

    public StandInClient(String url, String login, String password) throws Exception {
        this.url = url;
        // sessionId is still null during this first call, so new_session goes without a
        // session_id; the id it returns is used by user_login and every later call.
        this.sessionId = call("all", "new_session").getString("sessionId");
        call("all", "user_login", "login", login, "password", password);
    }

    public JSONObject call(String app, String command, String... params) throws Exception {
        StringBuilder query = new StringBuilder(url + "/cgi-bin/scs/" + app + "/spice.pl?command=" + command);
        if (sessionId != null) {
            query.append("&session_id=").append(sessionId);
        }
        // params is read as name and value pairs; only the values are URL-encoded, and an odd
        // count throws on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        try (InputStream in = new URL(query.toString()).openStream()) {
            JSONObject reply = (JSONObject) JSONSerializer.toJSON(IOUtils.toString(in, StandardCharsets.UTF_8));
            return reply.getJSONObject("WebResponse");
        }
    }

    public JSONObject track(String command, String... params) throws Exception {
        return call("track", command, params);
    }
}
