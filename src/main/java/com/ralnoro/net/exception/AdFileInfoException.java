package com.ralnoro.net.exception;

/**
 * A checked exception that carries only a detail message, with no cause attached.
 */
public class AdFileInfoException extends Exception {
    
    /**
     * Constructs an instance of <code>AdFileInfoException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public AdFileInfoException(String msg) {
        super(msg);
    }
}
