/*
 * Stand-in for the WeDesign ad-tracking web server, which is not part of this
 * project. It serves what AdLauncher calls: the spice.pl web commands, the /ws2
 * WebSocket on the same port, git over SSH for the ad folders (AdRepositories)
 * and the art catalogue (ArtCatalogue). Its state comes from one data file
 * (stubs/wedesign/data.json), read at start and kept in memory. SSO sign in is
 * a plain stand-in page that signs the session in as the data file's ssoUser.
 *
 *   mvn -q exec:java -Dexec.args="--http-port=8080 --ssh-port=2222 --host=localhost"
 */
package com.wedesign.stub;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.eclipse.jgit.lib.Constants;

public class WeDesignServer {

    private static final List<String> SIZE_OK = List.of("", "SC_WEBMSG_INVALID_TYPE", "SC_WEBMSG_WITHIN_PARAMS",
            "SC_WEBMSG_RESIZE_PARAMS", "SC_WEBMSG_RESIZED", "SC_WEBMSG_NO_CHECK");

    /** An ad and what has happened to it since the start. */
    public static class AdState {
        public final JSONObject data;
        public final Map<String, Date> checkouts = new LinkedHashMap<>();
        public final List<String> exports = new ArrayList<>();
        public final List<String> preflights = new ArrayList<>();
        public String proofUser = null;
        public Date proofDate = null;
        public Date lastWorked;
        public String location;

        AdState(JSONObject data) throws Exception {
            this.data = data;
            this.lastWorked = parseDate(data.getString("dateTime"));
            this.location = data.optString("location", "");
        }

        public int getAdId() {
            return data.getInt("adId");
        }

        public String getOrderId() {
            return data.getString("orderId");
        }
    }

    private static class WsConnection {
        final WsContext ctx;
        final List<JSONObject> filters = new CopyOnWriteArrayList<>();
        volatile String sessionId = "";

        WsConnection(WsContext ctx) {
            this.ctx = ctx;
        }
    }

    private final JSONObject data;
    private final File dataDir;
    private final String host;
    private final Javalin app;
    private final AdRepositories repos;
    private final ArtCatalogue art;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, AdState> ads = new LinkedHashMap<>();
    private final Map<String, WsConnection> wsConnections = new ConcurrentHashMap<>();
    private volatile String version;

    public WeDesignServer(File dataFile, File workDir, String host, int httpPort, int sshPort) throws Exception {
        this.data = (JSONObject) JSONSerializer.toJSON(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.dataDir = dataFile.getAbsoluteFile().getParentFile();
        this.host = host;
        this.version = data.getString("adlauncherVersion");
        this.repos = new AdRepositories(workDir, host, sshPort);
        this.art = new ArtCatalogue(data.getJSONArray("art"));
        JSONArray adArray = data.getJSONArray("ads");
        for (int i = 0; i < adArray.size(); i++) {
            AdState ad = new AdState(adArray.getJSONObject(i));
            ads.put(ad.getAdId(), ad);
            Map<String, byte[]> files = new LinkedHashMap<>();
            JSONObject fileObj = ad.data.getJSONObject("files");
            for (Object name : fileObj.keySet()) {
                files.put((String) name, fileObj.getString((String) name).getBytes(StandardCharsets.UTF_8));
            }
            repos.create(ad.getOrderId(), files, ad.lastWorked);
        }
        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.jetty.defaultHost = host;
            config.jetty.defaultPort = httpPort;
            config.jetty.modifyWebSocketServletFactory(factory -> factory.setIdleTimeout(java.time.Duration.ofDays(1)));
        });
        app.get("/cgi-bin/scs/{app}/spice.pl", this::spice);
        app.post("/cgi-bin/scs/{app}/spice.pl", this::spice);
        app.get("/adlauncher/adlauncher.properties", ctx -> ctx.result("version=" + version + "\n"));
        app.post("/adlauncher/adlauncher.properties", ctx -> ctx.result("version=" + version + "\n"));
        app.get("/adlauncher/", ctx -> ctx.html(page("AdLauncher", "AdLauncher " + version + " download page.")));
        app.get("/scs_bs/", ctx -> ctx.html(page("WeDesign", "WeDesign pages (account settings, ad notes).")));
        app.get("/sso/login", this::ssoLogin);
        app.ws("/ws2", ws -> {
            ws.onConnect(ctx -> wsConnections.put(ctx.sessionId(), new WsConnection(ctx)));
            ws.onClose(ctx -> wsConnections.remove(ctx.sessionId()));
            ws.onMessage(ctx -> register(wsConnections.get(ctx.sessionId()), ctx.message()));
        });
    }

    public void start() throws Exception {
        repos.start();
        app.start();
    }

    public void stop() throws Exception {
        app.stop();
        repos.stop();
    }

    public int getHttpPort() {
        return app.port();
    }

    public String getURL() {
        return "http://" + host + ":" + getHttpPort();
    }

    public AdRepositories getRepositories() {
        return repos;
    }

    public AdState getAd(int adId) {
        return ads.get(adId);
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The signed-in user of a session, or null. */
    public String getUserOfSession(String sessionId) {
        String login = sessions.get(sessionId);
        return login == null || login.isEmpty() ? null : login;
    }

    /** Forgets every session, as a restarted server would. */
    public void forgetSessions() {
        sessions.clear();
    }

    // ---------------------------------------------------------------- helpers

    static Date parseDate(String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.parse(s);
    }

    static String formatDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
    }

    private static String param(Context ctx, String name) {
        String value = ctx.formParam(name);
        if (value == null) {
            value = ctx.queryParam(name);
        }
        return value == null ? "" : value;
    }

    private static JSONObject reply(boolean ok, String message, String translated) {
        JSONObject response = new JSONObject();
        response.element("Response", ok);
        response.element("Message", message);
        response.element("TranslatedMessage", translated);
        return response;
    }

    private static JSONObject ok() {
        return reply(true, "", "");
    }

    private static JSONObject fail(String message, String translated) {
        return reply(false, message, translated);
    }

    private JSONObject findUser(String login) {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.size(); i++) {
            if (users.getJSONObject(i).getString("login").equals(login)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private boolean hasRight(String login, String right) {
        JSONObject user = findUser(login);
        return user.getInt("AdminLevel") == 0 || user.getJSONObject("WebSecurity").optBoolean(right, false);
    }

    private String fullName(String login) {
        JSONObject user = findUser(login);
        return user == null ? login : user.getString("FullUserName");
    }

    private JSONObject securityParams(String login) {
        JSONObject response = ok();
        JSONObject user = login == null ? null : findUser(login);
        if (user == null) {
            response.element("AdminLevel", -1);
            return response;
        }
        response.element("AdminLevel", user.getInt("AdminLevel"));
        response.element("WebSecurity", user.getJSONObject("WebSecurity"));
        response.element("UserName", login);
        response.element("FullUserName", user.getString("FullUserName"));
        response.element("EmailAddress", user.getString("EmailAddress"));
        JSONObject launcherConfig = JSONObject.fromObject(data.getJSONObject("LauncherConfig"));
        JSONArray profiles = launcherConfig.getJSONArray("connectionProfiles");
        for (int i = 0; i < profiles.size(); i++) {
            profiles.getJSONObject(i).element("hostName", host).element("sshPort", repos.getPort());
        }
        response.element("LauncherConfig", launcherConfig);
        return response;
    }

    private AdState findAd(Context ctx) {
        String adId = param(ctx, "adId");
        if (adId.isEmpty()) {
            adId = param(ctx, "adid");
        }
        if (adId.isEmpty()) {
            adId = param(ctx, "AdId");
        }
        try {
            return ads.get(Integer.parseInt(adId));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private JSONObject checkoutInfo(AdState ad, String exceptLogin) {
        JSONArray users = new JSONArray();
        for (Map.Entry<String, Date> checkout : ad.checkouts.entrySet()) {
            if (!checkout.getKey().equals(exceptLogin)) {
                users.add(new JSONObject().element("userName", fullName(checkout.getKey()))
                        .element("userLogin", checkout.getKey())
                        .element("checkoutTime", formatDate(checkout.getValue())));
            }
        }
        return new JSONObject().element("users", users);
    }

    /**
     * The lock reply of an ad for a user: Response false while it is proofed, expired or checked out by others.
     * Each reply says whether the user has the ad checked out.
     */
    private JSONObject lockStatus(AdState ad, String login, boolean force, boolean ignoreCheckedOut) {
        boolean mine = ad.checkouts.containsKey(login);
        if (ad.data.optBoolean("expired", false)) {
            return fail("ERROR_NO_ACTION_EXPIRED", "Ad " + ad.getOrderId() + " is expired.").element("checkedOutByCurUser", mine);
        }
        if (ad.proofUser != null && !force) {
            return fail("ERROR_PROOFNOLOCK", "The ad is being proofed.").element("checkedOutByCurUser", mine)
                    .element("userName", fullName(ad.proofUser)).element("dateTime", formatDate(ad.proofDate));
        }
        boolean others = ad.checkouts.size() > (mine ? 1 : 0);
        if (others && !ignoreCheckedOut) {
            return fail("ERROR_PROOFNOLOCK", "The ad is checked out by other users.").element("checkedOutByCurUser", mine)
                    .element("checkoutInfo", checkoutInfo(ad, login));
        }
        return ok().element("checkedOutByCurUser", mine)
                .element("hasMarkup", ad.data.getBoolean("hasInternalMarkup") || ad.data.getInt("numRevisions") > 0);
    }

    // ---------------------------------------------------------------- web commands

    private void spice(Context ctx) throws Exception {
        String command = param(ctx, "command");
        String sessionId = param(ctx, "session_id");
        if (sessionId.isEmpty() && ctx.cookie("session_id") != null) {
            sessionId = ctx.cookie("session_id");
        }
        if (command.equals("home")) {
            ctx.html(page("WeDesign", "You are signed in. You can close this page and return to AdLauncher."));
            return;
        }
        JSONObject response;
        if (command.equals("new_session")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, "");
            response = ok().element("sessionId", id);
        } else if (!sessions.containsKey(sessionId)) {
            response = fail("ERROR_INVALIDSESSION", "Your session is not valid.");
        } else if (ctx.pathParam("app").equals("all")) {
            response = allCommand(ctx, command, sessionId);
        } else if (getUserOfSession(sessionId) == null) {
            response = fail("ERROR_REQUIRELOGIN", "Please log in.");
        } else {
            synchronized (ads) {
                response = trackCommand(ctx, command, getUserOfSession(sessionId), sessionId);
            }
            if (response == null) {
                return;
            }
        }
        ctx.contentType("application/json").result(new JSONObject().element("WebResponse", response).toString());
    }

    private JSONObject allCommand(Context ctx, String command, String sessionId) {
        switch (command) {
            case "user_login": {
                JSONObject user = findUser(param(ctx, "login"));
                if (user == null || !user.getString("password").equals(param(ctx, "password"))) {
                    return fail("ERROR_INVALIDLOGIN", "Invalid user id or password.");
                }
                sessions.put(sessionId, param(ctx, "login"));
                return securityParams(param(ctx, "login"));
            }
            case "get_security_params":
                return securityParams(getUserOfSession(sessionId));
            case "logout":
                sessions.put(sessionId, "");
                return ok();
            case "sso_start_sign_in":
                return ok().element("redirect", getURL() + "/sso/login?session_id=" + sessionId
                        + "&RelayState=" + java.net.URLEncoder.encode(param(ctx, "RelayState"), StandardCharsets.UTF_8));
            default:
                return fail("ERROR_UNKNOWNCOMMAND", "Unknown command " + command);
        }
    }

    private void ssoLogin(Context ctx) {
        String sessionId = ctx.queryParam("session_id");
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            ctx.status(400).html(page("SSO", "Unknown session."));
            return;
        }
        sessions.put(sessionId, data.getString("ssoUser"));
        sendEvent(new JSONObject().element("event", "logged_in").element("session_id", sessionId),
                "Signed in.", List.of(sessionId));
        String relayState = ctx.queryParam("RelayState");
        if (relayState != null && !relayState.isEmpty()) {
            ctx.redirect(relayState);
        } else {
            ctx.html(page("SSO", "Signed in."));
        }
    }

    private JSONObject trackCommand(Context ctx, String command, String login, String sessionId) throws Exception {
        if (command.equals("save_git_ssh_key")) {
            repos.authorizeKey(param(ctx, "keycontents"));
            return ok();
        } else if (command.equals("get_track_app_info")) {
            return ok().element("applicationList", data.getJSONArray("applicationList"))
                    .element("preflightsConfigured", data.getBoolean("preflightsConfigured"))
                    .element("adInquiryParams", data.getJSONObject("adInquiryParams"))
                    .element("routeLocations", data.getJSONObject("routeLocations"));
        } else if (command.equals("get_ad_list")) {
            return adList(param(ctx, "viewads"), login);
        } else if (command.equals("getartdirectories")) {
            return ok().element("DirectoryBlob", String.join("\n", art.getDirectories()));
        } else if (command.equals("getartrootdir")) {
            return ok().element("RootDir", ArtCatalogue.ROOT_DIR);
        } else if (command.equals("artworkfill")) {
            artworkFill(ctx);
            return null;
        } else if (command.equals("getartthumbnail") || command.equals("getartbyuid")) {
            JSONObject record = art.getByUid(param(ctx, "uid"));
            if (record == null) {
                ctx.status(404).result("Unknown art " + param(ctx, "uid"));
            } else {
                String file = record.getString(command.equals("getartthumbnail") ? "thumbnailFile" : "file");
                ctx.result(Files.readAllBytes(new File(dataDir, file).toPath()));
            }
            return null;
        } else if (command.equals("createad")) {
            ctx.html(page("Create Ad", "Create an ad (WeDesign page)."));
            return null;
        }

        AdState ad = findAd(ctx);
        if (command.equals("getadid") && ad == null) {
            for (AdState a : ads.values()) {
                if (a.getOrderId().equalsIgnoreCase(param(ctx, "orderId"))) {
                    ad = a;
                }
            }
        }
        if (ad == null) {
            return fail("ERROR_UNKNOWNAD", "Unknown ad.");
        }
        switch (command) {
            case "adinfo":
                ctx.html(page("Ad " + ad.getOrderId(), ad.data.getString("advertiser") + ", " + ad.data.getString("size")));
                return null;
            case "getadid":
                return ok().element("adId", ad.getAdId()).element("orderId", ad.getOrderId());
            case "get_ad_file_info":
                return ok().element("sourceFileList", ad.data.getJSONArray("sourceFileList"))
                        .element("adDirServerPath", repos.getServerPath(ad.getOrderId()))
                        .element("mainFileFormatList", ad.data.getJSONArray("mainFileFormatList"))
                        .element("supFileFormatList", ad.data.getJSONArray("supFileFormatList"))
                        .element("uploadedFileList", ad.data.getJSONArray("uploadedFileList"));
            case "prepare_ad_dir":
                return ok().element("adDirServerPath", repos.getServerPath(ad.getOrderId()));
            case "get_ad_lock_status":
                return lockStatus(ad, login, false, false);
            case "checkout":
                return checkout(ad, login, sessionId, param(ctx, "force").equals("true") && hasRight(login, "ForceCheckOut"),
                        param(ctx, "ignoreAdIsCheckedOut").equals("true"));
            case "checkin":
                if (!ad.checkouts.containsKey(login)) {
                    return fail("ERROR_PROOFNOUNLOCK", "You do not have this ad checked out.")
                            .element("checkoutInfo", checkoutInfo(ad, login));
                }
                ad.checkouts.remove(login);
                ad.lastWorked = new Date();
                return ok();
            case "get_ad_mtimes": {
                JSONArray files = new JSONArray();
                for (Map.Entry<String, Date> file : repos.getFileTimes(ad.getOrderId()).entrySet()) {
                    files.add(new JSONObject().element("name", file.getKey()).element("mTime", formatDate(file.getValue())));
                }
                return ok().element("file", files);
            }
            case "get_ad_file_list":
                return ok().element("adFiles", ad.data.getJSONArray("adFiles"));
            case "checkforupdatedart":
                return ok().element("updatedArtwork", updatedArt(ad));
            case "updateartwork": {
                Map<String, byte[]> files = new LinkedHashMap<>();
                for (JSONObject record : updatedArtRecords(ad)) {
                    files.put(record.getString("filename"), Files.readAllBytes(new File(dataDir, record.getString("file")).toPath()));
                }
                if (!files.isEmpty()) {
                    repos.commit(ad.getOrderId(), files, "Updated artwork", new Date());
                }
                return ok();
            }
            case "route_ad":
                return route(ad, param(ctx, "targetloc"), param(ctx, "paginate").equals("true"), param(ctx, "commit").equals("true"));
            case "proof_ad":
                return proof(ad, login, param(ctx, "ignoreadsizeerror").equals("true"));
            case "preflight_ad":
                return preflight(ad, login, param(ctx, "postimportaction"), param(ctx, "targetloc"));
            case "export_ad": {
                String method = param(ctx, "deliverymethod");
                if (!data.getJSONArray("deliveryMethods").contains(method)) {
                    return fail("ERROR_INVALIDDELIVERYMETHOD", "Unknown delivery method " + method);
                }
                ad.exports.add(method);
                return ok();
            }
            default:
                return fail("ERROR_UNKNOWNCOMMAND", "Unknown command " + command);
        }
    }

    private JSONObject adList(String viewAds, String login) {
        long now = System.currentTimeMillis();
        long since;
        if (viewAds.equals("worked_on_today")) {
            since = now - now % (24L * 3600 * 1000);
        } else if (viewAds.startsWith("worked_on_hours:")) {
            since = now - Long.parseLong(viewAds.substring("worked_on_hours:".length())) * 3600 * 1000;
        } else {
            since = Long.MAX_VALUE;
        }
        JSONArray list = new JSONArray();
        for (AdState ad : ads.values()) {
            boolean mine = ad.checkouts.containsKey(login);
            if (mine || ad.lastWorked.getTime() >= since) {
                JSONObject entry = JSONObject.fromObject(ad.data);
                for (String internal : new String[] {"files", "adFiles", "mainFileFormatList", "supFileFormatList", "uploadedFileList", "expired", "sizeCheck", "sizeMessage", "location", "art"}) {
                    entry.remove(internal);
                }
                String status = mine ? "Checked Out" : ad.proofUser != null ? "In Proof" : ad.checkouts.isEmpty() ? "Available" : "Checked Out By Others";
                entry.element("status", status).element("dateTime", formatDate(ad.lastWorked));
                list.add(entry);
            }
        }
        return ok().element("adList", list);
    }

    private JSONObject checkout(AdState ad, String login, String sessionId, boolean force, boolean ignoreCheckedOut) {
        JSONObject status = lockStatus(ad, login, force, ignoreCheckedOut);
        if (!status.getBoolean("Response")) {
            return status;
        }
        List<String> overwritten = new ArrayList<>();
        for (Iterator<String> it = ad.checkouts.keySet().iterator(); it.hasNext();) {
            String other = it.next();
            if (!other.equals(login)) {
                it.remove();
                for (Map.Entry<String, String> session : sessions.entrySet()) {
                    if (session.getValue().equals(other)) {
                        overwritten.add(session.getKey());
                    }
                }
            }
        }
        if (force) {
            ad.proofUser = null;
            ad.proofDate = null;
        }
        ad.checkouts.put(login, new Date());
        ad.lastWorked = new Date();
        if (!overwritten.isEmpty()) {
            sendEvent(new JSONObject().element("event", "pickup_overwrite").element("adId", ad.getAdId()),
                    "Ad " + ad.getOrderId() + " was checked out by " + fullName(login) + ".", overwritten);
        }
        return status;
    }

    private List<JSONObject> updatedArtRecords(AdState ad) throws Exception {
        List<JSONObject> updated = new ArrayList<>();
        JSONArray uids = ad.data.optJSONArray("art");
        if (uids == null) {
            return updated;
        }
        Date lastCommit;
        try (org.eclipse.jgit.revwalk.RevWalk walk = new org.eclipse.jgit.revwalk.RevWalk(repos.get(ad.getOrderId()))) {
            lastCommit = walk.parseCommit(repos.get(ad.getOrderId()).resolve(Constants.HEAD)).getCommitterIdent().getWhen();
        }
        for (int i = 0; i < uids.size(); i++) {
            JSONObject record = art.getByUid(uids.getString(i));
            if (parseDate(record.getString("modified")).after(lastCommit)) {
                updated.add(record);
            }
        }
        return updated;
    }

    private JSONArray updatedArt(AdState ad) throws Exception {
        JSONArray names = new JSONArray();
        for (JSONObject record : updatedArtRecords(ad)) {
            names.add(record.getString("filename"));
        }
        return names;
    }

    private boolean knownLocation(String targetLoc) {
        if (targetLoc.length() < 2) {
            return false;
        }
        String list = targetLoc.charAt(0) == 'U' ? "userList" : targetLoc.charAt(0) == 'G' ? "groupList" : targetLoc.charAt(0) == 'S' ? "stationList" : "";
        JSONArray locations = data.getJSONObject("routeLocations").optJSONArray(list);
        for (int i = 0; locations != null && i < locations.size(); i++) {
            if (locations.getJSONObject(i).getString("id").equals(targetLoc.substring(1))) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMainImage(AdState ad) throws Exception {
        JSONArray formats = ad.data.getJSONArray("mainFileFormatList");
        for (String name : repos.listFiles(ad.getOrderId())) {
            for (int i = 0; i < formats.size(); i++) {
                JSONObject format = formats.getJSONObject(i);
                if (format.optBoolean("filenameIsRegex", false) ? name.matches(format.getString("filenameFormat"))
                        : name.equals(format.getString("filenameFormat"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONObject route(AdState ad, String targetLoc, boolean paginate, boolean commit) throws Exception {
        String finalStation = data.getString("finalStation");
        JSONObject status = new JSONObject();
        boolean hasError = !paginate && !knownLocation(targetLoc);
        status.element("haserror", hasError);
        boolean sizeError = !SIZE_OK.contains(ad.data.optString("sizeCheck", ""));
        status.element("translatedmessage", hasError ? "Unknown route location " + targetLoc + "."
                : sizeError ? "Ad " + ad.getOrderId() + " failed the size check." : "");
        status.element("resizestatus", ad.data.optString("sizeCheck", ""));
        status.element("resizemessage", ad.data.optString("sizeMessage", ""));
        status.element("ischeckedout", !ad.checkouts.isEmpty());
        status.element("islocked", ad.proofUser != null);
        String lockedBy = !ad.checkouts.isEmpty() ? fullName(ad.checkouts.keySet().iterator().next())
                : ad.proofUser != null ? fullName(ad.proofUser) : "";
        status.element("islockedby", lockedBy);
        status.element("pagination", paginate ? "send" : ad.location.equals(finalStation) ? "remove" : "");
        status.element("paginationfile", hasMainImage(ad));
        if (commit && !hasError) {
            ad.location = paginate ? finalStation : targetLoc;
        }
        return ok().element("AdStatuses", new JSONArray().element(status));
    }

    private JSONObject proof(AdState ad, String login, boolean ignoreSizeError) {
        if (!SIZE_OK.contains(ad.data.optString("sizeCheck", "")) && !ignoreSizeError) {
            return fail("ERROR_ADSIZE", "Ad " + ad.getOrderId() + " failed the size check. " + ad.data.optString("sizeMessage", ""));
        }
        ad.proofUser = login;
        ad.proofDate = new Date();
        return ok();
    }

    private JSONObject preflight(AdState ad, String login, String action, String targetLoc) throws Exception {
        ad.preflights.add(action);
        switch (action) {
            case "PROOF":
                return proof(ad, login, hasRight(login, "PrfIgnoreAdSizeError"));
            case "ROUTE":
            case "FINAL": {
                JSONObject status = route(ad, targetLoc, action.equals("FINAL"), true).getJSONArray("AdStatuses").getJSONObject(0);
                return status.getBoolean("haserror") ? fail("ERROR_ROUTE", status.getString("translatedmessage")) : ok();
            }
            default:
                return ok();
        }
    }

    private void artworkFill(Context ctx) throws Exception {
        JSONObject table = new JSONObject();
        try {
            JSONArray records = new JSONArray();
            for (JSONObject record : art.search(param(ctx, "lucenefilter"))) {
                records.add(new JSONObject().element("UID", record.getString("uid"))
                        .element("FILENAME", record.getString("filename"))
                        .element("DIRECTORY", record.getString("directory"))
                        .element("MODIFIED", record.getString("modified"))
                        .element("THUMBNAIL", record.getString("thumbnailFile")));
            }
            table.element("NumberOfRows", String.valueOf(records.size())).element("Record", records);
        } catch (org.apache.lucene.queryparser.classic.ParseException ex) {
            table.element("NumberOfRows", "0").element("Error", ex.getMessage());
        }
        ctx.contentType("application/json").result(new JSONObject().element("Table", table).toString());
    }

    // ---------------------------------------------------------------- WebSocket

    private void register(WsConnection connection, String message) {
        JSONObject request = (JSONObject) JSONSerializer.toJSON(message);
        if (connection != null && "register".equals(request.optString("method"))) {
            JSONObject filter = request.getJSONObject("params");
            connection.filters.add(filter);
            if (filter.has("session_id")) {
                connection.sessionId = filter.getString("session_id");
            }
        }
    }

    /** Sends an event to the connections of the given sessions that registered for it. */
    private void sendEvent(JSONObject filter, String message, List<String> sessionIds) {
        String event = new JSONObject().element("jsonrpc", "2.0").element("method", "event")
                .element("params", new JSONObject().element("filter", filter).element("message", message)).toString();
        for (WsConnection connection : wsConnections.values()) {
            if (!sessionIds.contains(connection.sessionId)) {
                continue;
            }
            for (JSONObject registered : connection.filters) {
                if (registered.optString("event").equals(filter.getString("event"))) {
                    connection.ctx.send(event);
                    break;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String host = "localhost";
        int httpPort = 8080;
        int sshPort = 2222;
        File dataFile = new File("stubs/wedesign/data.json");
        File workDir = new File("target/wedesign");
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("--host=")) {
                host = value;
            } else if (arg.startsWith("--http-port=")) {
                httpPort = Integer.parseInt(value);
            } else if (arg.startsWith("--ssh-port=")) {
                sshPort = Integer.parseInt(value);
            } else if (arg.startsWith("--data=")) {
                dataFile = new File(value);
            } else if (arg.startsWith("--work=")) {
                workDir = new File(value);
            }
        }
        WeDesignServer server = new WeDesignServer(dataFile, workDir, host, httpPort, sshPort);
        server.start();
        System.out.println("WeDesign stand-in on " + server.getURL() + ", git over SSH on port " + server.getRepositories().getPort());
        System.out.println("Host key line for ~/.ssh/known_hosts:");
        System.out.println(server.getRepositories().getKnownHostsLine());
        Thread.currentThread().join();
    }
}
