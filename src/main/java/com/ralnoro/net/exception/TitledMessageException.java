/*
 * Checked exception that carries a short title next to its message, so a caller can show both, for
 * example as a dialog title and body.
 */
package com.ralnoro.net.exception;

public class TitledMessageException extends Exception {
    private final String title;

    public TitledMessageException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
