/*
 * Checked exception holding only a detail message, passed to Exception.
 */
package com.ralnoro.net.exception;

public class GitMergeException extends Exception {

    public GitMergeException(String message) {
        super(message);
    }
}
