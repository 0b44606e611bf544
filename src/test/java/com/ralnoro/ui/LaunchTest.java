/*
 * Drives the running GUI through a Harness built for the "launch" scenario to check ad launching,
 * the pages served for the browser, the update check and the preferences dialog. Each test but the
 * preferences one calls start, which creates the Harness and starts the GUI with -url set to the
 * harness server's URL; that test builds its Harness itself, because it must change the
 * preferences before the GUI starts. Every test assigns h before anything else, since tearDown
 * calls stop on it. Most checks read the Launch.txt file written under the ad location or the text
 * of the log pane, and answer the message dialogs the app raises along the way.
 */
package com.ralnoro.ui;

import static com.ralnoro.ui.Harness.answer;
import static com.ralnoro.ui.Harness.click;
import static com.ralnoro.ui.Harness.enterOrderId;
import static com.ralnoro.ui.Harness.onEdt;
import static com.ralnoro.ui.Harness.onEdtGet;
import static com.ralnoro.ui.Harness.waitForWindow;
import static com.ralnoro.ui.Harness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.util.URLBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Launch, the browser pages, launch scripts, the update check and the preferences. */
public class LaunchTest {

    /**
     * Holds the Harness of the current test, set by start or directly by the preferences test, and
     * stopped after every test.
     */
    private Harness h;

    /**
     * Runs after every test, so the GUI and the harness's server are stopped even when an
     * assertion has failed.
     */
    @AfterEach
    public void tearDown() throws Exception {
        h.stop();
    }

    /**
     * Creates the harness and starts the GUI pointed at its server, without logging in; each test
     * logs in itself afterwards.
     */
    private void start() throws Exception {
        h = new Harness("launch");
        h.startGui("-url", h.server.getURL());
    }

    /**
     * Returns the whole text of the frame's component named logPane; the read goes through
     * onEdtGet rather than touching the Swing pane directly from the test thread.
     */
    private String log() throws Exception {
        JTextPane pane = (JTextPane) Harness.find(h.frame, JTextPane.class, "logPane");
        return onEdtGet(pane::getText);
    }

    /**
     * Clicks the check out button, types the order id into the prompt that follows and waits until
     * the harness shows the ad as checked out; adId is the numeric id that belongs to orderId, as
     * 1001 for AD1001.
     */
    private void checkOut(String orderId, int adId) throws Exception {
        click(h.frame, "checkOutButton");
        enterOrderId(orderId);
        waitUntil(() -> h.shownCheckedOut(adId), "the check out");
    }

    @Test
    public void launchWritesLaunchTxtThenHandsOverToTheEditorScript() throws Exception {
        start();
        h.loginAndWait("designer", "secret");
        // The launch scripts must already be on disk right after login, before any ad has been
        // checked out.
        assertTrue(new File(h.adLocation, "scripts/Launch.vbs").exists(), "launch scripts written at start");
        assertTrue(new File(h.adLocation, "scripts/WarningFolder.ico").exists());
        checkOut("AD1001", 1001);
        // Launch from the ad's popup ends in a message on this platform; Launch.txt is read only
        // once that message has been answered.
        h.popup("AD1001", "Launch");
        answer("Launching is currently not supported on Linux.", "OK");
        // The first, second and fourth lines are checked by position and the third is not checked;
        // the remaining entries are looked up with contains, so their position does not matter to
        // the test.
        List<String> lines = FileUtils.readLines(new File(h.adLocation, "Launch.txt"), StandardCharsets.UTF_8);
        assertEquals("ID=AD1001", lines.get(0));
        assertEquals("Command=OpenDoc", lines.get(1));
        assertEquals("DocPath=AD1001:AD1001.indd", lines.get(3));
        assertTrue(lines.contains("Width=288000"), lines.toString());
        assertTrue(lines.contains("PlacePath=AD1001:logo.eps"), lines.toString());
        // Not every file of the ad becomes a PlacePath entry: the logo is placed, the text file is
        // not.
        assertFalse(lines.contains("PlacePath=AD1001:notes.txt"), lines.toString());
    }

    @Test
    public void anAdWithoutMainDocumentOffersEachApplication() throws Exception {
        start();
        h.loginAndWait("designer", "secret");
        click(h.frame, "checkOutButton");
        enterOrderId("AD1002");
        // Checking out AD1002 first asks about bolt_bike.png; answering Yes must both store the
        // art in the server's repository and copy it into the ad's folder.
        answer("bolt_bike.png", "Yes");
        waitUntil(() -> h.shownCheckedOut(1002), "the check out");
        assertTrue(h.server.getRepositories().read("AD1002", "bolt_bike.png") != null, "updated art put into the repository");
        assertTrue(new File(h.adLocation, "AD1002/bolt_bike.png").exists(), "updated art merged into the folder");

        // With no main document, Launch opens a choice of applications rather than launching at
        // once; the chosen one gives a MakeDoc command with that application's creator code and a
        // document path named after the order id.
        h.openPopup("AD1002");
        Harness.clickShowing("Launch");
        Harness.clickShowing("Adobe Photoshop");
        answer("Launching is currently not supported", "OK");
        List<String> lines = FileUtils.readLines(new File(h.adLocation, "Launch.txt"), StandardCharsets.UTF_8);
        assertEquals("Command=MakeDoc", lines.get(1));
        assertEquals("CreatorCode=8BIM", lines.get(2));
        assertEquals("DocPath=AD1002:AD1002.psd", lines.get(3));

        // A second launch picks an application for which this ad has no source files, which must
        // end in that message.
        h.openPopup("AD1002");
        Harness.clickShowing("Launch");
        Harness.clickShowing("Adobe Illustrator");
        answer("There are no source files defined for Adobe Illustrator", "OK");
    }

    @Test
    public void thePagesForTheBrowserAreServedAndTheHandOverErrorIsShown() throws Exception {
        start();
        h.loginAndWait("designer", "secret");
        // Each URLBuilder takes the session manager after login; each built URL is fetched over
        // HTTP, and its page must contain a known piece of text, such as the ad's name for ad
        // 1005.
        URLBuilder adInfo = new URLBuilder(h.eventManager.getSessionManager(), "adinfo");
        adInfo.addParam("adid", 1005);
        assertTrue(read(adInfo.getWebAIURL(true)).contains("Green Grocer"));
        assertTrue(read(new URLBuilder(h.eventManager.getSessionManager(), "createad").getWebAIURL(true)).contains("Create Ad"));
        URLBuilder notes = new URLBuilder(h.eventManager.getSessionManager());
        notes.addParam("adid", 1005);
        // getBootstrapURL puts the page name after a '#' and the added parameters after a '?', so
        // for ad 1005 it gives the server URL followed by /scs_bs/#view_ad_notes?adid=1005.
        String notesURL = notes.getBootstrapURL("view_ad_notes");
        assertEquals(h.server.getURL() + "/scs_bs/#view_ad_notes?adid=1005", notesURL);
        assertTrue(read(notesURL).contains("WeDesign"));

        // This machine's desktop opens no browser: the code's own message is shown.
        click(h.frame, "createAdButton");
        Harness.waitForMessage("not supported");
    }

    /**
     * Fetches a URL and returns its whole body decoded as UTF-8; try-with-resources closes the
     * stream even when reading fails.
     */
    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theUpdateCheckAsksOnlyForANewerVersion() throws Exception {
        start();
        h.server.setVersion("1.0.0.1");
        h.loginAndWait("designer", "secret");
        answer("AdLauncher version 1.0.0.1 is available for download.", "Cancel");

        h.clickMenu("Log Out");
        waitUntil(() -> !h.eventManager.getSessionManager().isLoggedIn(), "log out");
        h.server.setVersion("1.0.0.0");
        click(h.frame, "loginStatusButton");
        h.loginAndWait("designer", "secret");
        // The second check shows no dialog, so its end is detected through its log line; an
        // exception while reading the log counts as not yet.
        waitUntil(() -> {
            try {
                return log().contains("avail version is 1.0.0.0");
            } catch (Exception ex) {
                return false;
            }
        }, "the second update check");
        // Every open window is scanned for message text, windows giving null are skipped, and none
        // may offer a download.
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            String text = Harness.optionPaneText(w);
            assertFalse(text != null && text.contains("is available for download"));
        }
    }

    @Test
    public void preferencesAreSavedShownAgainAndANewAdLocationIsAskedForWhenMissing() throws Exception {
        // The harness is built here rather than through start, so the ad location can be emptied
        // before the GUI starts.
        h = new Harness("launch");
        h.prefs().setAdLocation("");
        h.startGui("-url", h.server.getURL());
        h.loginAndWait("designer", "secret");
        // With an empty ad location, login skips writing the launch scripts and logs why.
        assertTrue(log().contains("Not writing launch scripts, ad location is not defined."));

        // The check out needs an ad location: the preferences come, then the check out runs again.
        click(h.frame, "checkOutButton");
        enterOrderId("AD1001");
        PreferencesDialog dlg = (PreferencesDialog) waitForWindow(w -> w instanceof PreferencesDialog && w.isVisible());
        // A path under the ad location that does not exist is refused on Save with a message, and
        // the same dialog stays open for a second try.
        Harness.type(dlg, "tfAdLocation", new File(h.adLocation, "missing").getAbsolutePath());
        click(dlg, "btnSave");
        answer("does not exist or is not a directory", "OK");
        Harness.type(dlg, "tfAdLocation", h.adLocation.getAbsolutePath());
        // The checkbox is changed through onEdt because the dialog is a Swing window; unselecting
        // it must reach the stored preferences on Save.
        onEdt(() -> ((JCheckBox) Harness.find(dlg, JCheckBox.class, "cbDeleteAdFolderAfterCheckIn")).setSelected(false));
        click(dlg, "btnSave");
        // Saving a valid location lets the waiting check out go on, and also writes the launch
        // scripts skipped at login.
        waitUntil(() -> h.shownCheckedOut(1001), "the check out after the preferences");
        assertTrue(new File(h.adLocation, "scripts/Launch.vbs").exists(), "launch scripts written after the preferences");
        assertFalse(h.prefs().getDeleteAdFolderAfterCheckIn());

        h.clickMenu("Preferences...");
        // The second dialog must be a new window, not dlg, and must show the saved location and
        // the unselected checkbox.
        PreferencesDialog again = (PreferencesDialog) waitForWindow(w -> w instanceof PreferencesDialog && w.isVisible() && w != dlg);
        assertEquals(h.adLocation.getAbsolutePath(), onEdtGet(() -> ((javax.swing.JTextField) Harness.find(again, javax.swing.JTextField.class, "tfAdLocation")).getText()));
        assertFalse(onEdtGet(() -> ((JCheckBox) Harness.find(again, JCheckBox.class, "cbDeleteAdFolderAfterCheckIn")).isSelected()));
        // Choosing Checked Out changes the View Ads option; the ad list is set to null first, so
        // that its coming back non-null proves that Save started a refresh.
        click(again, "Checked Out");
        h.eventManager.setAdList(null);
        click(again, "btnSave");
        waitUntil(() -> h.eventManager.getAdList() != null, "the refresh after View Ads changed");
        assertEquals("checked_out", h.prefs().getViewAdsOption());
        // With checked_out stored as the option, the refreshed list must hold exactly one ad.
        assertEquals(1, h.eventManager.getAdList().size());
    }
}
