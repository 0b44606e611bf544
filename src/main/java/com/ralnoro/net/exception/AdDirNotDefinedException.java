/*
 * Checked error carrying a fixed title and a prompt to choose an ad directory.
 */
package com.ralnoro.net.exception;

public class AdDirNotDefinedException extends ErrorMessageException {
    public AdDirNotDefinedException() {
        super("Ad Directory Not Defined", "Please choose an ad directory in the AdLauncher Preferences.");
    }
}
