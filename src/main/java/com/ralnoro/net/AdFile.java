/*
 * Wraps one file found under an ad folder, together with its nesting depth and flags describing
 * how the ad uses it. Each role setter marks the file and also forbids its deletion. canDeleteFile
 * therefore starts true and becomes false once a role is recorded, unless setCanDeleteFile later
 * overrides it.
 */
package com.ralnoro.net;

import java.io.File;

public class AdFile {
    
    public enum FileType {
        CAMERAREADY(1), IMAGE(2), LAYOUT(3), OTHER(4);
        
        private final int value;
        private FileType(int value) {this.value = value;}
        
        /**
         * Maps a numeric code back to its type; for example, 2 gives IMAGE, and an unknown code
         * such as 7 falls back to OTHER.
         */
        public static FileType getFileType(int val) {
            
            for(FileType type:values()) {
                if(type.value == val) return type;
            }
            return FileType.OTHER;
        }
    }
        
    private final File file;
    private final int adFolderDepth;
    private boolean creatorDocFile;
    private boolean mainFile;
    private boolean supFile;
    private boolean usedInCreatorDoc;
    private boolean uploadedForAd;
    private boolean canDeleteFile;
    /**
     * Stays OTHER unless setUploadedForAd records a type.
     */
    private FileType fileType;
    
    public AdFile(File file, int depth) {
        this.file = file;
        this.adFolderDepth = depth;
        this.creatorDocFile = false;
        this.mainFile = false;
        this.supFile = false;
        this.usedInCreatorDoc = false;
        this.uploadedForAd = false;
        this.canDeleteFile = true;
        this.fileType = FileType.OTHER;
    }
    
    public void setCreatorDocFile() {
        this.creatorDocFile = true;
        this.canDeleteFile = false;
    }
    
    public boolean isCreatorDocFile() {
        return this.creatorDocFile;
    }
    
    public void setMainFile() {
        this.mainFile = true;
        this.canDeleteFile = false;
    }
    
    public boolean isMainFile() {
        return this.mainFile;
    }
    
    public void setSupFile() {
        this.supFile = true;
        this.canDeleteFile = false;
    }
    
    public boolean isSupFile() {
        return this.supFile;
    }
    
    public void setUsedInCreatorDoc() {
        this.usedInCreatorDoc = true;
        this.canDeleteFile = false;
    }
    
    /**
     * Records the uploaded type. Only LAYOUT and OTHER uploads block deletion; CAMERAREADY and
     * IMAGE leave the current delete flag unchanged.
     */
    public void setUploadedForAd(FileType fileType) {
        this.uploadedForAd = true;
        this.fileType = fileType;
        if(fileType == FileType.LAYOUT || fileType == FileType.OTHER) {
            this.canDeleteFile = false;
        }
    }
    
    public boolean isUploadedForAd() {
        return this.uploadedForAd;
    }

    /**
     * Sets the delete flag directly, overriding whatever the role setters decided.
     */
    public void setCanDeleteFile(boolean val) {
        this.canDeleteFile = val;
    }
    
    public boolean canDeleteFile() {
        return this.canDeleteFile;
    }
    
    public File getFile() {
        return this.file;
    }
    
    public int getAdFolderDepth() {
        return this.adFolderDepth;
    }
}
