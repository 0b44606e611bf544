/*
 * Checked exception holding only a detail message, passed to Exception.
 */
package com.ralnoro.net.exception;

public class CommunicationException extends Exception {
    public CommunicationException(String message) {
        super(message);
    }
}
