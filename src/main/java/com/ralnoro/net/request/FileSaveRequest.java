/*
 * Downloads whatever the URL returns into the destination file when run, using Commons IO. Any IO
 * failure is only logged through the event manager, so the caller gets no other signal that the
 * save failed.
 */
package com.ralnoro.net.request;

import com.ralnoro.ui.AdLauncherEventManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Saves the body of a URL to a file.
 */
public class FileSaveRequest extends BaseRequest implements Runnable {

    private final File dest;
    private final String url;

    public FileSaveRequest(File dest, String url, AdLauncherEventManager eventManager) {
        super(eventManager);
        this.dest = dest;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            // A malformed url makes new URL throw MalformedURLException, which is an IOException,
            // so it is logged the same way as a failed download.
            FileUtils.copyURLToFile(new URL(url), dest);
        } catch (IOException ex) {
            logToEventManager("Failed to save " + dest.getAbsolutePath() + " " + ex.getMessage());
        }
    }
}
