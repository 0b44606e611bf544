/*
 * Holds the collaborators and server data that a launcher run shares, and declares the callbacks
 * that a GUI or batch implementation answers. The session manager, queue manager, preferences,
 * mediator, arguments and lists are plain fields filled through setters, so they must be set
 * before any method that reads them is called. Subclasses such as the batch manager read these
 * fields through the final getters and respond to login, dialog, progress and per-action outcome
 * callbacks. UserCredentials carries one login attempt into getUserLoginCredentials, which fills
 * it and sets its status.
 */
package com.ralnoro.ui;

import com.ralnoro.net.Ad;
import com.ralnoro.net.AdLauncherMediator;
import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.ConnectionProfile;
import com.ralnoro.net.LaunchApplication;
import com.ralnoro.net.QueueManager;
import com.ralnoro.net.SessionManager;
import com.ralnoro.net.TrackParams;
import com.ralnoro.util.ApplicationLauncher;

import java.util.ArrayList;

import net.sf.json.JSONObject;

import org.eclipse.jgit.lib.ProgressMonitor;

public abstract class AdLauncherEventManager {

    private SessionManager sessionManager;
    private QueueManager queueManager;
    private AdManagerPreferences prefs;
    private AdLauncherMediator mediator;
    private ApplicationLauncher appLauncher;
    private AdLauncherArgs adLauncherArgs;
    /**
     * These lists are null until their setters run; only the extensions list has a getter that
     * substitutes an empty list.
     */
    private ArrayList<ConnectionProfile> connectionProfileList = null;
    private ArrayList<String> extensionsToPlaceList = null;
    private ArrayList<LaunchApplication> appList = null;
    private ArrayList<Ad> adList = null;
    /**
     * Stays false until setPreflightsConfigured is called.
     */
    private boolean preflightsConfigured = false;
    private TrackParams trackParams;
    private JSONObject routeLocations;

    public AdLauncherEventManager() {
    }

    public final SessionManager getSessionManager() {
        return sessionManager;
    }

    public final void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public final QueueManager getQueueManager() {
        return queueManager;
    }

    public final void setQueueManager(QueueManager queueManager) {
        this.queueManager = queueManager;
    }

    public final AdManagerPreferences getPrefs() {
        return prefs;
    }

    public final void setPrefs(AdManagerPreferences prefs) {
        this.prefs = prefs;
    }

    public final AdLauncherMediator getMediator() {
        return mediator;
    }

    public final void setMediator(AdLauncherMediator mediator) {
        this.mediator = mediator;
    }

    public final ApplicationLauncher getApplicationLauncher() {
        return appLauncher;
    }

    public final void setApplicationLauncher(ApplicationLauncher appLauncher) {
        this.appLauncher = appLauncher;
    }

    public final AdLauncherArgs getAdLauncherArgs() {
        return adLauncherArgs;
    }

    public final void setAdLauncherArgs(AdLauncherArgs adLauncherArgs) {
        this.adLauncherArgs = adLauncherArgs;
    }

    public final ArrayList<Ad> getAdList() {
        return adList;
    }

    public void setAdList(ArrayList<Ad> ads) {
        adList = ads;
    }

    public final void setAppList(ArrayList<LaunchApplication> appList) {
        this.appList = appList;
    }

    public final ArrayList<LaunchApplication> getAppList() {
        return appList;
    }

    /**
     * Entry point of a run; the batch implementation ends by exiting the JVM.
     */
    public abstract void start();

    public abstract boolean checkForMainImage();

    /**
     * Linear search that returns the first ad with this id; a miss throws IllegalArgumentException
     * rather than returning null, and setAdList must have been called, since iterating a null list
     * throws NullPointerException.
     */
    public Ad getAdByAdId(int adId) {
        for (Ad a : adList) {
            if (a.getAdId() == adId) {
                return a;
            }
        }
        throw new IllegalArgumentException("Invalid ad id: " + adId);
    }

    /**
     * Same search by order id using equals, so a match must be exact, including case; a miss
     * throws IllegalArgumentException.
     */
    public Ad getAdByOrderId(String orderId) {
        for (Ad a : adList) {
            if (a.getOrderId().equals(orderId)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Invalid order id: " + orderId);
    }

    public void setPreflightsConfigured(boolean preflightsConfigured) {
        this.preflightsConfigured = preflightsConfigured;
    }

    public boolean getPreflightsConfigured() {
        return this.preflightsConfigured;
    }

    /**
     * Wraps the JSON in a new TrackParams when set; getTrackParams returns null until this is
     * called.
     */
    public void setTrackParams(JSONObject trackParamsObj) {
        trackParams = new TrackParams(trackParamsObj);
    }

    public TrackParams getTrackParams() {
        return trackParams;
    }

    public void setRouteLocations(JSONObject routeLocations) {
        this.routeLocations = routeLocations;
    }

    public JSONObject getRouteLocations() {
        return routeLocations;
    }

    /*
     * Get user login credentials.
     *
     * Implementation note:  Implementation should block until credentials are received
     * or user cancels.
     */
    public abstract void getUserLoginCredentials(UserCredentials userCredentials);

    /*
     * Wait for SSO sign in.
     *
     */
    public abstract void waitForSSOSignIn();

    /*
     * SSO sign in complete.
     *
     */
    public abstract void ssoSignInComplete();

    public abstract void editPreferences();

    public abstract void onLogin();

    public abstract void onLoginCanceled();

    public abstract void onLogOut();

    public abstract void infoLog(String msg);

    public abstract void errorLog(String msg, Exception ex);

    public abstract void showMessageDialog(String msg);

    public abstract void showInformationDialog(String title, String msg);

    public abstract void showWarningDialog(String title, String msg);

    public abstract void showErrorDialog(String title, String msg);

    public abstract boolean questionDialog(String title, String msg);

    public abstract boolean questionDialog(String title, String msg, String noStr, String yesStr);

    /**
     * Holds one login attempt's user name, password and outcome. A new instance has empty strings
     * and status CANCELED, so an implementation that fills in nothing reports a cancel.
     */
    public static class UserCredentials {

        public enum Status {

            CONFIRMED, CANCELED, SSO
        }

        private String userName;
        private String password;
        private Status status;

        public UserCredentials() {
            userName = "";
            password = "";
            status = Status.CANCELED;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setStatus(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public final void setConnectionProfileList(ArrayList<ConnectionProfile> connectionProfileList) {
        this.connectionProfileList = connectionProfileList;
    }

    public ArrayList<ConnectionProfile> getConnectionProfileList() {
        return connectionProfileList;
    }

    /**
     * An empty profile name in the preferences selects the first profile in the list; otherwise
     * the first profile whose name is equal is returned. Example: with profiles A and B, a
     * preference of "" gives A and "B" gives B, while "C" or an empty list gives null. Both prefs
     * and connectionProfileList must be set first.
     */
    public final ConnectionProfile getCurrentConnectionProfile() {
        final String profileName = prefs.getConnectionProfile();
        for (ConnectionProfile prof : connectionProfileList) {
            if (profileName.equals("") || prof.getProfileName().equals(profileName)) {
                return prof;
            }
        }

        return null;
    }

    public final void setExtensionsToPlaceList(ArrayList<String> extensionsToPlaceList) {
        this.extensionsToPlaceList = extensionsToPlaceList;
    }

    public ArrayList<String> getExtensionsToPlaceList() {
        // Never returns null: when the list is unset, each call returns a new empty list, so
        // anything added to it is not kept.
        if (extensionsToPlaceList == null) {
            return new ArrayList<>();
        }
        return extensionsToPlaceList;
    }

    public abstract void onRefreshSuccess();

    /**
     * Implementations keep one progress monitor per ad id; in batch mode, get returns null before
     * create or after remove.
     */
    public abstract void createAdProgressMonitor(int adId, String orderId);

    public abstract ProgressMonitor getAdProgressMonitor(int adId);

    public abstract void updateAdProgressMonitor(int adId, String msg);

    public abstract void removeAdProgressMonitor(int adId);

    public abstract void onCheckOutSuccess(int adId, String orderId, boolean hasMarkup);

    public abstract void onCheckOutCancel();

    public abstract void onCheckOutError(String msg);

    public abstract void onCheckInSuccess();

    public abstract void onCheckInError(String msg);

    /**
     * Returns whether the files described by the params may be deleted; the batch implementation
     * always returns true.
     */
    public abstract boolean verifyFilesToDelete(AdDirCleanupParams adDirCleanupParams);

    public abstract void onExportSuccess();

    public abstract void onExportError(String msg);

    public abstract void onRouteSuccess();

    public abstract void onRouteError(String msg);

    public abstract void onPreflightSuccess();

    public abstract void onPreflightError(String msg);

    public abstract void onProofSuccess();

    public abstract void onProofError(String msg);

    public abstract void onArtSearchResultLoad(ArtSearchResult result);

    public abstract void onArtSearchResultSuccess(int numResult);

    public abstract void onArtSearchFailure(String msg);

    public abstract void onArtDirUpdateSuccess(String[] dirs);

    public abstract void onArtDirReqSuccess(String rootDir);

    public abstract void onArtDirReqFailure();
}
