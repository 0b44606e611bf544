/*
 * Immutable view of one ad record, built from a server JSON object, with getters, formatted dates,
 * and a physical size derived from the launch dimensions. The constructor reads each field exactly
 * once. Required keys use json-lib's get methods, which throw when a key is missing; a few keys
 * are optional and fall back to defaults. hasMainComp uses the source file list to look up the
 * ad's main file in its directory on disk.
 */
package com.ralnoro.net;

import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.util.SCSUtil;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/*

Server JSON:

<ad>
    <adId>int</adId>
    <orderId>string</orderId>
    <advertiser>string</advertiser>
    <size>string</size>
    <launchWidth>int</launchWidth>
    <launchHeight>int</launchHeight>
    <idPointSize>int</idPointSize>
    <idFont>string</idFont>
    <idStyle>string</idStyle>
    <numPages>int</numPages>
    <numRevisions>int</numRevisions>
    <hasInternalMarkup>bool</hasInternalMarkup>
    <appCreator>string</appCreator>
    <deadline>string</deadline>
    <status>string</status>           // e.g. "Checked Out"
    <dateTime>string</dateTime>
    <sourceFileList>[<SourceFile>]</sourceFileList>
    <advertiserId>string</advertiserId>

    <SourceFile>
        <fileName>string</fileName>
        <appId>string</appId>
    </SourceFile>
</ad>

*/
public class Ad {

    private final int adId;
    private final String orderId;
    private final String advertiser;
    private final String size;
    private final int launchWidth;
    private final int launchHeight;
    private final int idPointSize;
    private final String idFont;
    private final String idStyle;
    private final int numPages;
    private final int numRevisions;
    private final boolean hasInternalMarkup;
    private final String appCreator;
    private final String deadline;
    private final String status;
    private final String dateTime;
    /**
     * Never null: an absent array yields an empty list.
     */
    private final ArrayList<SourceFile> sourceFileList;
    private final String advertiserId;

    public static class SourceFile {

        public String fileName;
        public String appId;

    }

    /**
     * Optional keys: a missing idPointSize becomes 0, a missing idFont, idStyle or deadline
     * becomes an empty string, and a missing sourceFileList becomes an empty list.
     */
    public Ad(JSONObject adObj) {

        adId = adObj.getInt("adId");
        orderId = adObj.getString("orderId");
        advertiser = adObj.getString("advertiser");
        size = adObj.getString("size");
        launchWidth = adObj.getInt("launchWidth");
        launchHeight = adObj.getInt("launchHeight");
        idPointSize = adObj.optInt("idPointSize", 0);
        idFont = adObj.optString("idFont", "");
        idStyle = adObj.optString("idStyle", "");
        numPages = adObj.getInt("numPages");
        numRevisions = adObj.getInt("numRevisions");
        hasInternalMarkup = adObj.getBoolean("hasInternalMarkup");
        appCreator = adObj.getString("appCreator");
        deadline = adObj.optString("deadline");
        status = adObj.getString("status");
        dateTime = adObj.getString("dateTime");
        sourceFileList = sourceFileJSONToArrayList(adObj.optJSONArray("sourceFileList"));
        advertiserId = adObj.getString("advertiserId");

    }

    public int getAdId() {
        return adId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    /**
     * Divides points by 72, rounding the quotient half-even to a whole number because the dividend
     * has scale 0. It then moves the decimal point three places left and drops trailing zeros. For
     * example, 540000 gives 7500, then 7.500, then "7.5".
     */
    private String convertValue(int points) {
        BigDecimal pointsPerInchBd = new BigDecimal("72");
        return (new BigDecimal(points)).divide(pointsPerInchBd, RoundingMode.HALF_EVEN).movePointLeft(3).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    /**
     * Formats both launch dimensions; for example, 540000 and 720000 give "7.5in x 10in".
     */
    public String getPhysicalSize() {
        String width = convertValue(launchWidth);
        String height = convertValue(launchHeight);
        return String.format("%sin x %sin", width, height);
    }

    /**
     * Appends the physical size to the raw size text, giving the size followed by " (7.5in x
     * 10in)".
     */
    public String getSize() {
        return size + " (" + getPhysicalSize() + ")";
    }

    public int getLaunchWidth() {
        return launchWidth;
    }

    public int getLaunchHeight() {
        return launchHeight;
    }

    public int getIdPointSize() {
        return idPointSize;
    }

    public String getIdFont() {
        return idFont;
    }

    public String getIdStyle() {
        return idStyle;
    }

    public int getNumPages() {
        return numPages;
    }

    public int getNumRevisions() {
        return numRevisions;
    }

    public boolean hasInternalMarkup() {
        return hasInternalMarkup;
    }

    public String getAppCreator() {
        return appCreator;
    }

    public String getDeadline() {
        return deadline;
    }

    public String getStatus() {
        return status;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Exact, case-sensitive comparison: any other status, including the same text with different
     * casing, counts as not checked out.
     */
    public boolean isCheckedOut() {
        return status.equals("Checked Out");
    }
    
    /**
     * Returns an empty string instead of failing when dateTime cannot be parsed.
     */
    public String getFormattedDateTime() {
        try {
            return SCSUtil.formatDate(dateTime);
        } catch(ParseException ex) {
            return "";
        }
    }
    
    /**
     * Uses the same fallback for deadline, which is itself empty when the server omitted it.
     */
    public String getFormattedDeadline() {
        try {
            return SCSUtil.formatDate(deadline);
        } catch(ParseException ex) {
            return "";
        }
    }    

    /**
     * True only when the ad directory for this location and order id is defined and a main source
     * file is found in it. An undefined directory yields false rather than an exception.
     */
    public boolean hasMainComp(String adLocation) {
        try {
            File adDir = AdDir.getAdDir(adLocation, orderId);
            return AdDir.getMainSourceFile(adDir, sourceFileList) != null;
        } catch (AdDirNotDefinedException ex) {
            return false;
        }
    }

    @Override
    public String toString() {
        return "Ad Id: " + orderId + " (" + adId + ") advertiser: " + advertiser + " size: " + size + " launch width: " + launchWidth + " launch height: " + launchHeight + " num revisions: " + numRevisions + " deadline: " + deadline + " status: " + status + " datetime: " + dateTime;
    }

    /**
     * Converts the server's source file array into SourceFile objects in array order. A null array
     * gives an empty list, and each element must carry both fileName and appId.
     */
    public static ArrayList<SourceFile> sourceFileJSONToArrayList(JSONArray sourceFileArray) {
        ArrayList<SourceFile> sourceFileList = new ArrayList<>();
        if (sourceFileArray != null) {
            for (int i = 0; i < sourceFileArray.size(); i++) {
                JSONObject obj = sourceFileArray.getJSONObject(i);
                SourceFile sourceFile = new SourceFile();
                sourceFile.fileName = obj.getString("fileName");
                sourceFile.appId = obj.getString("appId");
                sourceFileList.add(sourceFile);
            }
        }
        return sourceFileList;
    }

}
