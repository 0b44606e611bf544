package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.URLBuilder;

import java.util.Locale;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Routes an ad to a User, Group, or Station.
 * @ui.server_cmd route_ad
 */
public class RouteRequest extends AdRequest implements Runnable {

    /**
     * Describes which class of object an ad is being routed to.
     */
    public enum RouteType {USER, GROUP, STATION}
    
    /**
     * Determines the behavior of the dialog operations if there are certain warnings 
     * pertaining to the ad.
     */
    private enum VerifyStatus {OK, FORCE, CANCEL};

    /**
     * routeType and routeId are only read when paginate is false; with paginate true an empty
     * targetloc is sent.
     */
    private final RouteType routeType; 
    private final String routeId;  
    private final boolean verifyRoute;   
    private final boolean paginate;
    
    /**
     * Constructor allows callers to specifiy ad by ad id and order id.
     * @param adId
     * @param orderId
     * @param routeType
     * @param routeId
     * @param verifyRoute
     * @param paginate
     * @param eventManager 
     */
    public RouteRequest(int adId, String orderId, RouteType routeType, String routeId,
            boolean verifyRoute, boolean paginate, 
            AdLauncherEventManager eventManager) {
        super(adId, orderId, eventManager);
        this.routeType = routeType;
        this.routeId = routeId;
        this.verifyRoute = verifyRoute;
        this.paginate = paginate;
    }
    
    /**
     * Routes ad by ad id.
     * @param adId
     * @param routeType
     * @param routeId
     * @param verifyRoute
     * @param paginate
     * @param eventManager 
     */
    public RouteRequest(int adId, RouteType routeType, String routeId,
            boolean verifyRoute, boolean paginate,
            AdLauncherEventManager eventManager) {
        super(adId, eventManager);
        this.routeType = routeType;
        this.routeId = routeId;
        this.verifyRoute = verifyRoute;
        this.paginate = paginate;
    }
            
    /**
     * Routes ad by order id.
     * @param orderId
     * @param routeType
     * @param routeId
     * @param verifyRoute
     * @param paginate
     * @param eventManager 
     */
    public RouteRequest(String orderId, RouteType routeType, String routeId, 
            boolean verifyRoute, boolean paginate, 
            AdLauncherEventManager eventManager) {
        super(orderId, eventManager);
        this.routeType = routeType;
        this.routeId = routeId;
        this.verifyRoute = verifyRoute;
        this.paginate = paginate;
    }

    /**
     * Routes an ad without specifying ad id or order id.
     * @param routeType
     * @param routeId
     * @param verifyRoute
     * @param paginate
     * @param eventManager 
     */
    public RouteRequest(RouteType routeType, String routeId, 
            boolean verifyRoute, boolean paginate, 
            AdLauncherEventManager eventManager) {
        super(eventManager);
        this.routeType = routeType;
        this.routeId = routeId;
        this.verifyRoute = verifyRoute;
        this.paginate = paginate;
    }
    
    /**
     * Returns the targetloc parameter for the given route type and id.
     * @param routeType
     * @param routeId
     * @return
     * @throws Exception 
     */
    public static String getRouteTargetLoc(RouteType routeType, String routeId) 
            throws Exception {
        // Builds a one-letter type prefix plus the id, e.g. GROUP with "42" gives "G42". A null
        // route type throws before the switch.
        String targetLoc = "";
        if (routeType == null) {
            throw new Exception("Invalid route type specified.");
        }
        else {
            switch(routeType) {
                case USER : targetLoc = "U"; break;
                case STATION : targetLoc = "S"; break;
                case GROUP : targetLoc = "G"; break;
                default : throw new Exception("Invalid route type specified.");
            }
        }
        return targetLoc + routeId;
    }
            
    /**
     * Check the response object for errors and warnings.
     * @param replyManager
     * @param isVerify
     * @return
     * @throws Exception 
     */
    private boolean checkResponse(JSONReplyManager replyManager, boolean isVerify) throws Exception {
        // A failed reply aborts with the server's message before any status is read.
        if (!replyManager.getResponse()) {
            throw new Exception(replyManager.getMessage());
        }

        JSONObject jsonReply = replyManager.getWebResponse();
        JSONArray adStatusArray = jsonReply.optJSONArray("AdStatuses");

        // A commit reply without statuses counts as success, but a verify reply must carry at
        // least one, because the warnings below depend on it.
        if (!isVerify && (adStatusArray == null || adStatusArray.size() < 1)) {
            return true; 
        }
        else if (isVerify && (adStatusArray == null || adStatusArray.size() < 1)) {
            throw new Exception("Invalid response from server.");
        }

        // Only the first status is examined.
        JSONObject adStatus = adStatusArray.getJSONObject(0); 

        if (adStatus.getBoolean("haserror")) {
            throw new Exception("Failed to route ad.\n" + adStatus.getString("translatedmessage"));
        }
        else if (isVerify) {    
            String resizeStatus = adStatus.getString("resizestatus");
            String pagination = adStatus.getString("pagination");
            boolean paginationFile = adStatus.getBoolean("paginationfile");
            
            String title =  "";
            String confirmMessage =  "";
            final String continueMsg = "\nContinue with route?";
            boolean needConfirmation = false;
                
            // Upper-cased with a fixed English locale so the code comparison does not depend on
            // the default locale.
            resizeStatus = resizeStatus.toUpperCase(Locale.ENGLISH);
            
            // An empty status or any of these codes means there is no size problem, so only the
            // lock and pagination warnings apply.
            if (resizeStatus.equals("") || 
                    resizeStatus.equals("SC_WEBMSG_INVALID_TYPE") || 
                    resizeStatus.equals("SC_WEBMSG_WITHIN_PARAMS") ||
                    resizeStatus.equals("SC_WEBMSG_RESIZE_PARAMS") ||
                    resizeStatus.equals("SC_WEBMSG_RESIZED") ||
                    resizeStatus.equals("SC_WEBMSG_NO_CHECK")) {
                
                /**
                 * No size check error; warn about checkout, markup and pagination conditions.
                 */
                if (adStatus.getBoolean("ischeckedout")) {
                    // The checks are exclusive and ranked: checked out beats markup lock, which
                    // beats the pagination cases, so at most one warning is shown.
                    needConfirmation = true;
                    title = "Ad Checked Out";
                    confirmMessage = "Ad is currently checked out by " + adStatus.getString("islockedby") + ".";
                }
                else if (adStatus.getBoolean("islocked")) {
                    needConfirmation = true;
                    title = "Markup In Progress";
                    confirmMessage = "Ad is currently being proofed by " + adStatus.getString("islockedby") + ".";
                }
                else if (pagination.equals("remove") && paginationFile) {
                    needConfirmation = true;
                    title = "Ad Assigned To Final Station";
                    confirmMessage = "By routing this ad you will remove its image file from pagination.";
                }
                else if (pagination.equals("send") && !paginationFile) {
                    needConfirmation = true;
                    title = "Missing Image";
                    confirmMessage = "There is no image file for this ad.";
                }
            } 
            else {
                /**
                 * Size check errors prompt for an override only if the session allows 
                 * ignoring them; otherwise the translated message is thrown.
                 */
                confirmMessage = adStatus.getString("translatedmessage");
                // If the session allows the override, the resize message is offered for
                // confirmation; otherwise the translated message is thrown.
                if (getEventManager().getSessionManager().canIgnoreAdSizeErrorOnFinal()) {
                    needConfirmation = true;
                    title = "Size Check Error";
                    confirmMessage = adStatus.getString("resizemessage");
                }
                else {
                    throw new Exception(confirmMessage);
                }
            }
            
            // The dialog answer becomes the result, and false stops run before the commit. With no
            // warning the method returns true.
            if (needConfirmation) {
                return getEventManager().questionDialog(title, 
                        confirmMessage+continueMsg);
            }
        }
        return true;
    }

    /**
     * Verifies the route with the server without committing it.
     * @throws Exception 
     */
    private boolean verifyRoute() throws LoginRequiredException, SessionException, Exception {
        // Sends route_ad without commit, so the server only reports statuses for the checks in
        // checkResponse.
        String targetLoc = "";
        if (!paginate)
            targetLoc = getRouteTargetLoc(routeType, routeId);

        URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "route_ad");
        urlBuilder.addParam("adid", getAdId());
        urlBuilder.addParam("targetloc", targetLoc);
        urlBuilder.addParam("paginate", paginate);

        JSONReplyManager replyManager = new JSONReplyManager();
        replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

        return checkResponse(replyManager, true);
    }

    /**
     * Route ad.
     * @throws Exception 
     */
    private boolean routeAd() throws LoginRequiredException, SessionException, Exception {
        String targetLoc = "";
        if (!paginate)
            targetLoc = getRouteTargetLoc(routeType, routeId);

        URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "route_ad");
        urlBuilder.addParam("adid", getAdId());
        urlBuilder.addParam("targetloc", targetLoc);
        // commit=true is the only parameter that differs from the verify request.
        urlBuilder.addParam("commit", "true");
        urlBuilder.addParam("paginate", paginate);

        JSONReplyManager replyManager = new JSONReplyManager();
        replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

        // Checked as a non-verify reply, so no dialogs appear here, and run ignores the returned
        // value.
        return checkResponse(replyManager, false);
    }

    /**
     * Overrides Runnable.run method to execute route functionality.  Not
     * meant to be called directly.
     */
    @Override
    public void run() {
        try {
            // Called before getAdId and getOrderId are used for the log and the progress monitor.
            getAdIds();
            
            logToEventManager("Routing ad " + getOrderId());
            getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
            getEventManager().updateAdProgressMonitor(getAdId(), "Verifying route");
            if (verifyRoute) {
                // A declined route returns without calling onRouteSuccess or onRouteError, though
                // finally still removes the monitor.
                if (!verifyRoute()) {
                    logToEventManager("Route canceled.");
                    return;
                }
                getEventManager().updateAdProgressMonitor(getAdId(), "Routing ad");
                routeAd();
            }
            else {
                routeAd();
            }
            getEventManager().onRouteSuccess();
        }
        catch (LoginRequiredException ex) {
            handleLoginRequiredException();
            return;
        }
        catch (SessionException ex) {
            handleSessionException();
            return;
        }
        catch (Exception ex) {
            // Other failures, including errors thrown by checkResponse, reach the UI only through
            // onRouteError.
            getEventManager().onRouteError(ex.getMessage());
            return;
        }
        finally {
            // Runs on every exit, including cancel and every caught exception.
            getEventManager().removeAdProgressMonitor(getAdId());
        }
    } 
}
