/*
 * Keeps a local ad folder, an SSH Git clone of the ad's server repository, in step with a web
 * service. The service supplies file metadata, modification times and delete lists. The Git
 * wrapper clones, commits, merges and pushes the folder. The folder path is the ad-location
 * preference joined with the order id. loadAdFileInfo must succeed before any method that reads
 * adFileInfo or sourceFileList: getAdFileInfo throws while it is null, and looping over a null
 * sourceFileList raises a NullPointerException. cloneAd needs adDirServerPath to have been loaded
 * or set beforehand.
 */
package com.ralnoro.net;

import com.ralnoro.git.SCSGitWrapper;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.AdFileInfoException;
import com.ralnoro.net.exception.AdNotClosedException;
import com.ralnoro.net.exception.CommunicationException;
import com.ralnoro.net.exception.DuplicateAdDirException;
import com.ralnoro.net.exception.GitMergeException;
import com.ralnoro.net.exception.GitPushException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdDirCleanupParams;
import com.ralnoro.ui.AdLauncherEventManager;
import com.ralnoro.util.SCSFileUtil;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.exec.OS;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.PushResult;

/**
 * One instance per ad, identified by the numeric adId for server calls and by orderId for the
 * folder name. The three mutable fields below hold the state shared between the load, Git and
 * cleanup methods.
 */
public class AdDir {
    private final int adId;
    private final String orderId;
    private final AdLauncherEventManager eventManager;
    /**
     * Reply of get_ad_file_info; null until loadAdFileInfo succeeds and reset to null when a reply
     * reports failure.
     */
    private JSONObject adFileInfo;
    /**
     * List order matters: the first entry whose file exists is taken as the main source document.
     */
    private ArrayList<Ad.SourceFile> sourceFileList;
    /**
     * Repository path on the server, used as the path part of the ssh clone URI; empty until
     * loaded or set.
     */
    private String adDirServerPath;

    public AdDir(int adId, String orderId, AdLauncherEventManager eventManager) {
        this.adId = adId;
        this.orderId = orderId;
        this.eventManager = eventManager;

        adFileInfo = null;
        adDirServerPath = "";
        sourceFileList = null;
    }

    /**
     * Resolves to "<ad location>/<orderId>" from the current preferences, so a changed preference
     * moves every later lookup.
     */
    public File getAdDir() throws AdDirNotDefinedException {
        return getAdDir(eventManager.getPrefs().getAdLocation(), orderId);
    }

    public void setAdDirServerPath(String adDirServerPath) {
        this.adDirServerPath = adDirServerPath;
    }

    /**
     * Calls the get_ad_file_info action for adId. When the reply reports failure, all three cached
     * fields are cleared before throwing, so no caller keeps working from a previous ad's data.
     */
    public void loadAdFileInfo() throws SessionException, LoginRequiredException, AdFileInfoException, UnsupportedEncodingException, CommunicationException, IOException, MalformedURLException, URISyntaxException {
        URLBuilder urlBuilder = new URLBuilder(eventManager.getSessionManager(), "get_ad_file_info");
        urlBuilder.addParam("adId", adId);
        JSONReplyManager replyManager = new JSONReplyManager();

        replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

        if (!replyManager.getResponse()) {
            adFileInfo = null;
            sourceFileList = null;
            adDirServerPath = "";

            throw new AdFileInfoException(replyManager.getMessage());
        }

        adFileInfo = replyManager.getWebResponse();
        sourceFileList = Ad.sourceFileJSONToArrayList(adFileInfo.optJSONArray("sourceFileList"));
        adDirServerPath = adFileInfo.getString("adDirServerPath");
    }

    private JSONObject getAdFileInfo() throws AdFileInfoException {
        if (adFileInfo == null) {
            throw new AdFileInfoException("Ad File Info not loaded for order id " + orderId);
        }

        return adFileInfo;
    }

    /**
     * Only the top level of the ad folder is searched for InDesign "*.idlk" lock files; listFiles
     * returns null when the folder is missing or cannot be read.
     */
    public File[] getInDesignLockFiles() throws AdDirNotDefinedException {
        File adDir = getAdDir();
        FileFilter lockFilter = new WildcardFileFilter("*.idlk");

        return adDir.listFiles(lockFilter);
    }

    public boolean deleteInDesignLockFiles() throws AdDirNotDefinedException {
        File[] lockFileList = getInDesignLockFiles();

        // A missing or unreadable folder is treated as having no locks to remove.
        if (lockFileList == null) {
            return true;
        }

        boolean status = true;
        for (File lockFile : lockFileList) {
            // The delete call comes before && so every lock file is attempted even after one
            // fails; status ends false if any deletion failed.
            status = lockFile.delete() && status;
        }

        return status;
    }

    /**
     * Windows only. Each loop test first retries deleting the lock files and stops as soon as that
     * succeeds. On failure it shows the dialog, and the dialog's answer becomes tryAgain for the
     * next test. tryAgain can only become false through the dialog, so a false value after the
     * loop means the user stopped retrying.
     */
    public void checkAdDirectory() throws AdNotClosedException, AdDirNotDefinedException {
        if (!OS.isFamilyWindows()) {
            return;
        }

        String message = "An InDesign lock file exists in the ad folder.\n" +
                "Please make sure the ad is not open in InDesign.";
        boolean tryAgain;
        for (tryAgain = true; !deleteInDesignLockFiles() && tryAgain; tryAgain = eventManager.questionDialog("Ad Locked", message, "Cancel", "Try Again")) {
        }

        if (!tryAgain) {
            throw new AdNotClosedException("Request cancelled by user.");
        }
    }

    /**
     * With copy true, the clone goes to "Copy Of <orderId>" beside the ad folders and is then cut
     * loose from the server. Otherwise it targets the ad folder itself. If that folder already
     * exists, local edits are committed and server changes merged instead of cloning again.
     */
    public void cloneAd(boolean copy) throws URISyntaxException, IOException, GitAPIException, InterruptedException, AdDirNotDefinedException, DuplicateAdDirException, AdNotClosedException, GitMergeException {
        eventManager.updateAdProgressMonitor(adId, "Cloning ad");
        File cloneDir;
        if (copy) {
            cloneDir = new File(eventManager.getPrefs().getAdLocation(), "Copy Of " + orderId);
        } else {
            cloneDir = getAdDir();
        }

        // The private key is registered before any SSH Git operation; merge and push repeat this
        // because each may be called on its own.
        URI idRSA = new File(SCSUtil.PRIVATE_KEY_PATH).toURI();
        SCSUtil.addIdentity(idRSA);
        Git git;

        // An existing copy is never overwritten; the user must remove it first.
        if (cloneDir.exists()) {
            if (copy) {
                throw new DuplicateAdDirException("You already have a copy of this ad.\n" +
                        "Please delete \"" + cloneDir.getAbsoluteFile() + "\" and try again.");
            }
            checkAdDirectory();

            // desktop.ini is the marker written by changeFolderIcon, which also sets the folder
            // read-only. Clearing the read-only flag and removing the file returns the folder to
            // normal before it is committed.
            File desktopIni = new File(getAdDir(), "desktop.ini");

            if (desktopIni.exists()) {
                SCSUtil.executeAndWait(new String[]{"attrib", "-R", cloneDir.getAbsolutePath()});  // unlock the target folder
                desktopIni.delete();
            }

            eventManager.updateAdProgressMonitor(adId, "Committing changes");
            // Committing first records local edits in history before fetched server changes are
            // merged over them.
            commit();
            eventManager.updateAdProgressMonitor(adId, "Merging remote changes");
            merge();
            git = Git.open(cloneDir);
        } else {
            ConnectionProfile profile = eventManager.getCurrentConnectionProfile();
            URI cloneURI = new URI("ssh", profile.getUserName(), profile.getHostName(), profile.getPort(), adDirServerPath, null, null);
            git = SCSGitWrapper.clone(cloneDir, cloneURI, eventManager.getAdProgressMonitor(adId));
            // Removes any lock files that arrived with the fresh clone (Windows only).
            checkAdDirectory();
        }

        // A copy loses its "origin" remote, so later fetch or push calls on it have no server to
        // reach; save() writes the change to the repository config.
        if (copy) {
            StoredConfig config = git.getRepository().getConfig();
            config.unsetSection("remote", "origin");
            config.save();
        }

        git.close();

        // Hiding .git is best effort; a failure is only logged and does not undo the clone.
        try {
            SCSFileUtil.hideFile(new File(cloneDir, ".git"));
        } catch (Exception e) {
            eventManager.infoLog(e.getMessage());
        }
    }

    /**
     * Refuses to run while InDesign locks remain. Stages everything, then removes .DS_Store and
     * desktop.ini from the index only (cached), so these files stay on disk but are never
     * committed. A commit is made only when something changed, which avoids empty commits.
     */
    public void commit(String msg) throws IOException, GitAPIException, AdNotClosedException, AdDirNotDefinedException {
        checkAdDirectory();
        File cloneDir = getAdDir();
        Git git = Git.open(cloneDir);
        try {
            SCSGitWrapper.add(git);
            git.rm().setCached(true).addFilepattern(".DS_Store").call();
            git.rm().setCached(true).addFilepattern("desktop.ini").call();

            if (!SCSGitWrapper.repoIsClean(git)) {
                SCSGitWrapper.commit(git,
                        eventManager.getSessionManager().getFullUserName(),
                        eventManager.getSessionManager().getEmailAddress(),
                        msg);
            }
        } finally {
            // Closing in finally releases the repository even when staging or committing throws.
            git.close();
        }
    }

    public void commit() throws IOException, GitAPIException, AdNotClosedException, AdDirNotDefinedException {
        commit("Commit from AdLauncher");
    }

    /**
     * Fetches from the server and merges. A null merge result from the wrapper is treated as
     * nothing to merge. Conflicts are resolved by the wrapper and finished with a merge commit, so
     * the folder is never left mid-merge on a normal return.
     */
    public void merge() throws URISyntaxException, IOException, GitAPIException, AdDirNotDefinedException, GitMergeException {
        File cloneDir = getAdDir();
        URI idRSA = new File(SCSUtil.PRIVATE_KEY_PATH).toURI();
        SCSUtil.addIdentity(idRSA);
        Git git = Git.open(cloneDir);

        SCSGitWrapper.fetch(git, eventManager.getAdProgressMonitor(adId));

        MergeResult mergeResult = SCSGitWrapper.merge(git);

        if (mergeResult == null) {
            git.close();
            return;
        }

        MergeResult.MergeStatus status = mergeResult.getMergeStatus();
        // Example message: "Failed to merge latest version of ad from server.\nCHECKOUT_CONFLICT".
        String failMessage = "Failed to merge latest version of ad from server.\n" + status.name();

        switch (status) {
            case FAST_FORWARD:
            case FAST_FORWARD_SQUASHED:
            case ALREADY_UP_TO_DATE:
            case MERGED:
            case MERGED_SQUASHED:
                // These statuses already leave HEAD at the merged state, so no further commit is
                // needed.
                break;
            case FAILED:
            case NOT_SUPPORTED:
            case CHECKOUT_CONFLICT:
            case ABORTED:
                // throw an exception when we are not able to merge
                git.close();
                throw new GitMergeException(failMessage);
            // These statuses leave merged content uncommitted; only CONFLICTING needs conflict
            // fixing before the commit.
            case CONFLICTING:
            case MERGED_NOT_COMMITTED:
            case MERGED_SQUASHED_NOT_COMMITTED:

                if (status == MergeResult.MergeStatus.CONFLICTING) {
                    SCSGitWrapper.fixMergeConflicts(git, mergeResult);
                }

                SCSGitWrapper.commit(git,
                        eventManager.getSessionManager().getFullUserName(),
                        eventManager.getSessionManager().getEmailAddress(),
                        "Merged latest version from AdLauncher");
                break;
            default:
                // Reached only for a status not listed above.
                throw new AssertionError(mergeResult.getMergeStatus().name());
        }

        git.close();
    }

    /**
     * The repository is closed before the result is checked. A null push result counts as success;
     * otherwise the wrapper's check decides, and its status description becomes the exception
     * text.
     */
    public void push() throws URISyntaxException, IOException, GitAPIException, AdDirNotDefinedException, GitPushException {
        File cloneDir = getAdDir();
        URI idRSA = new File(SCSUtil.PRIVATE_KEY_PATH).toURI();
        SCSUtil.addIdentity(idRSA);
        Git git = Git.open(cloneDir);

        Iterable<PushResult> pushResult = SCSGitWrapper.push(git, eventManager.getAdProgressMonitor(adId));
        git.close();

        if (pushResult != null && !SCSGitWrapper.checkPushResult(pushResult)) {
            throw new GitPushException(SCSGitWrapper.getPushStatusDescription(pushResult));
        }
    }

    /**
     * Each format entry from the server is matched against names at the top level of the ad
     * folder. Matches older than the main source only produce a warning and are still returned.
     * Without a source file the comparison date is "now", so any existing main file modified
     * earlier is reported as older.
     */
    public ArrayList<File> getMainImageFiles() throws AdFileInfoException, AdDirNotDefinedException {
        JSONArray mainFileFormatList = getAdFileInfo().optJSONArray("mainFileFormatList");
        ArrayList<File> mainFileList = new ArrayList<>();
        File sourceFile = getMainSourceFile();
        Date sourceFileDate;

        if (sourceFile != null && sourceFile.exists()) {
            sourceFileDate = new Date(sourceFile.lastModified());
        } else {
            eventManager.infoLog("Warning: Source file is not found for comparison to Main Image.");
            sourceFileDate = new Date();
        }

        // With no formats listed the result is empty, although the source lookup above has already
        // run and may have logged.
        if (mainFileFormatList == null) {
            return mainFileList;
        }

        for (int i = 0; i < mainFileFormatList.size(); i++) {
            JSONObject mainFileObj = mainFileFormatList.getJSONObject(i);
            File[] mainFilesMatched = getFilesMatchingFormat(getAdDir(), mainFileObj);

            for (File mainImageFile : mainFilesMatched) {
                if (mainImageFile.isFile() && mainImageFile.exists()) {
                    Date mainFileDate = new Date(mainImageFile.lastModified());

                    if (mainFileDate.before(sourceFileDate)) {
                        eventManager.infoLog("Warning: Source File is newer than Main File!");
                    }

                    mainFileList.add(mainImageFile);
                }
            }
        }

        return mainFileList;
    }

    /**
     * Returns the first listed source file that exists, or null when none does.
     */
    public File getMainSourceFile() throws AdDirNotDefinedException {
        return getMainSourceFile(getAdDir(), sourceFileList);
    }

    /**
     * Returns the first entry whose appId matches, whether or not its file exists on disk; null
     * when no entry matches.
     */
    public File getFirstSourceFile(String appId) throws AdDirNotDefinedException {
        for (Ad.SourceFile adSourceFile : sourceFileList) {
            if (adSourceFile.appId.equals(appId)) {
                return new File(getAdDir(), adSourceFile.fileName);
            }
        }

        return null;
    }

    public boolean mainImageExists() throws AdDirNotDefinedException, AdFileInfoException {
        return !getMainImageFiles().isEmpty();
    }

    /**
     * True when the server lists at least one main-file format, whether or not any such file
     * exists locally.
     */
    public boolean mainImageRequired() throws AdDirNotDefinedException, AdFileInfoException {
        JSONArray mainFileList = getAdFileInfo().optJSONArray("mainFileFormatList");

        return mainFileList != null && mainFileList.size() > 0;
    }

    /**
     * Maps every entry in the ad folder, keyed by canonical path, to an AdFile, then flags roles:
     * creator document, main images, supplementary files and uploaded files with their type. Only
     * paths already in the map get flags, so entries skipped by skipFile are never flagged.
     * Canonical keys let differently written paths to the same file meet.
     */
    public HashMap<String, AdFile> getAdFileHash() throws AdFileInfoException, AdDirNotDefinedException, IOException {
        ArrayList<File> mainImageFileList = getMainImageFiles();
        File mainCompFile = getMainSourceFile();
        JSONArray supFileList = getAdFileInfo().optJSONArray("supFileFormatList");
        JSONArray uploadedFileList = getAdFileInfo().optJSONArray("uploadedFileList");
        File adDir = getAdDir();
        HashMap<String, AdFile> adFileHash = new HashMap<>();

        buildAdFileHash(adDir, adFileHash, 0);

        if (mainCompFile != null && adFileHash.containsKey(mainCompFile.getCanonicalPath())) {
            adFileHash.get(mainCompFile.getCanonicalPath()).setCreatorDocFile();
        }

        for (File mainImageFile : mainImageFileList) {
            if (adFileHash.containsKey(mainImageFile.getCanonicalPath())) {
                adFileHash.get(mainImageFile.getCanonicalPath()).setMainFile();
            }
        }

        if (supFileList != null) {
            for (int i = 0; i < supFileList.size(); i++) {
                JSONObject supFileObj = supFileList.getJSONObject(i);

                // Supplementary formats use the same top-level name matching as main images.
                for (File tmpFile : getFilesMatchingFormat(adDir, supFileObj)) {
                    if (adFileHash.containsKey(tmpFile.getCanonicalPath())) {
                        adFileHash.get(tmpFile.getCanonicalPath()).setSupFile();
                    }
                }
            }
        }

        if (uploadedFileList != null) {
            for (int i = 0; i < uploadedFileList.size(); i++) {
                JSONObject uploadedFileObj = uploadedFileList.getJSONObject(i);
                String filename = uploadedFileObj.getString("filename");
                AdFile.FileType fileType = AdFile.FileType.getFileType(uploadedFileObj.getInt("fileType"));
                // Uploaded names are resolved against the ad folder, and only files that exist and
                // were mapped are flagged.
                File uploadedFile = new File(adDir, filename);

                if (uploadedFile.exists() && adFileHash.containsKey(uploadedFile.getCanonicalPath())) {
                    adFileHash.get(uploadedFile.getCanonicalPath()).setUploadedForAd(fileType);
                }
            }
        }

        return adFileHash;
    }

    /**
     * Removes files the main document does not use. It proceeds only when the main source exists,
     * .FilesUsed exists and is not older than that source, a safety commit succeeds and the list
     * ends with an "EOF" line. Any failed condition returns true without deleting. False is
     * returned only when the user rejects the proposed deletions.
     */
    public boolean cleanAdFolder() throws IOException, AdDirNotDefinedException, AdFileInfoException {
        File mainCompFile = getMainSourceFile();
        File filesUsed = new File(getAdDir(), ".FilesUsed");
        File filesUsedRelative = new File(getAdDir(), ".FilesUsedRelative");
        File adDir = getAdDir();
        // Built before the checks, so an unloaded adFileInfo throws here even when cleaning would
        // be skipped.
        HashMap<String, AdFile> adFileHash = getAdFileHash();

        if (mainCompFile == null || !mainCompFile.exists()) {
            eventManager.infoLog("Not cleaning ad folder.  Could not find main component file.");
            return true;
        }

        if (!filesUsed.exists()) {
            eventManager.infoLog("Not cleaning ad folder.  '.FilesUsed' does not exist.");
            return true;
        }

        // Example: .FilesUsed saved at 10:00 and the document at 10:05 means the list may not
        // match the current document, so nothing is deleted.
        if (filesUsed.lastModified() < mainCompFile.lastModified()) {
            eventManager.infoLog("Not cleaning ad folder.  '.FilesUsed' is older than the main document.");
            return true;
        }

        // Lines below are appended, so any previous .FilesUsedRelative must be removed first.
        FileUtils.deleteQuietly(filesUsedRelative);

        // Commit prior to cleaning up the ad folder
        try {
            // The commit keeps every file that is about to be deleted recoverable from Git
            // history.
            commit("Commit from AdLauncher prior to cleaning ad folder");
        } catch (Exception ex) {
            eventManager.infoLog("Not cleaning ad folder.  Commit prior to cleaning ad folder failed:  " + ex.getMessage());
            return true;
        }

        boolean foundEOF = false;

        // We only try to delete files if we find "EOF" in ".FilesUsed".
        String encoding = OS.isFamilyMac() ? "MACROMAN" : "WINDOWS-1252";

        for (String line : FileUtils.readLines(filesUsed, encoding)) {
            if (line.equals("EOF")) {
                foundEOF = true;
                // EOF is copied into the relative list so the replacement .FilesUsed keeps the
                // completeness marker. The continue stops it from being treated as a path.
                FileUtils.writeStringToFile(filesUsedRelative, line + "\n", "UTF-8", true);
                continue;
            }

            // Each other line is an absolute path. Only existing, mapped files are marked as used,
            // but a relative path is written for every line.
            File usedInDocFile = new File(line);

            if (usedInDocFile.exists()) {
                AdFile adFile = adFileHash.get(usedInDocFile.getCanonicalPath());

                if (adFile != null) {
                    adFile.setUsedInCreatorDoc();
                }
            }

            String relativePath = SCSFileUtil.getRelativePath(adDir, usedInDocFile);
            FileUtils.writeStringToFile(filesUsedRelative, relativePath + "\n", "UTF-8", true);
        }

        if (!foundEOF) {
            eventManager.infoLog("Not cleaning ad folder -- did not find 'EOF' in '.FilesUsed'");
            return true;
        }

        AdDirCleanupParams adDirCleanupParams = new AdDirCleanupParams(adFileHash, adDir);

        // When the user declines, only the partial relative list is removed; .FilesUsed and all
        // files stay as they were.
        if (!eventManager.verifyFilesToDelete(adDirCleanupParams)) {
            filesUsedRelative.delete();
            return false;
        } else {
            // We are going to get rid of the old ".FilesUsed" and replace it with the ".FilesUsedRelative".
            if (!FileUtils.deleteQuietly(filesUsed)) {
                eventManager.infoLog("Failed to delete " + filesUsed.getPath());
            }

            if (!filesUsedRelative.renameTo(filesUsed)) {
                eventManager.infoLog("Failed to rename " + filesUsedRelative.getPath() + " to " + filesUsed.getPath());
            }
            // We are going to delete files in the folder. When looping, we want files in depth-first order
            // with directories only deleted if they are empty.
            ArrayList<AdFile> adFiles = new ArrayList<>(adFileHash.values());

            // Deeper entries sort first (depths compared in reverse). At equal depth files precede
            // directories, and names of the same kind sort alphabetically. Example: "Links/a.tif"
            // (depth 1) before "Links" (depth 0). So a directory's contents are handled before the
            // directory, whose empty check can then succeed.
            Collections.sort(adFiles, new Comparator<AdFile>() {
                @Override
                public int compare(AdFile o1, AdFile o2) {
                    if (o1.getAdFolderDepth() == o2.getAdFolderDepth()) {
                        if (o1.getFile().isDirectory() && o2.getFile().isDirectory() ||
                                o1.getFile().isFile() && o2.getFile().isFile()) {
                            return o1.getFile().getName().compareTo(o2.getFile().getName());
                        } else if (o1.getFile().isDirectory() && !o2.getFile().isDirectory()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        return Integer.valueOf(o2.getAdFolderDepth()).compareTo(o1.getAdFolderDepth());
                    }
                }
            });

            for (AdFile adFile : adFiles) {
                // Entries that AdFile reports as not deletable are left in place.
                if (!adFile.canDeleteFile()) {
                    continue;
                }

                File tmpFile = adFile.getFile();

                if (tmpFile.isDirectory()) {
                    // A directory is removed only if it is empty at this moment; one still holding
                    // kept files is logged and left.
                    if (tmpFile.list().length == 0) {
                        if (tmpFile.delete()) {
                            eventManager.infoLog("Deleted " + tmpFile.getPath());
                        } else {
                            eventManager.infoLog("Failed to delete " + tmpFile.getPath());
                        }
                    } else {
                        eventManager.infoLog("Skipping non-empty directory " + tmpFile.getPath());
                    }
                } else if (tmpFile.isFile()) {
                    if (tmpFile.delete()) {
                        eventManager.infoLog("Deleted " + tmpFile.getPath());
                    } else {
                        eventManager.infoLog("Failed to delete " + tmpFile.getPath());
                    }
                }
            }

            return true;
        }
    }

    /**
     * Sets local modification times from the get_ad_mtimes reply. A reply reporting failure
     * returns silently without changing anything.
     */
    public void setFileModifiedTimes() throws LoginRequiredException, SessionException, UnsupportedEncodingException, CommunicationException, IOException, MalformedURLException, URISyntaxException, AdDirNotDefinedException, ParseException {
        URLBuilder urlBuilder = new URLBuilder(eventManager.getSessionManager(), "get_ad_mtimes");
        urlBuilder.addParam("adId", adId);
        JSONReplyManager replyManager = new JSONReplyManager();
        JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

        if (!replyManager.getResponse()) {
            return;
        }

        JSONArray files = jsonObj.optJSONArray("file");

        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                JSONObject fileObj = files.getJSONObject(i);
                String name = fileObj.getString("name");
                String mTime = fileObj.getString("mTime");
                File adFile = new File(getAdDir(), name);

                // Canonical containment check: a name such as "../other/x.indd" resolves outside
                // the ad folder and is skipped.
                if (!isInsideDir(getAdDir(), adFile)) {
                    eventManager.infoLog("Skipping " + name + " -- file is outside the ad folder.");
                    continue;
                }

                Date d = SCSUtil.getDateFromStr(mTime);

                // setLastModified's result is ignored, so a listed file that does not exist
                // locally is not created and no error is reported.
                adFile.setLastModified(d.getTime());
            }
        }
    }

    /**
     * Windows only. Appends a desktop.ini that gives the folder a warning icon and tooltip. The
     * ini is marked system and hidden and the folder read-only, because Explorer applies a
     * desktop.ini only to folders carrying such an attribute. cloneAd undoes this. Any failure is
     * only logged.
     */
    private void changeFolderIcon() throws AdDirNotDefinedException {
        if (!OS.isFamilyWindows()) {
            return;
        }

        File desktopIniFile = new File(getAdDir(), "desktop.ini");

        try {
            FileUtils.write(desktopIniFile, "[.ShellClassInfo]\r\n", true);
            FileUtils.write(desktopIniFile, "IconResource=" + eventManager.getPrefs().getAdLocation() + "\\scripts\\WarningFolder.ico,0\r\n", true);
            FileUtils.write(desktopIniFile, "InfoTip=This ad was checked-in but the folder could not be deleted.\r\n", true);
            FileUtils.write(desktopIniFile, "[ViewState]\r\n", true);
            FileUtils.write(desktopIniFile, "Mode=\r\n", true);
            FileUtils.write(desktopIniFile, "Vid=\r\n", true);
            FileUtils.write(desktopIniFile, "FolderType=Generic\r\n", true);

            SCSUtil.executeAndWait(new String[]{"attrib", "-A", "+S", "+H", desktopIniFile.getAbsolutePath()});
            SCSUtil.executeAndWait(new String[]{"attrib", "+R", getAdDir().getAbsolutePath()});
        } catch (Exception ex) {
            eventManager.infoLog("Failed to set folder icon for \"" + getAdDir() + "\".\n" + ex.getMessage());
        }
    }

    /**
     * Removes both file-usage lists when present; missing files are ignored.
     */
    public void deleteFilesUsed() throws AdDirNotDefinedException {
        File filesUsed = new File(getAdDir(), ".FilesUsed");

        if (filesUsed.isFile() && filesUsed.exists()) {
            filesUsed.delete();
        }

        File filesUsedRelative = new File(getAdDir(), ".FilesUsedRelative");

        if (filesUsedRelative.isFile() && filesUsedRelative.exists()) {
            filesUsedRelative.delete();
        }
    }

    /**
     * Runs only when the track parameters ask for image deletion at check-out. Entries keyed
     * "fileName" carry their own deleteOnCheckout flag. Entries keyed "filename" are always
     * eligible, and entries with neither key are skipped. Each file then must be flagged, inside
     * the ad folder and present before deletion is tried.
     */
    public void deleteImageFiles() throws SessionException, UnsupportedEncodingException, CommunicationException, LoginRequiredException, IOException, MalformedURLException, URISyntaxException, AdDirNotDefinedException {
        TrackParams trackParams = eventManager.getTrackParams();

        if (!trackParams.getDeleteImagesOnCheckOut()) {
            return;
        }

        URLBuilder urlBuilder = new URLBuilder(eventManager.getSessionManager(), "get_ad_file_list");

        urlBuilder.addParam("adId", adId);

        JSONReplyManager replyManager = new JSONReplyManager();
        JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
        JSONArray adFiles = jsonObj.optJSONArray("adFiles");

        // A missing or empty list ends the method after logging.
        if (adFiles == null || adFiles.isEmpty()) {
            eventManager.infoLog("No image files to delete.");
            return;
        }

        eventManager.infoLog("Deleting image files...");

        File adDir = getAdDir();

        for (int i = 0; i < adFiles.size(); i++) {
            JSONObject fileRow = adFiles.getJSONObject(i);
            String filename = "";
            boolean okToDelete = true;

            if (fileRow.has("fileName")) {
                filename = fileRow.getString("fileName");
                okToDelete = fileRow.getBoolean("deleteOnCheckout");
            }
            else if (fileRow.has("filename")) {
                filename = fileRow.getString("filename");
            }

            if (filename.isEmpty()) {
                continue;
            }

            File imageFile = new File(adDir, filename);

            if (!okToDelete) {
                eventManager.infoLog("Skipping " + imageFile.getName() + " -- file not marked for deletion.");
            } else if (!isInsideDir(adDir, imageFile)) {
                eventManager.infoLog("Skipping " + filename + " -- file is outside the ad folder.");
            } else if (!imageFile.exists()) {
                eventManager.infoLog("Skipping " + imageFile.getName() + " -- file does not exist.");
            } else if (!imageFile.delete()) {
                eventManager.infoLog("Failed to delete " + imageFile.getName());
            } else {
                eventManager.infoLog("Deleted " + imageFile.getName());
            }
        }

        eventManager.infoLog("Done deleting image files.");
    }

    /**
     * Renaming the folder onto itself is used as a probe; a false result is treated as the folder
     * being locked. Otherwise the folder is moved to a fresh temporary path and removed quietly.
     * If the probe or the move fails, the folder is marked with the warning icon instead.
     */
    public void deleteAdDir() throws AdDirNotDefinedException {
        File adDir = getAdDir();

        if (adDir.renameTo(adDir)) {
            File tempDir;

            // Repeats until getTemporaryDir yields a path not yet in use, so the move never lands
            // on an existing directory.
            do {
                tempDir = SCSFileUtil.getTemporaryDir();
            } while (tempDir.exists());

            eventManager.infoLog("Moving \"" + getAdDir() + "\" to " + tempDir.getAbsolutePath());

            if (adDir.renameTo(tempDir)) {
                eventManager.infoLog("Rename succeeded.");
                FileUtils.deleteQuietly(tempDir);

                if (adDir.exists()) {
                    eventManager.infoLog("Warning: rename reported success but ad folder still exists!");
                }
            } else {
                eventManager.infoLog("Rename to \"" + tempDir.getAbsolutePath() + "\" failed.");
                changeFolderIcon();
            }
        } else {
            eventManager.infoLog("Skipping deletion of ad folder \"" + getAdDir() + "\".  The folder is locked.");
            changeFolderIcon();
        }
    }

    /**
     * Matches only names directly inside adDir. Regex formats must match the whole name
     * (matches()); others need exact, case-sensitive equality. Example: regex "proof_.*\.pdf"
     * accepts "proof_1.pdf" but not "old_proof_1.pdf". Returns null if the folder cannot be
     * listed.
     */
    private File[] getFilesMatchingFormat(File adDir, JSONObject fileFormatObj) {
        final String filenameFormat = fileFormatObj.getString("filenameFormat").replace("/", Matcher.quoteReplacement(File.separator));
        final boolean isRegex = fileFormatObj.optBoolean("filenameIsRegex", false);
        final Pattern pat = isRegex ? Pattern.compile(filenameFormat) : null;

        return adDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (isRegex) {
                    return pat.matcher(name).matches();
                } else {
                    return name.equals(filenameFormat);
                }
            }

        });
    }

    /**
     * Canonical paths resolve ".." and links first. Path.startsWith compares whole name elements,
     * so "/ads/123/x" is inside "/ads/123" but "/ads/1234/x" is not. The directory itself also
     * counts as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }

    /**
     * Skips entries only at the folder's top level: the .git directory, files starting with a dot
     * (such as .FilesUsed) and files starting with "layout_" plus the order id. Deeper entries,
     * and dot-named directories other than .git, are always kept.
     */
    private boolean skipFile(File file, int depth) {
        if (depth != 0) {
            return false;
        } else return file.isDirectory() && file.getName().equals(".git") ||
                file.isFile() && file.getName().startsWith(".") ||
                file.isFile() && file.getName().startsWith("layout_" + orderId);
    }

    /**
     * Depth-first walk: each directory's contents are added before the directory itself, with
     * top-level entries at depth 0.
     */
    private void buildAdFileHash(File dir, HashMap<String, AdFile> adFileHash, int depth) throws IOException {
        for (File tmpFile : dir.listFiles()) {
            if (skipFile(tmpFile, depth)) {
                continue;
            }

            if (tmpFile.isDirectory()) {
                buildAdFileHash(tmpFile, adFileHash, depth + 1);
            }

            adFileHash.put(tmpFile.getCanonicalPath(), new AdFile(tmpFile, depth));
        }
    }

    /**
     * An empty ad-location preference means no folder is configured. Example: "C:\Ads" with order
     * id "12345" gives C:\Ads\12345.
     */
    public static File getAdDir(String adLocation, String orderId) throws AdDirNotDefinedException {
        if (adLocation.isEmpty()) {
            throw new AdDirNotDefinedException();
        }

        return new File(adLocation, orderId);
    }

    /**
     * List order sets priority: the first entry that exists as a regular file wins, and null is
     * returned when none exists.
     */
    public static File getMainSourceFile(File adDir, ArrayList<Ad.SourceFile> sourceFileList) {
        for (Ad.SourceFile adSourceFile : sourceFileList) {
            File sourceFile = new File(adDir, adSourceFile.fileName);

            if (sourceFile.exists() && sourceFile.isFile()) {
                return sourceFile;
            }
        }

        return null;
    }
}
