/*
 * Carries an ad directory together with a map of AdFile entries keyed by string, as the single
 * argument of verifyFilesToDelete; both values are fixed at construction.
 */
package com.ralnoro.ui;

import com.ralnoro.net.AdFile;

import java.io.File;
import java.util.HashMap;

public class AdDirCleanupParams {
    private final File adDir;
    private final HashMap<String, AdFile> adFileHash;
    
    public AdDirCleanupParams(HashMap<String, AdFile> adFileHash, File adDir) {
        this.adFileHash = adFileHash; 
        this.adDir = adDir;
    }

    public File getAdDir() {
        return adDir;
    }

    public HashMap<String, AdFile> getAdFileHash() {
        return adFileHash;
    }
    
}
