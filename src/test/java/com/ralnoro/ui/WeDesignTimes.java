package com.ralnoro.ui;

import com.ralnoro.util.SCSUtil;

import java.text.ParseException;

/** Times as the stand-in's data file writes them. */
public class WeDesignTimes {
    public static long of(String yyyyMMddHHmmss) {
        try {
            return SCSUtil.getDateFromStr(yyyyMMddHHmmss).getTime();
        } catch (ParseException ex) {
            // Rethrown unchecked so callers need no throws clause; a malformed time still fails
            // the test at once.
            throw new IllegalArgumentException(ex);
        }
    }
}
