/*
 * Runs an art search end to end. It builds a Lucene filter from the search text, directory and
 * advertiser scope, then sends it with the artworkfill action. For each returned record it makes
 * sure the record's folder exists under the local art directory and refreshes the cached preview
 * GIF when the server copy is newer. It then reports the record through onArtSearchResultLoad, and
 * after the loop calls onArtSearchResultSuccess with the row count. Directory and file names from
 * the server are canonicalised and rejected if they resolve outside the local art directory. Login
 * and session failures queue a LoginRequest; other failures show error dialogs.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.ui.ArtSearchResult;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ArtSearchRequest extends BaseRequest implements Runnable {

    private final String search;
    private final String directory;
    private final int searchType;
    private final String localArtDir;
    private final String rootDir;
    private final String advertiserId;

    public ArtSearchRequest(AdLauncherEventManager eventManager, String search, String directory, int searchType, String localArtDir, String rootDir, String advertiserId) {
        super(eventManager);
        this.search = search;
        this.directory = directory;
        this.searchType = searchType;
        this.localArtDir = localArtDir;
        this.rootDir = rootDir;
        this.advertiserId = advertiserId;
    }

    /**
     * Search text and directory are inserted as given. For example, search "red", empty directory
     * and searchType 2 give "(inactive:false AND (red)) AND advertiser:general". Empty search text
     * becomes (*:*), and a non-empty directory appends " AND " plus rootDir and directory.
     */
    private String getLuceneFilter() {
        String filter = "(inactive:false";
        if (search.length() > 0) {
            filter = filter + " AND (" + search + ")";
        } else {
            filter = filter + " AND (*:*)";
        }
        filter = filter + ")";
        if (directory.length() > 0) {
            filter = filter + " AND " + rootDir + directory;
        }

        // searchType 1 restricts results to one advertiser only when advertiserId is non-null, and
        // 2 restricts them to general art. Any other value adds no advertiser clause.
        if (searchType == 1 && advertiserId != null) {
            filter = filter + " AND advertiser:" + advertiserId;
        } else if (searchType == 2) {
            filter = filter + " AND advertiser:general";
        }
        return filter;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test.
     */
    private static boolean isInsideDir(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as /art2 from counting as inside /art, while
        // the equals test still accepts the base itself.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * A missing cache file counts as stale. An existing file is stale only when the server date is
     * strictly later than its last-modified time.
     */
    private boolean isOldCache(File cacheImg, Date serverDate) throws ParseException {
        if (!cacheImg.exists()) {
            return true;
        }
        Date d = new Date(cacheImg.lastModified());
        return serverDate.after(d);
    }

    /**
     * Downloads the thumbnail only when the cached copy is stale, then stamps the file with the
     * server's modified time so the next search treats it as current. A missing or zero-length
     * result is only logged, so the search continues.
     */
    private void cachePreviewImage(ArtSearchResult result) throws LoginRequiredException, Exception {
        File previewFile = result.getPreviewFile();
        if (this.isOldCache(previewFile, result.getServerModifiedDate())) {
            URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "getartthumbnail");
            urlBuilder.addParam("uid", result.getUniqueId());
            urlBuilder.addParam("thumbnailpath", result.getThumbnailPath());
            FileSaveRequest saveReq = new FileSaveRequest(previewFile, urlBuilder.getWebAIURL(true), this.getEventManager());
            // run is called directly, so the download finishes on this thread before the timestamp
            // and size checks below.
            saveReq.run();
        }
        if (previewFile.exists()) {
            // Setting the modification time to the server date is what makes isOldCache return
            // false next time for an unchanged image.
            previewFile.setLastModified(result.getServerModifiedDate().getTime());
        }
        if (!previewFile.exists() || previewFile.length() == 0) {
            getEventManager().infoLog("Failed to cache preview " + previewFile.getAbsolutePath());
        }
    }

    /**
     * Parses the reply and handles each row in order; a validation or mkdirs failure throws and
     * stops the remaining rows and the final success callback.
     */
    @SuppressWarnings("PMD.CollapsibleIfStatements")
    private void performArtSearch() throws SessionException, LoginRequiredException, Exception {
        URLBuilder urlBuilder = new URLBuilder(this.getSessionInfo(), "artworkfill");
        urlBuilder.addParam("lucenefilter", getLuceneFilter());
        JSONReplyManager replyManager = new JSONReplyManager("table");
        JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

        // The row count arrives as a string; a non-numeric value throws NumberFormatException,
        // which run reports as a Search Error.
        int numResults = Integer.parseInt(jsonObj.getString("NumberOfRows"));
        if (numResults > 0) {
            JSONArray tableRec = jsonObj.getJSONArray("Record");
            // The loop runs over the returned array's size, while numResults only decides whether
            // the array is read and what count is reported.
            File artBase = new File(localArtDir, "");
            for (int i = 0; i < tableRec.size(); i++) {
                JSONObject recObj = tableRec.getJSONObject(i);
                File artDir = new File(localArtDir, recObj.getString("DIRECTORY"));

                // The directory is validated before mkdirs, so no folder is ever created outside
                // the local art directory.
                if (!isInsideDir(artBase, artDir)) {
                    throw new Exception("Invalid art directory: " + recObj.getString("DIRECTORY"));
                }

                if (!artDir.exists()) {
                    if (!artDir.mkdirs()) {
                        throw new Exception("Makedirs failed for: " + recObj.getString("DIRECTORY"));
                    }
                }

                String uniqueId = recObj.getString("UID");
                String filename = recObj.getString("FILENAME");
                File previewFile = new File(artDir, filename + "_preview.gif");
                // The file name is checked against the record's own folder, so a name containing
                // separators or ".." cannot place the preview elsewhere.
                if (!isInsideDir(artDir, previewFile)) {
                    throw new Exception("Invalid art file name: " + filename);
                }

                String modified = recObj.getString("MODIFIED");
                String thumbnailPath = recObj.getString("THUMBNAIL");

                Date serverModifiedDate = SCSUtil.getDateFromStr(modified);
                ArtSearchResult result = new ArtSearchResult(uniqueId, previewFile, filename, serverModifiedDate, thumbnailPath);
                cachePreviewImage(result);
                getEventManager().onArtSearchResultLoad(result);
            }
        }
        // Called once after all rows are loaded, including when there are zero results.
        getEventManager().onArtSearchResultSuccess(numResults);
    }

    /**
     * Catch order matters because ParseException and the two session exceptions would otherwise be
     * caught by the general Exception handler. ParseException gets its own dialog title.
     */
    @Override
    public void run() {
        try {
            performArtSearch();
        } catch (LoginRequiredException ex) {
            this.handleLoginRequiredException();
        } catch (SessionException ex) {
            this.handleSessionException();
        } catch (ParseException ex) {
            this.getEventManager().showErrorDialog("Parse Error", ex.getMessage());
        } catch (Exception ex) {
            this.getEventManager().showErrorDialog("Search Error", ex.getMessage());
        }
    }
}
