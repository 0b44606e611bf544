/*
 * Checked exception holding only a detail message, passed to Exception.
 */
package com.ralnoro.net.exception;

public class DuplicateAdDirException extends Exception {
    public DuplicateAdDirException(String msg) {
        super(msg);
    }
}
