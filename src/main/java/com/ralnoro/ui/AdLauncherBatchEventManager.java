/*
 * Runs the launcher without a GUI. start launches the mediator thread, sets up a session and
 * login, then waits for that thread and exits the JVM with the mediator's exit status. Once logged
 * in, onLogin turns the command-line arguments into one ad request and queues it. Dialog text and
 * logs are printed to standard output and questions are answered yes. The check-out, check-in,
 * export, route, preflight and proof outcome callbacks queue an ExitRequest with status 0 or 1, so
 * a run ends after one action. Progress monitors are JGit text monitors kept per ad id.
 */
package com.ralnoro.ui;

import com.ralnoro.net.request.AdRequest;
import com.ralnoro.net.request.CheckInRequest;
import com.ralnoro.net.request.CheckOutRequest;
import com.ralnoro.net.request.ExitRequest;
import com.ralnoro.net.request.ExportRequest;
import com.ralnoro.net.request.PreflightRequest;
import com.ralnoro.net.request.RouteRequest;

import java.io.Console;
import java.util.HashMap;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.TextProgressMonitor;

public class AdLauncherBatchEventManager extends AdLauncherEventManager {
    /**
     * Maps each ad id to its text progress monitor; an id that is absent yields null from
     * getAdProgressMonitor.
     */
    private final HashMap<Integer, TextProgressMonitor> adProgressMap;
  
    AdLauncherBatchEventManager() {
        super();
        adProgressMap = new HashMap<>();
    }
    
    @Override
    public void start() {
        // The mediator thread is started first so that it is already running before any request is
        // queued during login.
        final Thread mediatorThread = new Thread(this.getMediator());
        mediatorThread.start();
        
        try {
            // Reusing a saved session needs both the -autologin flag and an established session;
            // otherwise a new session is requested, and a login is performed only when the session
            // is not already logged in.
            if (getAdLauncherArgs().isAutoLogin() && getSessionManager().isSessionEstablished()) {
                getSessionManager().loadExistingSession();
            } else {
                getSessionManager().getNewSession();
            }
            
            if (!getSessionManager().isLoggedIn()) {
                getSessionManager().performLogin();
            }
        } catch (Exception ex) {
            // On failure, only an ExitRequest with status 1 is queued; execution still falls
            // through to the join below.
            System.out.println("Failed to establish a session.\n" + ex.getMessage());
            exitBatchMode(1);
        }

        try {
            // An interrupt while waiting is ignored, and control goes straight to the exit call.
            mediatorThread.join();
        } catch (InterruptedException ex) {
        }

        // Exits the JVM, so start never returns normally; the status is whatever the mediator
        // reports.
        Runtime.getRuntime().exit(getMediator().getExitStatus());
    }
    
    private void getUserLoginCredentialsFromConsole(UserCredentials userCredentials) {
        Console c = System.console();
        // System.console is null when the JVM has no interactive console, for example when input
        // is redirected; the credentials are then marked CANCELED.
        if (c == null) {
            System.out.println("No console.");
            userCredentials.setStatus(UserCredentials.Status.CANCELED);
        } else {
            userCredentials.setUserName(c.readLine("User Name:"));
            // readPassword returns a char array, which is turned into the String that
            // UserCredentials stores.
            userCredentials.setPassword(new String(c.readPassword("Password:")));
            userCredentials.setStatus(UserCredentials.Status.CONFIRMED);
        }
    }
    
    @Override
    public void waitForSSOSignIn() {
        // Return immediately, SSO not supported
    }
    
    @Override
    public void ssoSignInComplete() {
        // Return immediately, SSO not supported
    }

    /**
     * Does not exit directly: it queues an ExitRequest carrying the status and returns to the
     * caller, which is why callers return right after it.
     */
    private void exitBatchMode(int status) {
        this.getQueueManager().addToQueue(new ExitRequest(this, status));
    }
    
    @Override
    public boolean checkForMainImage() {
        return false;
    }

    /**
     * A fresh UserCredentials starts as CANCELED, so with -autologin and the remember-me
     * preference both set, the first request uses the stored user name and password.
     */
    @Override
    public void getUserLoginCredentials(UserCredentials userCredentials) {
        // The remembered credentials are sent once: after a refusal, the console is asked.
        if (getAdLauncherArgs().isAutoLogin() && getPrefs().getRememberMe()
                && userCredentials.getStatus() != UserCredentials.Status.CONFIRMED) {
            userCredentials.setUserName(this.getPrefs().getUserName());
            userCredentials.setPassword(this.getPrefs().getPassword());
            userCredentials.setStatus(UserCredentials.Status.CONFIRMED);
        } else {
            getUserLoginCredentialsFromConsole(userCredentials);
        }
    }

    @Override
    public void editPreferences() {
        // Preferences can be set up only interactively, so the run ends with status 1.
        System.out.println("AdLauncher preferences are not configured, please run this application in GUI mode to configure.");
        exitBatchMode(1);
    }

    @Override
    public void onLogin() {        
        // -1 marks that no ad id was given.
        int adId = -1;
        String orderId = "";

        // -adid wins over -orderid, so when both are given the order id is ignored. An -adid of
        // "-1" parses to the sentinel and leaves orderId empty, so it ends in the missing-argument
        // error below.
        if (!getAdLauncherArgs().getAdId().isEmpty()) {
           try {
               adId = Integer.parseInt(getAdLauncherArgs().getAdId());
           } catch (NumberFormatException ex) {
               System.out.println("Argument '-adid' must be a number.");
               exitBatchMode(1);
               return;
           }
        } else if (!getAdLauncherArgs().getOrderId().isEmpty()) {
           orderId = getAdLauncherArgs().getOrderId();
        }
        
        if (adId == -1 && orderId.isEmpty()) {
           System.out.println("Must specify '-adid' or '-orderid' to perform an action on ad.");
           exitBatchMode(1);
           return;
        }
        
        // The empty-command and unrecognized-command branches only queue an exit and fall through
        // with req still null, so the null check below queues nothing more.
        final String command = getAdLauncherArgs().getCommand();
        AdRequest req = null;
        
        if (command.isEmpty()) {
            System.out.println("Argument '-command' is reuqired when running in batch mode.");
            exitBatchMode(1);
        } else if (command.equals("checkout")) {
            req = new CheckOutRequest(this);
        } else if (command.equals("checkin")) {
            req = new CheckInRequest(this);
        } else if (command.equals("export")) {  
            final String deliveryMethod = getAdLauncherArgs().getDeliveryMethod();
            if (deliveryMethod.isEmpty()) {
                System.out.println("Argument '-deliverymethod' is required when using command 'export'.");
                exitBatchMode(1);
                return;
            }
            req = new ExportRequest(deliveryMethod, this);
        } else if (command.equals("preflight")) {  
            req = new PreflightRequest(this);      
        } else if (command.equals("route")) {
            // Each non-empty target id adds one to the count and overwrites the type, so the last
            // one wins. The count check then rejects zero or several: -userid 5 with -groupid 7
            // gives 2 and exits with status 1.
            int numRoutesSupplied = 0;
            final String userId = getAdLauncherArgs().getUserId();
            final String groupId = getAdLauncherArgs().getGroupId();
            final String stationId = getAdLauncherArgs().getStationId();
            
            RouteRequest.RouteType routeType = null;
            String routeId = "";
            if (!userId.isEmpty()) {
                numRoutesSupplied++;
                routeType = RouteRequest.RouteType.USER;
                routeId = userId;
            }
            if (!groupId.isEmpty()) {
                numRoutesSupplied++;
                routeType = RouteRequest.RouteType.GROUP;
                routeId = groupId;
            }
            if (!stationId.isEmpty()) {
                numRoutesSupplied++;
                routeType = RouteRequest.RouteType.STATION;
                routeId = stationId;
            }
            
            if (numRoutesSupplied != 1) {
                System.out.println("Exactly one of '-userid', '-groupid', or '-stationid' is required when using command 'route'.");
                exitBatchMode(1);
                return;
            }
            req = new RouteRequest(routeType, routeId, false, false, this);
        } else {
            System.out.println("Unrecognized command " + command);
            exitBatchMode(1);
        }
        
        if (req != null) {
            // The request targets the ad by id when one was parsed, otherwise by the order id that
            // was checked as non-empty above.
            if (adId != -1) {
                req.setAdId(adId);
            } else {
                req.setOrderId(orderId);
            }
            this.getQueueManager().addToQueue(req);
        }
    }

    @Override
    public void onLoginCanceled() {
        // A canceled login ends the run with status 0, not as an error.
        exitBatchMode(0);
    }

    @Override
    public void onLogOut() {
        System.out.println("Logged out.");
    }

    @Override
    public void infoLog(String msg) {
        System.out.println(msg);
    }
    
    @Override
    public void errorLog(String msg, Exception ex) {
        System.out.println("Error: " + msg);
        System.out.println(ExceptionUtils.getStackTrace(ex));
    }

    @Override
    public void showMessageDialog(String msg) {
        System.out.println(msg);
    }

    @Override
    public void showInformationDialog(String title, String msg) {
        System.out.println("Info:  " + title);
        System.out.println(msg);
    }

    @Override
    public void showWarningDialog(String title, String msg) {
        System.out.println("Warning:  " + title);
        System.out.println(msg);
    }

    @Override
    public void showErrorDialog(String title, String msg) {
        System.out.println("Error:  " + title);
        System.out.println(msg);
    }

    @Override
    public boolean questionDialog(String title, String msg) {
        // Batch mode never waits for an answer: it prints the question and always answers yes.
        System.out.println(title);
        System.out.println(msg);
        System.out.println("Automatically responding yes to continue.");
        return true;
    }

    @Override
    public boolean questionDialog(String title, String msg, String noStr, String yesStr) {
        System.out.println(title);
        System.out.println(msg);
        // With custom labels, yesStr appears only in the printed message; the result is always
        // true.
        System.out.println("Automatically responding " + yesStr + " to continue.");
        return true;
    }

    @Override
    public void onRefreshSuccess() {
        // No GUI elements to update in batch mode
    }
    
    @Override
    public void createAdProgressMonitor(int adId, String orderId) {
        // A second call for the same ad id replaces the earlier monitor.
        adProgressMap.put(adId, new TextProgressMonitor());
    }
    
    @Override
    public ProgressMonitor getAdProgressMonitor(int adId) {
        return adProgressMap.get(adId);
    }
    
    @Override
    public void updateAdProgressMonitor(int adId, String msg) {
        // Only prints the message; the map and any monitor are left untouched.
        System.out.println(msg);
    }
    
    @Override
    public void removeAdProgressMonitor(int adId) {
        // After removal, getAdProgressMonitor returns null for this id.
        adProgressMap.remove(adId);
    }

    @Override
    public void onCheckOutSuccess(int adId, String orderId, boolean hasMarkup) {
        // The ad id, order id and markup flag are not used here; success prints a message and
        // queues exit status 0.
        System.out.println("Check out completed successfully.");
        exitBatchMode(0);
    }

    @Override
    public void onCheckOutCancel() { 
        // Cancellation counts as a normal end, with status 0.
        System.out.println("Check out canceled.");
        exitBatchMode(0);
    }

    @Override
    public void onCheckOutError(String msg) {
        System.out.println(msg);
        exitBatchMode(1); 
    }

    @Override
    public void onCheckInSuccess() {
        System.out.println("Check in completed successfully.");
        exitBatchMode(0); 
    }

    @Override
    public void onCheckInError(String msg) {
        System.out.println(msg);
        exitBatchMode(1); 
    }

    @Override
    public boolean verifyFilesToDelete(AdDirCleanupParams adDirCleanupParams) {
        return true; // Delete all files by default when running in batch mode
    }
    
    @Override
    public void onExportSuccess() {
        System.out.println("Export completed successfully.");
        exitBatchMode(0);
    }

    @Override
    public void onExportError(String msg) {
        System.out.println(msg);
        exitBatchMode(1);
    }

    @Override
    public void onRouteSuccess() {
        System.out.println("Route completed successfully.");
        exitBatchMode(0);
    }

    @Override
    public void onRouteError(String msg) {
        System.out.println(msg);
        exitBatchMode(1);
    }

    @Override
    public void onPreflightSuccess() {
        System.out.println("Preflight command completed successfully.");
        exitBatchMode(0);
    }
    
    @Override
    public void onPreflightError(String msg) {
        System.out.println(msg);
        exitBatchMode(1);
    }

    @Override
    public void onProofSuccess() {
        System.out.println("Ad successfully sent to proof.");
        exitBatchMode(0);
    }

    @Override
    public void onProofError(String msg) {        
        System.out.println(msg);
        exitBatchMode(1);
    }
    

    @Override
    public void onArtSearchResultLoad(ArtSearchResult result) {
        // Not needed in batch mode
    }

    
    @Override
    public void onArtSearchResultSuccess(int numResults) {
        // Not needed in batch mode
    }
    
    @Override
    public void onArtSearchFailure(String msg) {
        // Not needed in batch mode
    }

    @Override
    public void onArtDirUpdateSuccess(String[] dirs) {
        // Not needed in batch mode
    }

    @Override
    public void onArtDirReqSuccess(String rootDir) {
        // Not needed in batch mode
    }

    @Override
    public void onArtDirReqFailure() {
        // Not needed in batch mode
    }
}
