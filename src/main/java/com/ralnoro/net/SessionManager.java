/*
 * Holds the client's session id, the logged-in user's identity and a set of permission flags, and
 * drives login and logout against the web server. performLogin closes a ThreadGate and loops,
 * asking the event manager for credentials. It then either posts a user_login request or follows a
 * single-sign-on path. A successful reply goes through readSecurityParams, which fills the flags,
 * reads launcher configuration, prepares the SSH key, fetches Track apps and reopens the gate.
 * Callers that find the gate closed block in waitForGate. getNewSession obtains a fresh id, stores
 * it in preferences and opens a WebSocket when the event manager is a frame manager.
 */
package com.ralnoro.net;

import com.myjavatools.web.ClientHttpRequest;
import com.ralnoro.net.exception.CommunicationException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.net.request.SSOStartSignInRequest;
import com.ralnoro.net.request.SaveGitSshKeyRequest;
import com.ralnoro.net.request.TrackAppInfoRequest;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.ui.AdLauncherFrameEventManager;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.ThreadGate;
import com.ralnoro.util.URLBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * Manages session IDs, login credentials, and user permissions for this
 * client session.
 */
public class SessionManager {
    
    // security flags
    private boolean launchAds;
    private boolean createTrackAds;
    private boolean forceCheckOut;
    private boolean preflightAds;
    private boolean proofAds;
    private boolean routeAds;
    private boolean finalAds;
    private boolean ignoreAdSizeErrorOnProof;
    private boolean ignoreAdSizeErrorOnFinal;

    // user credentials
    private String fullUserName;
    private String emailAddress;
    private String userId;
    private boolean loggedIn;
    
    // session login
    private String sessionId = "";
    /**
     * Closed while a login or logout is in progress; readSecurityParams, the cancel path and the
     * finally blocks reopen it so waiting threads can proceed.
     */
    private final ThreadGate sessionGate;
    
    private final AdLauncherEventManager eventManager;
    /**
     * Created only by establishWebSocketConnection for a frame-based event manager, so it stays
     * null otherwise; performLogOut closes and clears it.
     */
    private AdLauncherClient wsClient;
    
    public SessionManager(final AdLauncherEventManager eventManager) {
        this.eventManager = eventManager;
        sessionGate = new ThreadGate();
        // Starts with every permission off and an empty identity, so a new instance reports not
        // logged in until readSecurityParams succeeds.
        resetSecurityParameters();
    }
    
    /**
     * Also used on logout; it leaves sessionId alone, which logout clears separately.
     */
    private void resetSecurityParameters() {
        launchAds = false;
        createTrackAds = false;
        forceCheckOut = false;
        preflightAds = false;
        proofAds = false;
        routeAds = false;
        finalAds = false;
        ignoreAdSizeErrorOnProof = false;
        ignoreAdSizeErrorOnFinal = false;
        fullUserName = "";
        emailAddress = "";
        userId = "";
        loggedIn = false;
    }
    
    public synchronized String getSessionId() {
        return sessionId;
    }
    
    public synchronized void setSessionId(final String sessionId) {
        this.sessionId = sessionId;
    }
    
    /**
     * True once a non-empty id has been stored; it says nothing about whether a user is logged in.
     */
    public synchronized boolean isSessionEstablished() {
        return !sessionId.isEmpty();
    }
    
    public synchronized boolean canLaunchAds() {
        return launchAds;
    }
    
    public synchronized boolean canCreateTrackAds() {
        return createTrackAds;
    }
    
    public synchronized boolean canForceCheckOut() {
        return forceCheckOut;
    }
    
    public synchronized boolean canPreflightAds() {
        return preflightAds;
    }
    
    public synchronized boolean canProofAds() {
        return proofAds;
    }
    
    public synchronized boolean canRouteAds() {
        return routeAds;
    }
    
    public synchronized boolean canFinalAds() {
        return finalAds;
    }
    
    public synchronized boolean canIgnoreAdSizeErrorOnProof() {
        return ignoreAdSizeErrorOnProof;
    }
    
    public synchronized boolean canIgnoreAdSizeErrorOnFinal() {
        return ignoreAdSizeErrorOnFinal;
    }
        
    public synchronized String getFullUserName() {
        return fullUserName;
    }
    
    public synchronized String getEmailAddress() {
        return emailAddress;
    }
    
    public synchronized String getUserId() {
        return userId;
    }
    
    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }
    
    /**
     * Builds one ConnectionProfile per element from profileName, userName, hostName and sshPort,
     * then hands the whole list to the event manager. A missing key or wrong type raises
     * JSONException, which drops the entire list and shows a dialog instead of passing a partial
     * one.
     */
    private void readConnectionProfiles(final JSONArray jsonArray) {
        try {
            final ArrayList<ConnectionProfile> connectionProfileList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                final JSONObject obj = jsonArray.getJSONObject(i);
                final ConnectionProfile prof = new ConnectionProfile(
                        obj.getString("profileName"), 
                        obj.getString("userName"),
                        obj.getString("hostName"),
                        obj.getInt("sshPort"));
                connectionProfileList.add(prof);
            }                        
            eventManager.setConnectionProfileList(connectionProfileList);
        } catch (final JSONException ex) {
            eventManager.showMessageDialog("Error in launcher configuration JSON.\n" + ex.getMessage());
        }        
    }
    
    /**
     * optJSONArray yields null when extensionsToPlace is absent, and then the event manager's list
     * is left untouched.
     */
    private void readExtensionsToPlace(final JSONArray extensionArray) {
        if (extensionArray == null) {
            return;
        }
        ArrayList<String> extensionList = new ArrayList<>();
        for (int j = 0; j < extensionArray.size(); j++) {
            extensionList.add(extensionArray.getString(j));
        }      
        eventManager.setExtensionsToPlaceList(extensionList);
    }
    
    /**
     * Generates a key pair only when none exists and registers the default identity before
     * starting the save request. join makes login wait for the save to finish, and any failure is
     * only logged so login continues.
     */
    private void checkSSHKey() {
        try {
            if (!SCSUtil.keyPairExists()) {
                SCSUtil.sshKeyGen();
            }
            // Perform save of the SSH keys 
            Thread saveKeyThread = new Thread(new SaveGitSshKeyRequest(eventManager));
            // add the default identity
            SCSUtil.addDefaultIdentity();
            saveKeyThread.start();  
            saveKeyThread.join();
        } catch (final Exception e) {
            eventManager.errorLog("Failed to add the SSH identity", e);
        }
    }
    
    private void establishWebSocketConnection() {
        // Only the frame-based event manager gets a WebSocket; for any other manager this returns
        // at once and wsClient is unchanged.
        if (!(eventManager instanceof AdLauncherFrameEventManager)) return;
        try {
            final HashMap<String, String> eventFilter = new HashMap<>();
            final URI serverURI = new URI(eventManager.getPrefs().getWebServerURL());
            final String wsProtocol = serverURI.getScheme().equals("https") ? "wss" : "ws";
            // getPort returns -1 when the URL has no explicit port, and the URI constructor then
            // omits the port, so the scheme's default port applies.
            final int wsPort = serverURI.getPort();
            final URI wsServerURI = new URI(wsProtocol, 
                    null, 
                    serverURI.getHost(), 
                    wsPort, 
                    "/ws2", null, null);
            eventManager.infoLog("ws URL is " + wsServerURI.toString());
            wsClient = new AdLauncherClient(wsServerURI, eventManager);
            eventFilter.put("event", "logged_in");
            // This filter is keyed to the current session id, so the id must already be set when
            // this runs, as getNewSession ensures.
            eventFilter.put("session_id", sessionId);
            wsClient.registerEvent(eventFilter);
            // Clearing drops the session_id key, so the second filter built in this map carries
            // only the event key.
            eventFilter.clear();
            eventFilter.put("event", "pickup_overwrite");
            wsClient.registerEvent(eventFilter);
            wsClient.connect();
        } catch(URISyntaxException ex) {
            eventManager.errorLog("Could not construct WebSocket URI", ex);
        }
    }
    
    /**
     * A negative AdminLevel means the session exists without a logged-in user: a dialog is shown
     * and the flags keep their previous values. Level 0 is root admin and turns every permission
     * on regardless of WebSecurity. Any other level reads each flag with optBoolean, so a missing
     * key means false.
     */
    private void readSecurityParams(final JSONObject jsonObj) {
        final int adminLevel = jsonObj.getInt("AdminLevel");
        if (adminLevel < 0) {
            eventManager.showMessageDialog("Existing session valid, but user not logged in.");
        } else {
            loggedIn = true;
            final boolean isRootAdmin = adminLevel == 0;
            final JSONObject webSecurity = jsonObj.getJSONObject("WebSecurity");                
            userId = jsonObj.getString("UserName");
            launchAds = isRootAdmin || webSecurity.optBoolean("LaunchAds", false);
            createTrackAds = isRootAdmin || webSecurity.optBoolean("CreateTrackAds", false);
            forceCheckOut = isRootAdmin || webSecurity.optBoolean("ForceCheckOut", false);
            preflightAds = isRootAdmin || webSecurity.optBoolean("PreflightAd", false);
            proofAds = isRootAdmin || webSecurity.optBoolean("SendAdsToProof", false);
            routeAds = isRootAdmin || webSecurity.optBoolean("RouteAd", false);
            finalAds = isRootAdmin || webSecurity.optBoolean("FinalAd", false);
            ignoreAdSizeErrorOnProof = isRootAdmin || webSecurity.optBoolean("PrfIgnoreAdSizeError", false);
            ignoreAdSizeErrorOnFinal = isRootAdmin || webSecurity.optBoolean("FinIgnoreAdSizeError", false);
            fullUserName = jsonObj.getString("FullUserName");
            emailAddress = jsonObj.getString("EmailAddress");
                                
            eventManager.infoLog("User " + userId + " successfully logged in");
                                   
            // LauncherConfig may be a bare array of connection profiles or an object holding
            // connectionProfiles and an optional extensionsToPlace; a value of any other type is
            // ignored.
            final Object launcherConfig = jsonObj.get("LauncherConfig");
            if (launcherConfig != null && launcherConfig instanceof JSONArray) {
                readConnectionProfiles((JSONArray)launcherConfig);
            }
            else if (launcherConfig != null && launcherConfig instanceof JSONObject) {
                final JSONObject lc = ((JSONObject)launcherConfig);
                readConnectionProfiles(lc.getJSONArray("connectionProfiles"));
                readExtensionsToPlace(lc.optJSONArray("extensionsToPlace"));
            }
            // Both the SSH key work and the Track app request block until their threads finish, so
            // the gate opens and onLogin fires only after they complete.
            checkSSHKey();
            getTrackApps();                
            // successfully received a session id and logged in
            // let requests begin.
            sessionGate.open();
            eventManager.onLogin();
        }
        // Runs after either branch; a logged-in user without LaunchAds stays logged in and only
        // sees a warning dialog.
        if (loggedIn && !canLaunchAds()) {
            eventManager.showMessageDialog("You do not appropriate permissions to use this application.");
        }
    }
    
    /**
     * Sends the credentials with flags asking the server to include security params and launcher
     * config in the reply. A false response shows an invalid-credentials dialog and leaves
     * loggedIn false, so performLogin prompts again. A SessionException propagates so the caller
     * can fetch a new session and retry.
     */
    private void loginRequest(final AdLauncherEventManager.UserCredentials userCredentials) throws UnsupportedEncodingException, 
            CommunicationException, IOException, 
            MalformedURLException, 
            URISyntaxException, 
            SessionException {
        final JSONReplyManager replyManager = new JSONReplyManager();
        JSONObject responseObj;
        final URLBuilder urlBuilder = new URLBuilder(this,"user_login");     
        urlBuilder.addParam("login", userCredentials.getUserName());
        urlBuilder.addParam("password", userCredentials.getPassword());
        urlBuilder.addParam("sendsecurityparams", "true");
        urlBuilder.addParam("sendlauncherconfig", "true");
        try {
            responseObj = replyManager.readJSONReply(urlBuilder.getWebMainURL(true));
            if (!replyManager.getResponse()) {
                eventManager.showMessageDialog("Invalid user id or password.");
            } else {
                readSecurityParams(responseObj); 
            } 
        } catch (final LoginRequiredException ex) {
            // ignore
        }  
    }
    
    /**
     * Rechecks isOpen after each wakeup from await. On interrupt it logs and returns with the gate
     * still closed, and the caller continues anyway.
     */
    private void waitForGate() {
        while (!sessionGate.isOpen()) {
            try {
                eventManager.infoLog("Waiting for session gate.");
                sessionGate.await();
            } catch(InterruptedException ex) {
                eventManager.infoLog("Interrupted while waiting for session gate");
                return;
            }
        }
    }
    
    public void performLogin() throws MalformedURLException, IOException, URISyntaxException, CommunicationException {
        // checked and closed under the gate's lock: one login at a time
        synchronized (sessionGate) {
            // A closed gate means another thread is already logging in; this caller waits for it
            // to finish and returns rather than starting a second login.
            if (!sessionGate.isOpen()) {
                waitForGate();
                return;
            }           
            // close the session login gate
            while (sessionGate.isOpen()) {
                sessionGate.close();
            }  
        }
        loggedIn = false;
        AdLauncherEventManager.UserCredentials userCredentials = new AdLauncherEventManager.UserCredentials();
        // Repeats until readSecurityParams sets loggedIn. Invalid credentials or an SSO session
        // without a user leave it false, so the user is prompted again through the same
        // credentials object.
        while (!loggedIn) {
            eventManager.getUserLoginCredentials(userCredentials);
            if (userCredentials.getStatus() == AdLauncherEventManager.UserCredentials.Status.CANCELED)  {
                eventManager.infoLog("Login attempt canceled");
                sessionGate.open();
                eventManager.onLoginCanceled();
                return; 
            }
            else if (userCredentials.getStatus() == AdLauncherEventManager.UserCredentials.Status.SSO) {  
                // SSO path: fetch a fresh session, start sign-in on a background request, and
                // block until the event manager reports sign-in done. Then read the security
                // params for that session.
                getNewSession();
                ssoStartSignIn();
                eventManager.waitForSSOSignIn();
                loadExistingSession();
            }
            else {
                // A SessionException from the first attempt means the stored session is stale. One
                // retry follows with a new session; a second SessionException is only logged, and
                // the loop prompts again.
                try {
                    loginRequest(userCredentials);
                }
                catch (final SessionException ex) {
                    // old session, get a new one and retry
                    getNewSession();
                    try {
                        loginRequest(userCredentials);
                    } catch (final SessionException sessEx) {
                        eventManager.errorLog("Received session exception after getting new session", sessEx);
                    } finally {
                        sessionGate.open();
                    }
                } finally {
                    // Reopens the gate after every password attempt, including failed ones, so
                    // threads in waitForGate are released even while this loop keeps prompting.
                    sessionGate.open();
                }
            }
        }     
    }
    
    public void performLogOut() throws UnsupportedEncodingException, 
            CommunicationException, 
            IOException, 
            MalformedURLException, 
            URISyntaxException {
        // Does nothing unless logged in, and waits for any login or logout holding the gate before
        // closing it.
        if (!loggedIn) return;
        if (!sessionGate.isOpen()) waitForGate();
        while (sessionGate.isOpen()) {
            sessionGate.close();
        }  
        final JSONReplyManager replyManager = new JSONReplyManager();
        final URLBuilder urlBuilder = new URLBuilder(this);
        try { 
            eventManager.infoLog("Logging out user " + userId + "...");
            // The session id travels as a cookie on a POST with command=logout.
            ClientHttpRequest req = new ClientHttpRequest(urlBuilder.getWebMainURL(false));
            req.setCookie("session_id", getSessionId());
            req.postCookies();
            req.setParameter("command", "logout");
            replyManager.readJSONReply(req.post());
            // Local state is reset only after the server reply has been read; the caught
            // exceptions skip these steps, while the finally block still reopens the gate.
            resetSecurityParameters();
            eventManager.infoLog("Successfully logged out.");
            loggedIn = false;
            setSessionId("");
            // no WebSocket client exists unless one was established for this session
            if (wsClient != null) {
                wsClient.close();
                wsClient = null;
            }
            sessionGate.open();
            eventManager.onLogOut();
        } catch (SessionException | LoginRequiredException ex) {
            // do nothing, since we were logging out
        }
        finally {
            sessionGate.open();
        }
    }
    
    /**
     * Runs the Track application request on its own thread and waits for it; an interrupt is
     * logged and the wait is abandoned.
     */
    private void getTrackApps() {
        final Thread appThread = new Thread(new TrackAppInfoRequest(eventManager));
        appThread.start();    
        try {
            appThread.join();
        } catch (final InterruptedException ex) {
            eventManager.errorLog("Failed to get Track applications", ex);
        }
    }
    
    /**
     * Starts SSO sign-in on its own thread and waits only for the request to return; performLogin
     * then waits separately for the sign-in itself through waitForSSOSignIn.
     */
    private void ssoStartSignIn() {
        final Thread ssoThread = new Thread(new SSOStartSignInRequest(eventManager));
        ssoThread.start();    
        try {
            ssoThread.join();
        } catch (final InterruptedException ex) {
            eventManager.errorLog("Failed to start SSO Sign In", ex);
        }
    }
    
    /**
     * Asks the server for the security params of the current session. A SessionException marks the
     * session invalid and triggers getNewSession. A session without a logged-in user leaves
     * loggedIn false, so performLogin's loop prompts again.
     */
    public void loadExistingSession() throws MalformedURLException, IOException, URISyntaxException, CommunicationException {
        eventManager.infoLog("Fetching security params");
        final URLBuilder urlBuilder = new URLBuilder(this,"get_security_params");  
        urlBuilder.addParam("sendsecurityparams", "true");
        urlBuilder.addParam("sendlauncherconfig", "true");
        final JSONReplyManager replyManager = new JSONReplyManager();
        try {
            final JSONObject responseObj = replyManager.readJSONReply(urlBuilder.getWebMainURL(true));
            readSecurityParams(responseObj);
            if (!loggedIn) {
                throw new LoginRequiredException("Existing session valid, but no user logged in.");
            }
        } catch (SessionException ex) {
            getNewSession();
        } catch (LoginRequiredException ex) {
            // do nothing.. user got info message dialog in function called
        }
    }
    
    /**
     * Requests new_session and stores the returned id both here and as the last session id in
     * preferences. It then opens the WebSocket, whose logged_in filter uses that id. A
     * SessionException or LoginRequiredException is swallowed, leaving the previous id in place.
     */
    public void getNewSession() throws UnsupportedEncodingException, CommunicationException, IOException, MalformedURLException, URISyntaxException {
        
        eventManager.infoLog("Getting a new session");
        final JSONReplyManager replyManager = new JSONReplyManager();
        final URLBuilder urlBuilder = new URLBuilder(this,"new_session");
        try {
            final JSONObject responseObj = replyManager.readJSONReply(urlBuilder.getWebMainURL(false));
            setSessionId(responseObj.getString("sessionId"));
            eventManager.getPrefs().setLastSessionId(sessionId);
            eventManager.infoLog("Successfully got a new session");
            establishWebSocketConnection();
        } catch (final SessionException | LoginRequiredException ex) {
            //ignore
        }
    }
    
    /**
     * Exposes the same gate that login and logout close, so other code can wait on it.
     */
    public ThreadGate getSessionGate() {
        return sessionGate;
    }

}
