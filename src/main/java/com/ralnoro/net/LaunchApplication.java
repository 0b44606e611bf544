/*
 * Holds one launch-application entry read from a JSON object; each field is copied once in the
 * constructor and exposed through getters.
 */
package com.ralnoro.net;

import net.sf.json.JSONObject;

public class LaunchApplication {  
    private final String id;
    private final String creatorCode;
    private final String description;
    private final String appExt;
    private final String prevExt;
    private final boolean defaultApp;
    
    /**
     * All six keys must be present, because json-lib's getString and getBoolean throw
     * JSONException for a missing key.
     */
    public LaunchApplication(JSONObject appObj){
        this.id = appObj.getString("id");
        this.creatorCode = appObj.getString("creatorCode");
        this.description = appObj.getString("description");
        this.appExt = appObj.getString("appExt");
        this.prevExt = appObj.getString("prevExt");
        this.defaultApp = appObj.getBoolean("defaultApp");
    }    
    
    public String getAppDescription(){
        return this.description;
    }
    
    public String getAppId(){
        return this.id;
    }
    
    public String getCreatorCode(){
        return this.creatorCode;
    }
    
    public boolean isDefaultApp(){
        return this.defaultApp;
    }
    
    public String getAppExt() {
        return this.appExt;
    }
    
    public String getPrevExt() {
        return this.prevExt;
    }
    
    @Override
    public String toString(){
        return this.description;
    }
}
