/*
 * Brings a local ad working copy in line with the server: ids are resolved, local edits are
 * committed, remote changes are merged, and file modified times are reset. A progress monitor for
 * the ad spans the steps and is removed on every exit. Git failures get an order-prefixed message
 * that is both shown and logged.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.AdDir;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherEventManager;

import org.eclipse.jgit.api.errors.GitAPIException;

/**
 * Commits local ad modifications and merges remote changes, then updates 
 * the local file modified times.
 */
public class SyncAdRequest extends AdRequest implements Runnable {

    
    public SyncAdRequest(int adId, String orderId,
            AdLauncherEventManager eventManager) {
        super(adId, orderId, eventManager);
    }
    
    /**
     * Commits the ad locally and merges remote changes.
     */
    @Override
    public void run() {
        try {
            getAdIds();
            AdDir adDir = new AdDir(getAdId(), getOrderId(), getEventManager());
            
            getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
            getEventManager().updateAdProgressMonitor(getAdId(), "Committing changes");
            // Commit comes before merge so local edits sit in a commit before remote changes are
            // merged in.
            adDir.commit();
            getEventManager().updateAdProgressMonitor(getAdId(), "Merging remote changes");
            adDir.merge();
            // Reached only when both commit and merge succeed.
            adDir.setFileModifiedTimes();
        }
        catch (LoginRequiredException ex) {
            handleLoginRequiredException();
            return;
        }
        catch (SessionException ex) {
            handleSessionException();
            return;
        }
        catch (GitAPIException ex) {
            String msg = "Sync of " + getOrderId() + " failed.  " 
                    + ex.getMessage();
            showMessage(msg);
            logToEventManager(msg);
            return;
        }
        catch (Exception ex) {
            showMessage(ex.getMessage());
            logToEventManager(ex.getMessage());
            return;
        }
        finally {
            // Runs after each catch's return too, and also when an exception came before the
            // monitor was created.
            getEventManager().removeAdProgressMonitor(getAdId());
        }
    }
}
