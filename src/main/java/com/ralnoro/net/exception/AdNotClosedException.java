package com.ralnoro.net.exception;

/**
 * A checked exception that carries only a detail message, with no cause attached.
 */
public class AdNotClosedException extends Exception {
    
    /**
     * Constructs an instance of <code>AdNotClosedException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public AdNotClosedException(String msg) {
        super(msg);
    }
}
