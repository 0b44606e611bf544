/*
 * Receives adlauncher: links from the operating system and turns checkout links into queued
 * check-out requests. run picks the platform: on macOS it registers this object as the
 * application's open-URI handler, and on Windows it starts a DDE server under the service name and
 * answers connect and execute callbacks. Both paths end in handleURI, which brings the frame to
 * the front, splits the action from the query and passes checkout parameters to handleCheckOut.
 * That method builds one CheckOutRequest per id and adds it to the event manager's queue manager,
 * which drops duplicates.
 */
package com.ralnoro.net;

import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenURIHandler;
import com.ralnoro.net.request.CheckOutRequest;
import com.ralnoro.ui.AdLauncherFrameEventManager;
import com.ralnoro.util.URLParser;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Ddeml;
import com.sun.jna.platform.win32.DdemlUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.OS;

public class AdLauncherOpenURIHandler implements OpenURIHandler, DdemlUtil.ConnectHandler, DdemlUtil.ExecuteHandler, Runnable {

    private final AdLauncherFrameEventManager eventManager;
    /**
     * Set only by run on Windows; onExecute reads and releases DDE data through it.
     */
    private DdemlUtil.StandaloneDdeClient server;
    private final String serviceName = "adlauncher";


    public AdLauncherOpenURIHandler(AdLauncherFrameEventManager eventManager) {
        this.eventManager = eventManager;
    }
    
    /**
     * Keys are matched case-insensitively, so AdId and ADID both count. Each key maps to a list,
     * so adid=3&adid=7 queues two requests. When both adid and orderid are present, only the ad
     * ids are queued. A url value is written to the preferences only while the stored web server
     * URL is empty, so it seeds that setting once and never overwrites it.
     */
    @SuppressWarnings("element-type-mismatch")
    private void handleCheckOut(Map<String, List<String>> params) {
        List<String> adIdList = null;
        List<String> orderIdList = null;
        
        for (String key : params.keySet()) {
            if (key.compareToIgnoreCase("adid") == 0) {
                adIdList = params.get(key);                
            } else if (key.compareToIgnoreCase("orderid") == 0) {
                orderIdList = params.get(key);                
            } else if (key.compareToIgnoreCase("url") == 0) {
                // If there is no web server URL in the preferences yet, take it from the request.
                if (this.eventManager.getPrefs().getWebServerURL().isEmpty()) {
                    this.eventManager.getPrefs().setWebServerURL(params.get(key).get(0));
                }
            } else {
                eventManager.infoLog("checkout request ignorning unknown key " + key);                
            }
        }

        // Ad ids take precedence; otherwise queue a check out for each order id
        if (adIdList != null) {
            for (String adIdStr : adIdList) {
                // A value that is not a decimal integer throws NumberFormatException, which
                // propagates out of handleURI.
                int adId = Integer.parseInt(adIdStr);
                eventManager.infoLog("AdLauncherOpenURIHandler:  queueing check of ad id " + adId);            
                CheckOutRequest req = new CheckOutRequest(adId, eventManager);
                eventManager.getQueueManager().addToQueue(req);
            }
        } else if (orderIdList != null) {
            for (String orderId : orderIdList) {
                eventManager.infoLog("AdLauncherOpenURIHandler:  queueing check of order id " + orderId);            
                CheckOutRequest req = new CheckOutRequest(orderId, eventManager);
                eventManager.getQueueManager().addToQueue(req);           
           }            
        }
    }

    public void handleURI(URI uri) {
        // uri format is adlauncher:action?key=value&key2=value2&.....&keyN=valueN
        // bring AdLauncher to the front
        this.eventManager.bringFrameToFront();

        // For an opaque URI such as adlauncher:checkout?adid=12&adid=15 the scheme-specific part
        // is checkout?adid=12&adid=15, giving action checkout and query adid=12&adid=15.
        String request = uri.getSchemeSpecificPart();

        // get whatever is in front of the question mark
        int queryStartIndex = request.indexOf("?");
        // A request without a query is dropped, after the frame has already been raised.
        if (queryStartIndex == -1) {
            return;
        }
        String action = request.substring(0,queryStartIndex);
        String query = request.substring(queryStartIndex+1);
        eventManager.infoLog("AdLauncherOpenURIHandler:  action is " + action);            

        try {
            Map<String,List<String>> params = URLParser.splitQuery(query);
            
            // Any action other than checkout is logged above and otherwise ignored.
            if (action.equals("checkout")) {
                this.handleCheckOut(params);
            }
                    
        } catch (UnsupportedEncodingException ex) {
            eventManager.errorLog("Encoding exception in AdLauncher URL '" + uri.toString() + "'", ex);
        }
    }

    @Override
    public void openURI(AppEvent.OpenURIEvent openURIEvent) {
        handleURI(openURIEvent.getURI());
    }
    
    @Override
    public boolean onConnect(int i, Ddeml.HSZ hszTopic, Ddeml.HSZ hszService, Ddeml.CONVCONTEXT ccontext, boolean bln) {
        // Accepts every incoming DDE conversation regardless of topic or service.
        return true;
    }

    @Override
    public int onExecute(int i, Ddeml.HCONV hconv, Ddeml.HSZ hszTopic, Ddeml.HDDEDATA hddedata) {
        // The command is read as a UTF-16 string from the start of the DDE data. DDE_FACK tells
        // the client the command was handled, and DDE_FNOTPROCESSED tells it the text was not a
        // valid URI. The data handle is released in the finally block in both cases.
        final Pointer[] pointer = new Pointer[] {server.accessData(hddedata, null)};
        try {
            String commandString = pointer[0].getWideString(0);
            URI uri = new URI(commandString);
            handleURI(uri);            
            return Ddeml.DDE_FACK;
        } catch (URISyntaxException ex) {
            eventManager.errorLog("Invalid URI syntax", ex);
            return Ddeml.DDE_FNOTPROCESSED;
        } finally {
            synchronized (pointer) {
                server.unaccessData(hddedata);
            }
        }
    }
    
    @Override
    public void run() {
        if (OS.isFamilyMac()) {
            Application app = Application.getApplication();

            app.setOpenURIHandler(this);
            
            eventManager.infoLog("Registered open URI handler for Mac.");
        } else if (OS.isFamilyWindows()) {
            // register for DDE
            server = new DdemlUtil.StandaloneDdeClient();
            server.registerConnectHandler(this);
            server.registerExecuteHandler(this);
            server.initialize(Ddeml.APPCMD_FILTERINITS | Ddeml.CBF_SKIP_ALLNOTIFICATIONS);
            server.nameService(serviceName, Ddeml.DNS_REGISTER);
 
            eventManager.infoLog("Registered open URI handler for Windows.");
        }        
    }
}
