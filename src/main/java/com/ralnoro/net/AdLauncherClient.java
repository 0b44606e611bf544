/*
 * WebSocket client that subscribes to server events with JSON-RPC register requests and turns
 * incoming notifications into UI actions through the event manager. Event filters are kept in a
 * list, so filters added before the connection opens are sent when onOpen runs. Closing the
 * connection empties the list, so filters must be registered again for a new connection. Incoming
 * messages are dispatched on the event name found in params.filter.
 */
package com.ralnoro.net;

import com.ralnoro.net.request.RefreshRequest;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.ui.AdLauncherFrameEventManager;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.handshake.ServerHandshake;

public class AdLauncherClient extends WebSocketClient {

    private final AdLauncherEventManager eventManager;
    /**
     * A copy-on-write list lets onOpen iterate over a snapshot while registerEvent adds filters
     * from another thread.
     */
    private final List<HashMap<String, String>> eventFilterList;

    public AdLauncherClient(URI serverURI, AdLauncherEventManager eventManager) {
        super(serverURI);
        this.eventManager = eventManager;
        eventFilterList = new CopyOnWriteArrayList<>();
    }

    /**
     * Sends a message of the form {"jsonrpc":"2.0","method":"register","params":{...}}, with each
     * filter entry copied into params.
     */
    private void sendRegister(HashMap<String, String> eventFilter) {
        JSONObject reqObj = new JSONObject();
        JSONObject params = new JSONObject();

        reqObj.element("jsonrpc", "2.0");
        reqObj.element("method", "register");
        for (String key : eventFilter.keySet()) {
            params.element(key, eventFilter.get(key));
        }
        reqObj.element("params", params);

        this.send(reqObj.toString());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        eventManager.infoLog("AdLauncherClient:  Connected.");
        // Register the event filters that were added before the connection opened.
        for (HashMap<String, String> eventFilter : eventFilterList) {
            sendRegister(eventFilter);
        }
    }

    @Override
    public void onMessage(String message) {
        eventManager.infoLog("AdLauncherClient:  Message received.");
        eventManager.infoLog(message);

        // The message must contain a params object with a filter object inside it, or
        // getJSONObject throws. A missing event or message reads as an empty string.
        JSONObject obj = (JSONObject) JSONSerializer.toJSON(message);
        JSONObject params = obj.getJSONObject("params");
        JSONObject filter = params.getJSONObject("filter");
        String event = filter.optString("event");
        String messageStr = params.optString("message");

        // A pickup overwrite matters only when the local copy of the ad is checked out: the user
        // is warned, the frame is raised if the manager has one, and a refresh is queued. Any
        // event other than the two handled here is ignored.
        if (event.equals("pickup_overwrite")) {
            int adId = filter.optInt("adId");
            Ad ad = eventManager.getAdByAdId(adId);
            if (ad.isCheckedOut()) {
                messageStr += "\nThis ad must be checked out again to continue working on it.";
                eventManager.showWarningDialog("Pickup Overwrite Occurred", messageStr);
                if (eventManager instanceof AdLauncherFrameEventManager) {
                    ((AdLauncherFrameEventManager) eventManager).bringFrameToFront();
                }
                // Refresh the available ads.
                eventManager.getQueueManager().addToQueue(new RefreshRequest(eventManager));
            }
        } else if (event.equals("logged_in")) {
            eventManager.ssoSignInComplete();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        eventManager.infoLog("AdLauncherClient:  Connection closed.");
        // Filters do not survive a closed connection, so they must be registered again before a
        // new connection opens.
        eventFilterList.clear();
    }

    @Override
    public void onError(Exception ex) {
        eventManager.infoLog("AdLauncherClient:  Error.");
        eventManager.infoLog(ex.getMessage());
    }

    /**
     * Stores a copy of the filter, so later changes to filterMap do not alter the stored entry.
     * The filter is sent at once only if the socket is already open; otherwise onOpen sends it.
     */
    public void registerEvent(HashMap<String, String> filterMap) {
        ReadyState readyState = getReadyState();
        HashMap<String, String> newMap = new HashMap<>(filterMap);
        eventFilterList.add(newMap);
        if (readyState == ReadyState.OPEN) {
            sendRegister(filterMap);
        }
    }
}
