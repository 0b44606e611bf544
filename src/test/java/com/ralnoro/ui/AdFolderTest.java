/*
 * End-to-end tests that drive the AdLauncher windows against a stub server started by Harness.
 * setUp gives each test a fresh harness, GUI and designer login. The tests act through toolbar
 * buttons, the table's popup menu, menu items or the open URI handler. They then poll with
 * waitUntil for both the stub's state (checkouts, repository contents and heads) and the files
 * under the ad location. A StandInClient logged in as the manager changes server state outside the
 * GUI to set up takeovers and locks.
 */
package com.ralnoro.ui;

import static com.ralnoro.ui.Harness.answer;
import static com.ralnoro.ui.Harness.click;
import static com.ralnoro.ui.Harness.enterOrderId;
import static com.ralnoro.ui.Harness.waitForWindow;
import static com.ralnoro.ui.Harness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wedesign.stub.WeDesignServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.swing.JTable;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Check out, check in, release, sync, download and clean up ad folders, through AdLauncher's windows. */
public class AdFolderTest {

    /**
     * Rebuilt in setUp and stopped in tearDown for each test, so no state carries over between
     * tests.
     */
    private Harness h;

    @BeforeEach
    public void setUp() throws Exception {
        h = new Harness("adfolder");
        h.startGui("-url", h.server.getURL());
        h.loginAndWait("designer", "secret");
    }

    @AfterEach
    public void tearDown() throws Exception {
        h.stop();
    }

    private WeDesignServer.AdState ad(int adId) {
        return h.server.getAd(adId);
    }

    /**
     * True when the stub records a checkout of the ad by that login; the checkouts map is keyed by
     * login.
     */
    private boolean checkedOut(int adId, String login) {
        return ad(adId).checkouts.containsKey(login);
    }

    /**
     * Downloads and expired-ad copies are expected to be repositories without a remote. A folder
     * that cannot be opened counts as false, so waitUntil keeps polling until the copy is
     * complete.
     */
    private static boolean hasNoRemote(File dir) {
        try (Git git = Git.open(dir)) {
            return git.getRepository().getConfig().getSubsections("remote").isEmpty();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Types the order id in lower case, so every caller also checks that order ids match
     * regardless of case. It then waits until both the server record and the table show the
     * checkout.
     */
    private File checkOutFromToolbar(String orderId, int adId) throws Exception {
        click(h.frame, "checkOutButton");
        enterOrderId(orderId.toLowerCase());
        waitUntil(() -> checkedOut(adId, "designer") && h.shownCheckedOut(adId), "check out of " + orderId);
        return new File(h.adLocation, orderId);
    }

    @Test
    public void checkOutByOrderIdClonesTheFolderWithTheServersFileTimes() throws Exception {
        click(h.frame, "checkOutButton");
        // An id with a slash and a space must be refused with the valid order id message.
        enterOrderId("no/such id");
        answer("Please enter a valid order id.", "OK");

        File dir = checkOutFromToolbar("AD1001", 1001);
        waitUntil(() -> h.shownCheckedOut(1001), "the table to show the check out");
        assertEquals("ACME Hardware ad layout\n", FileUtils.readFileToString(new File(dir, "AD1001.indd"), StandardCharsets.UTF_8));
        Map<String, Date> times = h.server.getRepositories().getFileTimes("AD1001");
        // The clone's file time must equal the time the stub's repository records for that file,
        // not the time of the clone.
        assertEquals(times.get("AD1001.indd").getTime(), new File(dir, "AD1001.indd").lastModified());
        // deleteOnCheckout files go, the others stay
        assertFalse(new File(dir, "AD1001_lowres.jpg").exists());
        assertTrue(new File(dir, "logo.eps").exists());
    }

    @Test
    public void checkOutOverAnotherUserWarnsThatUserWithAPickupOverwrite() throws Exception {
        StandInClient manager = new StandInClient(h.server.getURL(), "manager", "manager");
        // The manager holds the ad first, so the designer's check out must ask before taking it
        // over.
        manager.track("checkout", "adId", "1005", "ignoreAdIsCheckedOut", "false");
        click(h.frame, "refreshButton");
        h.popup("AD1005", "Check Out");
        String question = answer("is currently checked out by the following users", "Yes");
        assertTrue(question.contains("Morgan Manager"), question);
        waitUntil(() -> checkedOut(1005, "designer"), "the check out");
        // Answering Yes replaces the manager's checkout instead of adding a second one.
        assertFalse(checkedOut(1005, "manager"));
        waitUntil(() -> h.shownCheckedOut(1005), "the refresh");

        // Now the manager checks it out over this user, who is warned and refreshed.
        manager.track("checkout", "adId", "1005", "ignoreAdIsCheckedOut", "true");
        answer("This ad must be checked out again", "OK");
        waitUntil(() -> !h.shownCheckedOut(1005), "the refresh after the warning");
    }

    @Test
    public void anAdBeingProofedCannotBeCheckedOutAndAnExpiredAdIsCopied() throws Exception {
        // While the manager is proofing AD1005, check out is refused. The expired AD1003 instead
        // offers a copy, which must have no remote and must not create a checkout.
        new StandInClient(h.server.getURL(), "manager", "manager").track("proof_ad", "adid", "1005", "ignoreadsizeerror", "false");
        click(h.frame, "checkOutButton");
        enterOrderId("AD1005");
        String error = answer("is currently being proofed by Morgan Manager", "OK");
        assertTrue(error.contains("It cannot be checked out at this time."), error);
        assertFalse(checkedOut(1005, "designer"));

        click(h.frame, "checkOutButton");
        enterOrderId("AD1003");
        answer("Ad AD1003 is expired.  Would you like to make a copy?", "Yes");
        File copy = new File(h.adLocation, "Copy Of AD1003");
        waitUntil(() -> new File(copy, "AD1003.indd").exists() && hasNoRemote(copy), "the copy without remote");
        assertFalse(checkedOut(1003, "designer"));
    }

    /**
     * Wraps the interrupt in an unchecked exception so that the helper can run inside lambdas.
     */
    private static void await(java.util.concurrent.CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    public void aCheckOutCancelledDuringTheLockCheckKeepsTheFolderThatWasThere() throws Exception {
        new StandInClient(h.server.getURL(), "manager", "manager").track("proof_ad", "adid", "1005", "ignoreadsizeerror", "false");
        File work = new File(h.adLocation, "AD1005/work.txt");
        FileUtils.writeStringToFile(work, "local work\n", StandardCharsets.UTF_8);
        // The event thread is held until the stand-in's web commands are: the lock check then waits for Cancel.
        java.util.concurrent.CountDownLatch edt = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch server = new java.util.concurrent.CountDownLatch(1);
        // Occupies the event thread, so the checkout stalls when it asks for the progress panel
        // and gives the test a known point to act.
        java.awt.EventQueue.invokeLater(() -> await(edt));
        com.ralnoro.net.AdLauncherOpenURIHandler handler = Harness.field(h.eventManager, "openURIHandler");
        handler.handleURI(new java.net.URI("adlauncher:checkout?adid=1005"));
        // Scans every thread's stack for createAdInTransit to learn that the checkout has reached
        // the panel request.
        waitUntil(() -> Thread.getAllStackTraces().values().stream().anyMatch(trace -> java.util.Arrays.stream(trace)
                .anyMatch(f -> f.getMethodName().equals("createAdInTransit"))), "the progress panel to be asked for");
        Object ads = Harness.field(h.server, "ads");
        // Takes the stub's ads monitor before freeing the event thread, so web commands that lock
        // the same monitor wait until the second latch is released after Cancel.
        new Thread(() -> {
            synchronized (ads) {
                edt.countDown();
                await(server);
            }
        }).start();
        waitUntil(() -> h.frame.getAdInTransit(1005) != null, "the progress panel");
        AdInTransitPanel panel = h.frame.getAdInTransit(1005);
        click(panel, "Cancel");
        waitUntil(panel::isCancelled, "the cancel");
        server.countDown();
        waitUntil(() -> h.frame.getAdInTransit(1005) == null, "the check out to end");
        // The folder that existed before the check out still holds its local edit.
        assertEquals("local work\n", FileUtils.readFileToString(work, StandardCharsets.UTF_8));
    }

    @Test
    public void downloadMakesACopyWithoutRemoteOnlyOnce() throws Exception {
        click(h.frame, "downloadButton");
        enterOrderId("AD1004");
        File copy = new File(h.adLocation, "Copy Of AD1004");
        waitUntil(() -> new File(copy, "AD1004.pdf").exists() && hasNoRemote(copy), "the copy without remote");
        // A download must not create the normal order-id folder, only the copy.
        assertFalse(new File(h.adLocation, "AD1004").exists());

        click(h.frame, "downloadButton");
        enterOrderId("AD1004");
        // Once the copy exists, a second download of the same ad is refused.
        answer("You already have a copy of this ad.", "OK");
    }

    @Test
    public void checkInCleansTheFolderCommitsPushesAndUnlocks() throws Exception {
        File dir = checkOutFromToolbar("AD1001", 1001);
        FileUtils.writeStringToFile(new File(dir, "notes.txt"), "Use the blue logo.\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "unused.tif"), "not placed\n", StandardCharsets.UTF_8);
        // keep.txt is unticked below, so it must survive the cleanup and be pushed.
        FileUtils.writeStringToFile(new File(dir, "keep.txt"), "keep me\n", StandardCharsets.UTF_8);
        File filesUsed = new File(dir, ".FilesUsed");
        // A file of a sibling folder whose name begins with the ad folder's keeps its absolute path; the folder itself is ""
        File sibling = new File(h.adLocation, "AD1001 art/logo.eps");
        // The last assertion shows the stored form: paths inside the folder become relative names,
        // and the EOF line is kept.
        FileUtils.writeLines(filesUsed, java.util.List.of(new File(dir, "logo.eps").getAbsolutePath(), new File(dir, "notes.txt").getAbsolutePath(),
                sibling.getAbsolutePath(), dir.getAbsolutePath(), "EOF"));
        // Dated one minute in the future, so its time is later than that of every file written
        // above.
        filesUsed.setLastModified(System.currentTimeMillis() + 60000);

        waitUntil(() -> h.shownCheckedOut(1001), "the table");
        h.popup("AD1001", "Check In");
        FilesToDeleteDialog dlg = (FilesToDeleteDialog) waitForWindow(w -> w instanceof FilesToDeleteDialog && w.isVisible());
        JTable table = (JTable) Harness.find(dlg, JTable.class, "tblFiles");
        Harness.onEdt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                // Unticks keep.txt on the event thread; through the dialog's model, setValueAt
                // also clears that file's canDeleteFile flag.
                if (table.getValueAt(i, 1).equals("keep.txt")) {
                    table.setValueAt(Boolean.FALSE, i, 0);
                }
            }
        });
        click(dlg, "Delete");

        waitUntil(() -> !checkedOut(1001, "designer"), "the check in");
        waitUntil(() -> !dir.exists(), "the folder to be deleted");
        assertEquals("Use the blue logo.\n", new String(h.server.getRepositories().read("AD1001", "notes.txt"), StandardCharsets.UTF_8));
        assertEquals("keep me\n", new String(h.server.getRepositories().read("AD1001", "keep.txt"), StandardCharsets.UTF_8));
        // unused.tif is missing from .FilesUsed and stays ticked, so it is deleted and never
        // pushed.
        assertNull(h.server.getRepositories().read("AD1001", "unused.tif"));
        assertEquals("logo.eps\nnotes.txt\n" + sibling.getAbsolutePath() + "\n\nEOF\n",
                new String(h.server.getRepositories().read("AD1001", ".FilesUsed"), StandardCharsets.UTF_8));
    }

    @Test
    public void checkInAsksWhenTheMainImageIsMissing() throws Exception {
        File dir = checkOutFromToolbar("AD1001", 1001);
        // Deleting the PDF removes the main image that the check in looks for.
        new File(dir, "AD1001.pdf").delete();
        waitUntil(() -> h.shownCheckedOut(1001), "the table");
        h.popup("AD1001", "Check In");
        answer("There was no main image found for ad AD1001", "No");
        // Nothing can be polled here, so the pause gives a check in that ignored No time to act
        // before the asserts.
        Thread.sleep(500);
        assertTrue(checkedOut(1001, "designer"));
        assertTrue(dir.exists());
    }

    @Test
    public void releaseUnlocksAndDeletesTheFolderWithoutPushing() throws Exception {
        File dir = checkOutFromToolbar("AD1001", 1001);
        // The server head taken before the release must be unchanged afterwards, which shows
        // nothing was pushed.
        ObjectId before = h.server.getRepositories().get("AD1001").resolve(Constants.HEAD);
        FileUtils.writeStringToFile(new File(dir, "notes.txt"), "local change\n", StandardCharsets.UTF_8);
        waitUntil(() -> h.shownCheckedOut(1001), "the table");
        h.popup("AD1001", "Release");
        waitUntil(() -> !checkedOut(1001, "designer") && !dir.exists(), "the release");
        assertEquals(before, h.server.getRepositories().get("AD1001").resolve(Constants.HEAD));
    }

    @Test
    public void syncMergesTheServersChangesIncludingAConflict() throws Exception {
        File dir = checkOutFromToolbar("AD1001", 1001);
        FileUtils.writeStringToFile(new File(dir, "notes.txt"), "local change\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "AD1001.indd"), "local layout\n", StandardCharsets.UTF_8);
        // Truncated to whole seconds and then moved an hour back, so it differs from the times of
        // the local edits.
        Date serverTime = new Date((System.currentTimeMillis() / 1000 - 3600) * 1000);
        h.server.getRepositories().commit("AD1001", Map.of("notes.txt", "server change\n".getBytes(StandardCharsets.UTF_8),
                "AD1001.indd", "server layout\n".getBytes(StandardCharsets.UTF_8),
                "proof.txt", "new on the server\n".getBytes(StandardCharsets.UTF_8)), "Server edit", serverTime);

        waitUntil(() -> h.shownCheckedOut(1001), "the table");
        h.popup("AD1001", "Sync Ad");
        File proof = new File(dir, "proof.txt");
        // proof.txt exists only on the server side, so its arrival with the server commit's time
        // shows that the merge also set the file times.
        waitUntil(() -> proof.exists() && proof.lastModified() == serverTime.getTime(), "the merge and the file times");
        try (Git git = Git.open(dir)) {
            RevCommit head = git.log().setMaxCount(1).call().iterator().next();
            // Two parents show a real merge commit rather than a fast-forward, and a clean status
            // shows the conflict was resolved and committed.
            assertEquals(2, head.getParentCount());
            assertTrue(git.status().call().isClean());
        }
        // notes.txt conflicts as well, and must not be left with conflict markers.
        assertFalse(FileUtils.readFileToString(new File(dir, "notes.txt"), StandardCharsets.UTF_8).contains("<<<<<<<"));
        // A file that both sides changed keeps this side's version, not the common ancestor's.
        assertEquals("local layout\n", FileUtils.readFileToString(new File(dir, "AD1001.indd"), StandardCharsets.UTF_8));
    }

    @Test
    public void cleanupRemovesTheFoldersOfAdsNotCheckedOut() throws Exception {
        File dir = checkOutFromToolbar("AD1001", 1001);
        // A folder for an ad that is not checked out, with a subfolder, so the removal has to be
        // recursive.
        File old = new File(h.adLocation, "AD0999");
        new File(old, "sub").mkdirs();
        waitUntil(() -> h.shownCheckedOut(1001), "the table");
        h.clickMenu("Cleanup Ad Folders");
        waitUntil(() -> !old.exists(), "the cleanup");
        assertTrue(dir.exists());
        // The scripts folder under the ad location is not an ad folder and must survive the
        // cleanup.
        assertTrue(new File(h.adLocation, "scripts").exists());
    }

    @Test
    public void exitChecksInAllCheckedOutAdsFirst() throws Exception {
        File dir = checkOutFromToolbar("AD1001", 1001);
        FileUtils.writeStringToFile(new File(dir, "notes.txt"), "done\n", StandardCharsets.UTF_8);
        waitUntil(() -> h.shownCheckedOut(1001), "the table");
        // EXITS collects exit codes; its size before Exit locates the code that this exit adds.
        int exits = Harness.EXITS.size();
        h.clickMenu("Exit");
        waitUntil(() -> Harness.EXITS.size() > exits, "the exit");
        // The exit code must be 0, and the check in must already have pushed notes.txt and removed
        // the checkout.
        assertEquals(0, Harness.EXITS.get(exits));
        assertFalse(checkedOut(1001, "designer"));
        assertEquals("done\n", new String(h.server.getRepositories().read("AD1001", "notes.txt"), StandardCharsets.UTF_8));
    }

    @Test
    public void anOpenUriChecksOutEachAdItNames() throws Exception {
        com.ralnoro.net.AdLauncherOpenURIHandler handler = Harness.field(h.eventManager, "openURIHandler");
        // %31 decodes to 1, giving order id AD1005, so this also checks that the handler
        // URL-decodes the query.
        handler.handleURI(new java.net.URI("adlauncher:checkout?orderid=AD%31005"));
        waitUntil(() -> checkedOut(1005, "designer"), "the check out by order id");
        // With both adid and orderid given, the ad id is used and AD1002 is not checked out.
        handler.handleURI(new java.net.URI("adlauncher:checkout?adid=1004&orderid=AD1002"));
        waitUntil(() -> checkedOut(1004, "designer"), "the check out by ad id");
        assertFalse(checkedOut(1002, "designer"));
    }

    @Test
    public void openRevisionsAfterCheckOutHandsTheRevisionsPageToTheBrowser() throws Exception {
        h.prefs().setOpenRevisionsAfterCheckOut(true);
        click(h.frame, "checkOutButton");
        enterOrderId("AD1005");
        // This machine's desktop opens no browser: the hand-over ends in the code's own message.
        waitUntil(() -> checkedOut(1005, "designer"), "the check out");
        // The check out itself completes; only the browser hand-over fails, with a message
        // containing not supported.
        Harness.waitForMessage("not supported");
    }
}
