/*
 * Builds read-only Track settings from a JSON object by matching each key, case-insensitively,
 * against six known names. Unknown keys are ignored. A setting whose key is absent keeps its
 * default of false or an empty string.
 */
package com.ralnoro.net;

import net.sf.json.JSONObject;

/**
 * Parses Track params from a JSON object.
 */
public class TrackParams {
        public TrackParams(final JSONObject paramsObj) {
            // getBoolean and getString can throw JSONException when a known key holds an
            // incompatible value, and then construction fails for that object.
            for (Object keyObj : paramsObj.keySet()) {
                String key = (String)keyObj;
                // Matching ignores case, so CleanAdFolderOnCheckIn and cleanadfolderoncheckin both
                // set this flag; if two spellings appear, the one iterated last wins.
                if (key.equalsIgnoreCase("cleanAdFolderOnCheckIn")) {
                    this.cleanAdFolderOnCheckIn = paramsObj.getBoolean(key);
                } else if (key.equalsIgnoreCase("deleteImagesOnCheckout")) {
                    this.deleteImagesOnCheckOut = paramsObj.getBoolean(key);
                } else if (key.equalsIgnoreCase("preflightOnRoute")) {
                    this.preflightOnRoute = paramsObj.getBoolean(key);
                } else if (key.equalsIgnoreCase("preflightOnProof")) {
                    this.preflightOnProof = paramsObj.getBoolean(key);
                } else if (key.equalsIgnoreCase("preflightOnFinal")) {
                    this.preflightOnFinal = paramsObj.getBoolean(key);
                } else if (key.equalsIgnoreCase("artworkDirectory")) {
                    this.artworkDirectory = paramsObj.getString(key);
                }       
            } 
        }
        
        public boolean getCleanAdFolderOnCheckIn() {
            return cleanAdFolderOnCheckIn;
        }
        
        public boolean getDeleteImagesOnCheckOut() {
            return deleteImagesOnCheckOut;
        }
        
        public boolean getPreflightOnRoute() {
            return preflightOnRoute;
        }
        
        public boolean getPreflightOnProof() {
            return preflightOnProof;
        }
        
        public boolean getPreflightOnFinal() {
            return preflightOnFinal;
        }
        
        public String getArtworkDirectory() {
            return artworkDirectory;
        }
        
        public boolean cleanAdFolderOnCheckIn = false;
        boolean deleteImagesOnCheckOut = false;
        boolean preflightOnRoute = false;
        boolean preflightOnProof = false;
        boolean preflightOnFinal = false;
        String artworkDirectory = "";
}
