package com.ralnoro.net.exception;

/**
 * Request run methods catch this and queue a LoginRequest through BaseRequest.
 */
public class LoginRequiredException extends Exception {
    
    /**
     * Constructs an instance of <code>LoginRequiredException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public LoginRequiredException(String msg) {
        super(msg);
    }
}
