package com.ralnoro.net.exception;

/**
 * Thrown by AdRequest.unlockAd with a message, built from the server reply, that is ready to show
 * to the user.
 */
public class UnlockAdException extends Exception {
    
    /**
     * Constructs an instance of <code>UnlockAdException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public UnlockAdException(String msg) {
        super(msg);
    }
}
