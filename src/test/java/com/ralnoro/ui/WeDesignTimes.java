package com.ralnoro.ui;

import com.ralnoro.util.SCSUtil;

/** Times as the stand-in's data file writes them. */
public class WeDesignTimes {
    public static long of(String yyyyMMddHHmmss) throws Exception {
        return SCSUtil.getDateFromStr(yyyyMMddHHmmss).getTime();
    }
}
