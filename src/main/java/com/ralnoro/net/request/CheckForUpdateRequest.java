/*
 * Checks for a newer release. It fetches a properties file from the configured web server and
 * reads its version key. It then finds the running jar's manifest by scanning classpath manifests
 * for a path containing AdLauncher.jar and reads its Implementation-Version. If the fetched
 * version is newer, it asks the user and, on a true answer, browses to the download page. I/O and
 * URI errors are logged; version strings that do not parse end the check with a log line.
 */
package com.ralnoro.net.request;

import com.myjavatools.web.ClientHttpRequest;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class CheckForUpdateRequest extends BaseRequest implements Runnable {

    public CheckForUpdateRequest(AdLauncherEventManager eventManager) {
        super(eventManager);
    }

    /**
     * Splits on '.' or '-' and compares the first four numeric parts in order. For example,
     * "2.3.1-45" against "2.3.2-1" returns true at the revision step (1 < 2). Fewer than four
     * parts in either string returns false, extra parts are ignored, and a non-numeric part throws
     * NumberFormatException to run.
     */
    private boolean needUpgrade(String currentVersion, String availVersion) {
        /*
         * make sure we can parse the version numbers,
         * otherwise ignore this check
         */
        String[] cvList = currentVersion.split("\\.|-");
        String[] avList = availVersion.split("\\.|-");

        // Equal versions, or a current version that is newer, fall through every branch to false.
        if (cvList.length >= 4 && avList.length >= 4) {
            int cvMajor = Integer.parseInt(cvList[0]);
            int cvMinor = Integer.parseInt(cvList[1]);
            int cvRevision = Integer.parseInt(cvList[2]);
            int cvBuildNum = Integer.parseInt(cvList[3]);

            int avMajor = Integer.parseInt(avList[0]);
            int avMinor = Integer.parseInt(avList[1]);
            int avRevision = Integer.parseInt(avList[2]);
            int avBuildNum = Integer.parseInt(avList[3]);

            /*
             * Major versions
             */
            if (cvMajor < avMajor) {
                return true;
            } else if (cvMajor == avMajor) {
                /*
                 * Minor versions
                 */
                if (cvMinor < avMinor) {
                    return true;
                } else if (cvMinor == avMinor) {
                    /*
                     * Revision
                     */
                    if (cvRevision < avRevision) {
                        return true;
                    } else if (cvRevision == avRevision) {
                        /*
                         * Build number
                         */
                        if (cvBuildNum < avBuildNum) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void run() {
        // The properties file and the download page both sit under /adlauncher/ on the preferred
        // web server URL.
        String propertiesURL = getEventManager().getPrefs().getWebServerURL() + "/adlauncher/adlauncher.properties";

        try {
            ClientHttpRequest req = new ClientHttpRequest(propertiesURL);

            // The properties file is fetched with an HTTP POST through ClientHttpRequest and
            // loaded in key=value form.
            InputStream is = req.post();
            Properties properties = new Properties();
            properties.load(is);

            String propertiesVersion = properties.getProperty("version");
            // Several jars on the classpath can each supply a manifest, so the resources are
            // scanned rather than taking the first.
            Enumeration<URL> resources = this.getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");

            Manifest manifest = null;
            // Paths that do not match, and manifests that fail to read, continue to the next
            // resource. The loop breaks after the first matching manifest is read, and manifest
            // stays null if none is.
            while (resources.hasMoreElements()) {
                try {
                    URL url = resources.nextElement();
                    /* Check all manifests until we get the right jar */
                    if (!url.getPath().contains("AdLauncher.jar")) {
                        continue;
                    }
                    try (InputStream manifestStream = url.openStream()) {
                        manifest = new Manifest(manifestStream);
                    }
                } catch (IOException ex) {
                    logToEventManager("Reading manifest failed: " + ex.getMessage());
                    continue;
                }

                break;
            }

            // Without a manifest there is no current version to compare, so the check ends with
            // only a log line.
            if (manifest == null) {
                logToEventManager("Failed to load manifest, not checking for update.");
                return;
            }

            Attributes mainAttributes = manifest.getMainAttributes();
            String mfVersion = mainAttributes.getValue("Implementation-Version");
            getEventManager().infoLog("Update check: current version is " + mfVersion + " avail version is " + propertiesVersion);

            if (needUpgrade(mfVersion, propertiesVersion)) {

                // The download page opens only when questionDialog returns true.
                if (getEventManager().questionDialog(
                        "Update Available",
                        "AdLauncher version " + propertiesVersion + " is available for download.",
                        "Cancel", "Update Now")) {
                    SCSUtil.browse(getEventManager().getPrefs().getWebServerURL() + "/adlauncher/");
                }
                // Logged whether or not the user chose to update.
                getEventManager().infoLog("need to upgrade, current version is " + mfVersion + " avail version is " + propertiesVersion);
            }
        } catch (IOException ex) {
            getEventManager().errorLog("Failed to check for an AdLauncher update", ex);
        } catch (URISyntaxException ex) {
            getEventManager().errorLog("URI syntax exception", ex);
        } catch (NumberFormatException ex) {
            // the version numbers can't be parsed: no update check
            logToEventManager("Not checking for an update, unparseable version: " + ex.getMessage());
        }

    }
}
