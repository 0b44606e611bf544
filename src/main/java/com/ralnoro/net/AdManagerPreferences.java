/*
 * Stores the launcher's user settings in the per-user java.util.prefs node for this class's
 * package, so every instance reads and writes the same values, including ones created elsewhere to
 * record a redirected server URL. Most setters write a single key, and most getters return a fixed
 * default when the key is absent. The web server URL getter falls back to a URL assembled from
 * separate host, protocol and port keys. The password is kept as AES-encrypted bytes under a key
 * derived from the stored user name, so the user name must be set before the password and kept
 * unchanged for the password to be read back.
 */
package com.ralnoro.net;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdManagerPreferences {
    private Preferences prefs = null;
    
    private static final String AD_LOCATION =  "ad_location";
    private static final String WEB_SERVER_URL = "web_server_url";
    private static final String WEB_SERVER_HOST_NAME = "web_server_host_name";
    private static final String WEB_SERVER_PROTOCOL = "web_server_protocol";
    private static final String WEB_SERVER_PORT = "web_server_port";
    private static final String CONNECTION_PROFILE = "connection_profile";
    private static final String LAUNCH_APPLICATION = "launch_application";
    private static final String VIEW_ALL_ADS = "view_all_ads";
    private static final String VIEW_ADS_OPTION = "view_ads";
    private static final String DELETE_AD_FOLDER_AFTER_CHECKIN = "delete_ad_folder_after_checkin";
    private static final String CHECKIN_ALL_ADS_BEFORE_EXIT = "checkin_all_ads_before_exit";
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String REMEMBER_ME = "remember_me";
    private static final String LAST_SESSION_ID = "last_session_id";
    private static final String OPEN_REVISIONS_AFTER_CHECKOUT = "open_revisions_after_checkout";

    public AdManagerPreferences() {
        prefs = Preferences.userNodeForPackage(AdManagerPreferences.class);
    }
    
    public String getAdLocation() {
        return prefs.get(AD_LOCATION, "");
    }
    
    public void setAdLocation(String val) {
        prefs.put(AD_LOCATION, val);
    }

    public String getWebServerURL() {
        String defaultURL = "";

        try {
            if (!getWebServerHostName().isEmpty()) {
                defaultURL = new URL(getWebServerProtocol(), getWebServerHostName(), getWebServerPort(), "").toString();
            }
        } catch (MalformedURLException ex) {
            defaultURL = "";
        }
        
        return prefs.get(WEB_SERVER_URL, defaultURL);
    }
    
    public void setWebServerURL(String val) {
        prefs.put(WEB_SERVER_URL, val);
    }
    
    /**
     * The host, protocol and port keys have getters only; they feed the fallback in
     * getWebServerURL.
     */
    private String getWebServerHostName() {
        return prefs.get(WEB_SERVER_HOST_NAME, "");
    }
    
    private String getWebServerProtocol() {
        return prefs.get(WEB_SERVER_PROTOCOL, "http");
    }
    
    private int getWebServerPort() {
        return prefs.getInt(WEB_SERVER_PORT, 80);
    }
    
    public String getConnectionProfile() {
        return prefs.get(CONNECTION_PROFILE, "");
    }
    
    public void setConnectionProfile(String val) {
        prefs.put(CONNECTION_PROFILE, val);
    }
    
    public String getLaunchApplication() {
        return prefs.get(LAUNCH_APPLICATION, "");
    }
    
    public void setLaunchApplication(String val) {
        prefs.put(LAUNCH_APPLICATION, val);
    }
    
    public boolean getViewAllAds() {
        return prefs.getBoolean(VIEW_ALL_ADS, true);
    }
    
    public String getViewAdsOption() {
        return prefs.get(VIEW_ADS_OPTION, "");
    }
    
    public void setViewAdsOption(String val) {
        prefs.put(VIEW_ADS_OPTION, val);
    }
    
    public boolean getDeleteAdFolderAfterCheckIn() {
        return prefs.getBoolean(DELETE_AD_FOLDER_AFTER_CHECKIN, true);
    }
    
    public void setDeleteAdFolderAfterCheckIn(boolean val) {
        prefs.putBoolean(DELETE_AD_FOLDER_AFTER_CHECKIN, val);        
    }
    
    public boolean getCheckInAllAdsBeforeExit() {
        return prefs.getBoolean(CHECKIN_ALL_ADS_BEFORE_EXIT, true);
    }
    
    public void setCheckInAllAdsBeforeExit(boolean val) {
        prefs.putBoolean(CHECKIN_ALL_ADS_BEFORE_EXIT, val);        
    }
    
    public String getUserName(){
        return prefs.get(USER_NAME, "");
    }
    
    public void setUserName(String userName){
        prefs.put(USER_NAME, userName);
    }
    
    /**
     * Builds an AES/CBC/PKCS5Padding cipher for the given mode. The key is the first 16 bytes of
     * the SHA-256 digest of the UTF-8 user name, giving AES-128. The IV is the first 16 bytes of
     * the SHA-256 digest of a fixed string, so encryption and decryption always use the same IV,
     * and the key changes only when the user name changes.
     */
    private Cipher getCipher(int mode) 
            throws NoSuchAlgorithmException, 
                NoSuchPaddingException, 
                InvalidKeyException, 
                InvalidAlgorithmParameterException, 
                UnsupportedEncodingException {
        
        final String userName = getUserName();
        final String initVector = "AdLauncherInitVector";
        final MessageDigest md = MessageDigest.getInstance("SHA-256");
        
        md.update(userName.getBytes("UTF-8"));
        final byte[] keyBytes = Arrays.copyOf(md.digest(), 16);
        
        md.reset();
        md.update(initVector.getBytes("UTF-8"));        
        final byte[] ivBytes = Arrays.copyOf(md.digest(), 16);

        final IvParameterSpec iv = new IvParameterSpec(ivBytes);
        final SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");
        
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");       
        cipher.init(mode, skeySpec, iv);
        
        return cipher;
    }
    
    /**
     * Returns the empty string when nothing is stored and also on any failure, such as decrypting
     * under a different user name than the one setPassword used. The failure is only printed to
     * standard output.
     */
    public String getPassword(){
        try {
            final Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
            
            // Preferences keeps byte arrays as Base64 text; a stored value that is not valid
            // Base64 also yields null here.
            final byte[] encPasswordBytes = prefs.getByteArray(PASSWORD, null);
            
            if (encPasswordBytes == null) {
                return "";
            }

            final byte[] passwordBytes = cipher.doFinal(encPasswordBytes);
            
            return new String(passwordBytes, "UTF-8");
        } catch (Exception ex) {
            System.out.println("Failed to get password " + ex.getMessage());
            return "";
        }
    }
    
    /**
     * Encrypts with the current user name's key, so a later setUserName with a different name
     * leaves this value unreadable until the password is set again. On an error the message is
     * printed and the stored value is left as it was.
     */
    public void setPassword(String password){
        try {
            final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            
            prefs.putByteArray(PASSWORD, cipher.doFinal(password.getBytes("UTF-8")));
        } catch (Exception ex) {
            System.out.println("Failed to set passwod in preferences " + ex.getMessage());
        }
    }
    
    public boolean getRememberMe(){
        return prefs.getBoolean(REMEMBER_ME, false);
    }
    
    public void setRememberMe(boolean val){
        prefs.putBoolean(REMEMBER_ME, val);
    }
    
    public String getLastSessionId() {
        return prefs.get(LAST_SESSION_ID, "");
    }
    
    public void setLastSessionId(String sessionId) {
        prefs.put(LAST_SESSION_ID, sessionId);
    }
    
    public boolean getOpenRevisionsAfterCheckOut(){
        return prefs.getBoolean(OPEN_REVISIONS_AFTER_CHECKOUT, false);
    }
    
    public void setOpenRevisionsAfterCheckOut(boolean val){
        prefs.putBoolean(OPEN_REVISIONS_AFTER_CHECKOUT, val);
    }
}
