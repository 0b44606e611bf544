/*
 * Passes a title and a message unchanged to TitledMessageException.
 */
package com.ralnoro.net.exception;

public class ErrorMessageException extends TitledMessageException {

    public ErrorMessageException(String title, String message) {
        super(title, message);
    }
}
