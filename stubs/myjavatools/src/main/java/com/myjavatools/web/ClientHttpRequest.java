/*
 * Stand-in for com.myjavatools.web.ClientHttpRequest, which no package registry
 * reachable here serves. A small working replacement with only the members that
 * AdLauncher calls: it POSTs its parameters as form data, with its cookies.
 */
package com.myjavatools.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class ClientHttpRequest {

    private final HttpURLConnection connection;
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private final StringBuilder form = new StringBuilder();

    public ClientHttpRequest(String url) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
    }

    public void setCookie(String name, String value) {
        cookies.put(name, value);
    }

    /** Puts the cookies set so far into the request's Cookie header. */
    public void postCookies() {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        if (header.length() > 0) {
            connection.setRequestProperty("Cookie", header.toString());
        }
    }

    public void setParameter(String name, String value) {
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                .append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /** Sends the request and returns the reply's body. */
    public InputStream post() throws IOException {
        // Unlike myjavatools' ClientHttpRequest, which posts multipart/form-data with a boundary,
        // this stub sends URL-encoded form data.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection.getInputStream();
    }
}
