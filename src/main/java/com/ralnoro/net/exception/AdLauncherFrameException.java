package com.ralnoro.net.exception;

/**
 * A checked exception that carries only a detail message, with no cause attached.
 */
public class AdLauncherFrameException extends Exception {
    
    /**
     * Constructs an instance of <code>AdLauncherFrameException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public AdLauncherFrameException(String msg) {
        super(msg);
    }
}
