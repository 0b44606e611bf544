/*
 * Checked exception holding only a detail message, passed to Exception.
 */
package com.ralnoro.net.exception;

public class GitPushException extends Exception {

    public GitPushException(String message) {
        super(message);
    }
}
