package com.ralnoro.net.exception;

/**
 * Request run methods catch this and queue a LoginRequest, just as for a missing login.
 */
public class SessionException extends Exception {
    
    /**
     * Constructs an instance of <code>SessionException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public SessionException(String msg) {
        super(msg);
    }
}
