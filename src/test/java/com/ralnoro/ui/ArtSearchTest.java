/*
 * Exercises the art search dialog of a checked-out ad through the Harness: each test starts a
 * server on a data file, empties the artwork cache folder, logs in as designer, checks out AD1001
 * and opens the dialog from the ads table's popup menu. The helpers set the search and directory
 * fields on the event dispatch thread, click a scope button and Search, wait for the status label
 * to report what was found, then read the file names from the result list's model. The fields h
 * and dlg are set by openSearch and h is stopped after every test, so each test calls openSearch
 * first.
 */
package com.ralnoro.ui;

import static com.ralnoro.ui.Harness.answer;
import static com.ralnoro.ui.Harness.click;
import static com.ralnoro.ui.Harness.enterOrderId;
import static com.ralnoro.ui.Harness.field;
import static com.ralnoro.ui.Harness.onEdt;
import static com.ralnoro.ui.Harness.onEdtGet;
import static com.ralnoro.ui.Harness.waitForWindow;
import static com.ralnoro.ui.Harness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import net.harawata.appdirs.AppDirsFactory;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Search the art catalogue for a checked-out ad and copy art into its folder. */
public class ArtSearchTest {

    /**
     * Set anew by openSearch for each test and stopped in tearDown.
     */
    private Harness h;
    private ArtSearchDialog dlg;

    @AfterEach
    public void tearDown() throws Exception {
        h.stop();
    }

    private void openSearch(File dataFile) throws Exception {
        h = new Harness("art", dataFile);
        // Emptying the cache folder means previews are fetched fresh, so the preview time and the
        // catalogue directories checked later are made by this run.
        FileUtils.deleteDirectory(new File(AppDirsFactory.getInstance().getUserCacheDir("AdLauncher", "Artwork", "SCS")));
        h.startGui("-url", h.server.getURL());
        h.loginAndWait("designer", "secret");
        click(h.frame, "checkOutButton");
        enterOrderId("AD1001");
        // The popup is opened only once the ads list shows ad 1001 as checked out, so Search Art
        // acts on a checked-out ad.
        waitUntil(() -> h.shownCheckedOut(1001), "the check out");
        h.popup("AD1001", "Search Art");
        dlg = (ArtSearchDialog) waitForWindow(w -> w instanceof ArtSearchDialog && w.isVisible());
    }

    private String status() throws Exception {
        JLabel label = field(dlg, "lblStatus");
        return onEdtGet(label::getText);
    }

    private List<String> search(String type, String text, String dir) throws Exception {
        // Harness.field throws a checked exception, which a Runnable cannot, so it is wrapped.
        onEdt(() -> {
            try {
                ((JTextField) field(dlg, "tfSearch")).setText(text);
                ((JTextField) field(dlg, "tfDirectory")).setText(dir);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The type is a button's text, such as "General", "All" or "Advertiser"; click queues
        // doClick on the event queue, so this click runs before the Search click.
        click(dlg, type);
        click(dlg, "Search");
        waitUntil(() -> {
            try {
                // A failure while reading the label counts as not finished yet, and the loop tries
                // again.
                return status().contains("found");
            } catch (Exception ex) {
                return false;
            }
        }, "the search");
        return results();
    }

    private List<String> results() throws Exception {
        JList<?> list = field(dlg, "listResults");
        return onEdtGet(() -> {
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.getModel().getSize(); i++) {
                // Each model element is an ArtSearchResult; its file name is collected in list
                // order.
                names.add(((ArtSearchResult) list.getModel().getElementAt(i)).getFilename());
            }
            return names;
        });
    }

    @Test
    public void searchSelectsByAdvertiserGeneralAllTextAndDirectoryThenCopiesArt() throws Exception {
        // Opening the dialog starts an advertiser search by itself, so the test waits for it
        // without pressing Search.
        openSearch(new File("stubs/wedesign/data.json"));
        waitUntil(() -> {
            try {
                return status().contains("found");
            } catch (Exception ex) {
                return false;
            }
        }, "the advertiser search");
        assertEquals(List.of("acme_logo.png", "acme_storefront.png"), results());
        String cache = field(dlg, "localArtDir");
        // Previews are kept under the cache folder as the advertiser's folder plus the file name
        // and "_preview.gif".
        File preview = new File(cache, "acme/acme_logo.png_preview.gif");
        assertEquals(WeDesignTimes.of("20261101090000"), preview.lastModified());
        waitUntil(() -> new File(cache, "general").isDirectory(), "the catalogue's directories to be made");

        // A current cached preview is not fetched again.
        FileUtils.writeStringToFile(preview, "cached", StandardCharsets.UTF_8);
        preview.setLastModified(WeDesignTimes.of("20261101090000"));
        assertEquals(List.of("general_star.png"), search("General", "", ""));
        assertEquals(4, search("All", "", "").size());
        assertEquals("cached", FileUtils.readFileToString(preview, StandardCharsets.UTF_8));
        assertEquals(List.of("acme_logo.png"), search("All", "logo", ""));
        assertEquals(List.of("bolt_bike.png"), search("All", "", "bolt"));
        // Choosing the local art folder itself clears the directory.
        click(dlg, "Change Directory...");
        // The chooser is told apart from other dialogs by its content pane's first component.
        javax.swing.JDialog chooserDialog = (javax.swing.JDialog) waitForWindow(w -> w instanceof javax.swing.JDialog && w.isVisible()
                && ((javax.swing.JDialog) w).getContentPane().getComponentCount() > 0
                && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof javax.swing.JFileChooser);
        onEdt(() -> {
            javax.swing.JFileChooser chooser = (javax.swing.JFileChooser) chooserDialog.getContentPane().getComponent(0);
            chooser.setSelectedFile(new File(cache));
            chooser.approveSelection();
        });
        JTextField directory = field(dlg, "tfDirectory");
        waitUntil(() -> !chooserDialog.isVisible(), "the chooser to close");
        assertEquals("", onEdtGet(directory::getText));
        assertEquals(List.of(), search("All", "zebra", ""));
        assertEquals("0 image(s) found ", status());

        // Queued rather than run with invokeAndWait, since the method shows a modal message that
        // would block until answered.
        java.awt.EventQueue.invokeLater(dlg::copySelectedArtwork);
        assertEquals("Please select one or more files to copy.", answer("Please select one or more files", "OK"));

        search("Advertiser", "", "");
        JList<?> list = field(dlg, "listResults");
        // Index 0 is acme_logo.png, the first of the two advertiser results.
        onEdt(() -> list.setSelectedIndex(0));
        click(dlg, "Add Artwork");
        answer("Copy 1 files to ad AD1001?", "Yes");
        File copied = new File(h.adLocation, "AD1001/acme_logo.png");
        // The copy lands in the ad's own folder under the ad location and takes the art record's
        // time.
        waitUntil(() -> copied.exists() && copied.lastModified() == WeDesignTimes.of("20261101090000"), "the copied art");
        assertTrue(FileUtils.contentEquals(new File("stubs/wedesign/art/acme_logo.png"), copied));
    }

    @Test
    public void zoomChangesThePreviewSize() throws Exception {
        openSearch(new File("stubs/wedesign/data.json"));
        JList<?> list = field(dlg, "listResults");
        int before = onEdtGet(list::getFixedCellWidth);
        onEdt(() -> {
            try {
                ((javax.swing.JButton) field(dlg, "btnZoomIn")).doClick();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // One zoom-in widens each cell by 25.
        assertEquals(before + 25, (int) onEdtGet(list::getFixedCellWidth));
    }

    @Test
    public void aRecordThatWouldLeaveTheCacheFolderIsRefused() throws Exception {
        JSONObject data = (JSONObject) JSONSerializer.toJSON(FileUtils.readFileToString(new File("stubs/wedesign/data.json"), StandardCharsets.UTF_8));
        // The first art record's file name is given parent-directory segments before the server
        // reads the data.
        data.getJSONArray("art").getJSONObject(0).element("filename", "../../evil.png");
        File dataFile = new File("target/test-run/art-evil.json");
        FileUtils.writeStringToFile(dataFile, data.toString(), StandardCharsets.UTF_8);
        // The art folder is copied beside the altered data file, as it sits beside the original.
        FileUtils.copyDirectory(new File("stubs/wedesign/art"), new File("target/test-run/art"));
        openSearch(dataFile);
        answer("Invalid art file name: ../../evil.png", "OK");
        // The bad record blocks the whole result, not only its own entry.
        assertTrue(results().isEmpty());
    }
}
