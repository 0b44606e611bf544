package com.ralnoro.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class URLParser {

    /**
     * Splits a URL query string into its names and values, URL-decoded as UTF-8.
     * The values of a repeated name are collected in the order they appear.
     * @param query the query string (key=value&key2=value2...)
     * @return the values of each name
     * @throws UnsupportedEncodingException 
     */
    public static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
        // A LinkedHashMap keeps the keys in first-seen order.
        final Map<String, List<String>> params = new LinkedHashMap<>();
        // Empty pairs from "&&" or a leading '&' are skipped.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            final int idx = pair.indexOf('=');
            // With no '=', or with '=' first, the whole pair is the key and the value is "". For
            // example, "=x" gives key "=x", and "a=b=c" gives key a with value "b=c".
            final String key = URLDecoder.decode(idx > 0 ? pair.substring(0, idx) : pair, "UTF-8");
            final String value = idx > 0 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "";
            if (!params.containsKey(key)) {
                params.put(key, new ArrayList<String>());
            }
            params.get(key).add(value);
        }
        return params;
    }
}
