package com.ralnoro.git;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.StatusCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;

public class SCSGitWrapper {

    /**
     * Stages every working-tree file that matches filePattern and returns the index after the add.
     * The pattern is a path relative to the repository root, or a directory, in which case all of
     * its contents are staged.
     */
    public static DirCache add(Git g, String filePattern) throws IOException, GitAPIException {
        AddCommand addCommand = new AddCommand(g.getRepository());
        addCommand.addFilepattern(filePattern);
        return addCommand.call();
    }

    public static DirCache add(Git g) throws IOException, GitAPIException {
        // Passing "." stages the whole working tree, including new untracked files.
        return add(g, ".");
    }

    /**
     * Clones cloneURI into cloneDir and returns a handle on the new repository. monitor may be
     * null, in which case no progress is reported.
     */
    public static Git clone(File cloneDir, URI cloneURI, ProgressMonitor monitor) throws GitAPIException, URISyntaxException {
        CloneCommand cloneCommand = new CloneCommand();
        cloneCommand.setURI(cloneURI.toString());
        cloneCommand.setDirectory(cloneDir);
        if (monitor != null) {
            cloneCommand.setProgressMonitor(monitor);
        }
        // An OutOfMemoryError during the transfer is rethrown as a TransportException, so callers
        // that handle GitAPIException also catch it instead of receiving an Error.
        try {
            return cloneCommand.call();
        } catch (OutOfMemoryError e) {
            throw new TransportException("Out of memory.");
        }
    }

    /**
     * Overload that takes the target directory as a path string and clones without progress
     * reporting.
     */
    public static Git clone(String cloneDir, URI cloneURI) throws IOException, GitAPIException, URISyntaxException {
        return clone(new File(cloneDir), cloneURI, null);
    }

    public static Git clone(String cloneDir, URI cloneURI, ProgressMonitor monitor) throws IOException, GitAPIException, URISyntaxException {
        return clone(new File(cloneDir), cloneURI, monitor);
    }

    /**
     * Commits with the given author and a fixed committer identity, and returns the new commit.
     */
    public static RevCommit commit(Git g, String authorName, String authorEmail, String message) throws IOException, GitAPIException {
        CommitCommand commitCommand = g.commit();
        // setAll stages modifications and deletions of tracked files before committing, as git
        // commit -a does; new untracked files still need add first.
        commitCommand.setAll(true);
        commitCommand.setAuthor(authorName, authorEmail);
        commitCommand.setCommitter("CAS", "support@company.example");
        commitCommand.setMessage(message);
        return commitCommand.call();
    }

    /**
     * Fetches from the repository's default remote and updates its remote-tracking refs, such as
     * the origin/master that merge reads. monitor may be null.
     */
    public static FetchResult fetch(Git g, ProgressMonitor monitor) throws IOException, GitAPIException {
        FetchCommand fetchCommand = g.fetch();
        if (monitor != null) {
            fetchCommand.setProgressMonitor(monitor);
        }
        try {
            return fetchCommand.call();
        } catch (OutOfMemoryError e) {
            throw new TransportException("Out of memory.");
        }
    }

    /**
     * Settles each conflicted path of a merge by writing one stage's blob over the working-tree
     * file and then staging it. Does nothing unless the merge status is CONFLICTING.
     */
    public static void fixMergeConflicts(Git g, MergeResult mergeResult) throws GitAPIException, IOException {
        MergeResult.MergeStatus status = mergeResult.getMergeStatus();
        if (status == MergeResult.MergeStatus.CONFLICTING) {
            Map<String, int[][]> conflicts = mergeResult.getConflicts();
            for (String path : conflicts.keySet()) {
                // The index is read again for each path because add rewrites it, so a snapshot
                // taken before the loop would be stale.
                DirCache dirCache = g.getRepository().readDirCache();
                // findEntry gives the first index entry for the path, and conflict stages are
                // stored in order 1, 2, 3. For example, entries at 5, 6 and 7 give index 5 and
                // nextEntry(5) = 8, so the stage 2 entry at 6 is taken.
                int index = dirCache.findEntry(path);
                DirCacheEntry entry = dirCache.getEntry(index);
                // Skip the common ancestor's version: keep ours, or theirs where ours was deleted
                if (entry.getStage() == DirCacheEntry.STAGE_1 && index + 1 < dirCache.nextEntry(index)) {
                    entry = dirCache.getEntry(index + 1);
                }
                ObjectId objectId = entry.getObjectId();
                ObjectLoader loader = g.getRepository().open(objectId);
                File conflictFile = new File(g.getRepository().getWorkTree().getPath() + File.separator + path);
                // Opening with append set to false truncates the file, so the chosen blob fully
                // replaces the conflict-marked content.
                FileOutputStream fo = new FileOutputStream(conflictFile, false);
                try {
                    loader.copyTo(fo);
                } finally {
                    fo.close();
                }
                // Staging the path collapses its conflict stages into a single entry, which marks
                // the conflict as resolved.
                add(g, path);
            }
        }
    }

    /**
     * Merges origin/master into the current branch using the recursive strategy. Returns null when
     * that ref does not exist, as in a repository that has never been fetched.
     */
    public static MergeResult merge(Git g) throws IOException, GitAPIException {
        Repository repo = g.getRepository();
        Ref ref = repo.getRef("origin/master");
        if (ref == null) {
            return null;
        }
        MergeCommand mc = g.merge();
        mc.setStrategy(MergeStrategy.RECURSIVE);
        mc.include(ref);
        mc.setCommit(false);
        return mc.call();
    }

    /**
     * With rebase set to true, local commits are replayed on top of the fetched upstream branch;
     * with false, the upstream is merged in.
     */
    public static PullResult pull(Git g, boolean rebase) throws IOException, GitAPIException {
        PullCommand pullCommand = g.pull();
        pullCommand.setRebase(rebase);
        return pullCommand.call();
    }

    public static Iterable<PushResult> push(Git g, ProgressMonitor monitor) throws GitAPIException, IOException {
        PushCommand pushCommand = g.push();
        // Only the local master branch is pushed. If it does not exist, null is returned before
        // anything is sent.
        Ref ref = g.getRepository().getRef("refs/heads/master");
        if (ref == null) {
            return null;
        }
        pushCommand.add(ref);
        if (monitor != null) {
            pushCommand.setProgressMonitor(monitor);
        }
        return pushCommand.call();
    }

    /**
     * Describes the push of refs/heads/master as its status name, two spaces, and the remote's
     * message, for example REJECTED_NONFASTFORWARD followed by that message.
     */
    public static String getPushStatusDescription(Iterable<PushResult> pushResult) {
        String statusDesc = "";
        // Only the first result is described; an empty string is returned if there is none.
        for(PushResult pr : pushResult) {
            RemoteRefUpdate update = pr.getRemoteUpdate("refs/heads/master");
            statusDesc = update.getStatus().name() + ":  " + update.getMessage();
            break;
        }
        return statusDesc;
    }

    /**
     * Returns true only when every ref update in every result reports OK or UP_TO_DATE. An empty
     * iterable also gives true.
     */
    public static boolean checkPushResult(Iterable<PushResult> pushResult) {
        boolean pushStatus = true;
        
        for(PushResult pr : pushResult) {
            Collection<RemoteRefUpdate> remoteUpdates = pr.getRemoteUpdates();
            for (RemoteRefUpdate ru : remoteUpdates) {
                RemoteRefUpdate.Status status = ru.getStatus();
                switch(status) {
                    case UP_TO_DATE:
                    case OK:
                        break;
                    
                    case AWAITING_REPORT:
                    case NON_EXISTING:
                    case REJECTED_OTHER_REASON:
                    case REJECTED_REMOTE_CHANGED:
                    case REJECTED_NODELETE:
                    case REJECTED_NONFASTFORWARD:
                    case NOT_ATTEMPTED:
                        pushStatus = false;
                        break;
                    
                    // Any status not listed above raises an AssertionError naming that status,
                    // instead of being counted as either success or failure.
                    default:
                        throw new AssertionError(status.name());
                }
            }
        }

        return pushStatus;
    }

    /**
     * True when the index and working tree have no staged, unstaged, untracked or conflicting
     * changes.
     */
    public static boolean repoIsClean(Git g) throws GitAPIException {
        StatusCommand statusCommand = g.status();
        Status status = statusCommand.call();
        return status.isClean();
    }
}
