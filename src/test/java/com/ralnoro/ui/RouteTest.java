/*
 * Checks routing, proof, final and preflight of ads through the GUI against a "route" harness.
 * setUp has a second client, logged in as manager, check out and check in ads 1001, 1002 and 1004
 * before any GUI starts, and keeps that client so a test can act as the manager again. Each test
 * starts the GUI and logs in through start, selects a row by sending mouse events to adsTable,
 * then presses a button or saves a RouteDialog. Results are read from the harness's server: an
 * ad's location is an S plus a station id, as S30 after routing to the station with id 30, or a U
 * plus a login, as Umanager.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.net.RouteItem;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Route, proof, final and preflight through AdLauncher's windows. */
public class RouteTest {

    private Harness h;
    /**
     * Kept for the whole test so a test can act as the manager, as when AD1002 is checked out
     * again.
     */
    private StandInClient manager;

    @BeforeEach
    public void setUp() throws Exception {
        h = new Harness("route");
        // The manager works on the ads, so that they are in the designer's "worked on today" table.
        manager = new StandInClient(h.server.getURL(), "manager", "manager");
        // Each ad is checked out and then checked in again, which leaves it free while it counts
        // among the ads worked on today.
        for (String adId : new String[] {"1001", "1002", "1004"}) {
            manager.track("checkout", "adId", adId, "ignoreAdIsCheckedOut", "false");
            manager.track("checkin", "adid", adId);
        }
    }

    @AfterEach
    public void tearDown() throws Exception {
        h.stop();
    }

    /**
     * The GUI starts only here, after setUp has changed the ads on the server.
     */
    private void start(String user, String password) throws Exception {
        h.startGui("-url", h.server.getURL());
        h.loginAndWait(user, password);
    }

    /** Selects the ad's row with a mouse click, as a user would. */
    private void select(String orderId) throws Exception {
        // The row is awaited first, since the table may not yet hold it when this is called.
        JTable table = (JTable) Harness.find(h.frame, JTable.class, "adsTable");
        waitUntil(() -> row(table, orderId) >= 0, "row " + orderId);
        // A press and then a release of button 1, with a click count of 1, are sent 5 pixels
        // inside the first cell of the row, so the table's own mouse handling changes the
        // selection as a real click would.
        onEdt(() -> {
            java.awt.Rectangle r = table.getCellRect(row(table, orderId), 0, true);
            for (int id : new int[] {java.awt.event.MouseEvent.MOUSE_PRESSED, java.awt.event.MouseEvent.MOUSE_RELEASED}) {
                table.dispatchEvent(new java.awt.event.MouseEvent(table, id, System.currentTimeMillis(),
                        java.awt.event.InputEvent.BUTTON1_DOWN_MASK, r.x + 5, r.y + 5, 1, false, java.awt.event.MouseEvent.BUTTON1));
            }
        });
    }

    /**
     * Returns the first row whose column 0 value equals orderId, or -1 when no row does; column 0
     * is taken to hold the order id.
     */
    private static int row(JTable table, String orderId) {
        for (int i = 0; i < table.getRowCount(); i++) {
            if (table.getValueAt(i, 0).equals(orderId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens the route dialog and makes its choices on the Swing thread: a null type keeps the type
     * already shown and a null target leaves the target alone. The target is matched by the
     * toString of each item, and if several items match, the last one stays selected.
     */
    private RouteDialog routeDialog(String type, String to) throws Exception {
        click(h.frame, "routeButton");
        RouteDialog dlg = (RouteDialog) waitForWindow(w -> w instanceof RouteDialog && w.isVisible());
        onEdt(() -> {
            JComboBox<?> types = (JComboBox<?>) Harness.find(dlg, JComboBox.class, "cmbRouteType");
            if (type != null) {
                types.setSelectedItem(type);
            }
            JComboBox<?> targets = (JComboBox<?>) Harness.find(dlg, JComboBox.class, "cmbRouteTo");
            for (int i = 0; to != null && i < targets.getItemCount(); i++) {
                if (targets.getItemAt(i).toString().equals(to)) {
                    targets.setSelectedIndex(i);
                }
            }
        });
        return dlg;
    }

    /**
     * Reads the ad's location as the harness's server records it, as S90 or Umanager.
     */
    private String location(int adId) {
        return h.server.getAd(adId).location;
    }

    @Test
    public void routeThroughTheDialogWhichRemembersTheLastChoice() throws Exception {
        start("designer", "secret");
        select("AD1001");
        RouteDialog dlg = routeDialog("Station", "Proofing");
        List<String> stations = onEdtGet(() -> {
            JComboBox<?> targets = (JComboBox<?>) Harness.find(dlg, JComboBox.class, "cmbRouteTo");
            List<String> items = new ArrayList<>();
            for (int i = 0; i < targets.getItemCount(); i++) {
                items.add(targets.getItemAt(i).toString());
            }
            return items;
        });
        // With Station chosen, the targets must be these three stations in this order.
        assertEquals(List.of("Design", "Final", "Proofing"), stations);
        click(dlg, "Save");
        // Save routes AD1001 to Proofing, which the server records as S30.
        waitUntil(() -> location(1001).equals("S30"), "the route");

        // Opened again with no choices, the dialog must show the last type and target, Station and
        // the item with id 30.
        RouteDialog again = routeDialog(null, null);
        assertEquals("Station", again.getRouteType());
        assertEquals("30", ((RouteItem) again.getRouteTo()).getId());
        click(again, "Cancel");
    }

    @Test
    public void aCheckedOutAdIsCheckedInThenRouted() throws Exception {
        start("designer", "secret");
        click(h.frame, "checkOutButton");
        enterOrderId("AD1001");
        waitUntil(() -> h.shownCheckedOut(1001), "the check out");
        select("AD1001");
        click(routeDialog("User", "Morgan Manager"), "Save");
        // Routing a checked-out ad checks it in first: the route lands and the server then holds
        // no checkout for the ad.
        waitUntil(() -> location(1001).equals("Umanager"), "the route");
        assertTrue(h.server.getAd(1001).checkouts.isEmpty());
    }

    @Test
    public void routeAsksAboutACheckOutAndStopsOnASizeError() throws Exception {
        // The manager checks AD1002 out again, so routing it as designer asks whether to go on.
        manager.track("checkout", "adId", "1002", "ignoreAdIsCheckedOut", "false");
        start("designer", "secret");
        select("AD1002");
        click(routeDialog("Group", "Layout"), "Save");
        answer("Ad is currently checked out by Morgan Manager.", "No");
        // Answering No stops the route; the short sleep gives any request started by the route
        // time to reach the server before the location, still S20, is read.
        Thread.sleep(300);
        assertEquals("S20", location(1002));

        select("AD1004");
        click(routeDialog("Group", "Layout"), "Save");
        // For the designer, the size error on AD1004 only offers OK, and the ad stays at S90.
        answer("Ad AD1004 failed the size check.", "OK");
        assertEquals("S90", location(1004));
    }

    @Test
    public void aSizeErrorIsOnlyAQuestionWithFinIgnoreAdSizeError() throws Exception {
        start("manager", "manager");
        select("AD1004");
        click(routeDialog("Station", "Design"), "Save");
        // For the manager, the same size error on AD1004 becomes a question, and Yes lets the
        // route go on to Design, S20.
        answer("The image is 0.5 in taller than the ad.", "Yes");
        waitUntil(() -> location(1004).equals("S20"), "the route");
    }

    @Test
    public void finalSendsToPaginationAndAsksWhenTheImageIsMissing() throws Exception {
        start("designer", "secret");
        select("AD1001");
        click(h.frame, "finalButton");
        // Final on AD1001 asks nothing and lands the ad at S90.
        waitUntil(() -> location(1001).equals("S90"), "the final");

        select("AD1002");
        click(h.frame, "finalButton");
        // AD1002 has no image file; answering No keeps it at S20, read after the same short wait
        // as above.
        answer("There is no image file for this ad.", "No");
        Thread.sleep(300);
        assertEquals("S20", location(1002));
    }

    @Test
    public void proofLocksTheAdAndACheckedOutAdIsPreflightedFirst() throws Exception {
        start("designer", "secret");
        select("AD1004");
        click(h.frame, "proofButton");
        // Proofing AD1004 fails with a message and leaves no proof user on the server.
        answer("Failed to send ad AD1004 to proof.", "OK");
        assertNull(h.server.getAd(1004).proofUser);

        select("AD1002");
        click(h.frame, "proofButton");
        // AD1002 is not checked out, so it is proofed with no preflight recorded.
        waitUntil(() -> "designer".equals(h.server.getAd(1002).proofUser), "the proof");
        assertTrue(h.server.getAd(1002).preflights.isEmpty());

        click(h.frame, "checkOutButton");
        enterOrderId("AD1001");
        waitUntil(() -> h.shownCheckedOut(1001), "the check out");
        select("AD1001");
        click(h.frame, "proofButton");
        // The checked-out AD1001 must be preflighted with the PROOF type, checked in and proofed;
        // the wait ends on the proof user, and the preflight and checkouts are checked afterwards.
        waitUntil(() -> "designer".equals(h.server.getAd(1001).proofUser), "the preflight and proof");
        assertEquals(List.of("PROOF"), h.server.getAd(1001).preflights);
        assertTrue(h.server.getAd(1001).checkouts.isEmpty());
    }

    @Test
    public void theButtonsFollowTheUsersRights() throws Exception {
        start("viewer", "viewer");
        select("AD1001");
        h.openPopup("AD1001");
        // The viewer's popup must show Ad Info but none of the route, proof or final items.
        waitUntil(() -> Harness.showing("Ad Info"), "the popup menu");
        assertFalse(Harness.showing("Route Ad"));
        assertFalse(Harness.showing("Proof Ad"));
        assertFalse(Harness.showing("Final Ad"));
        // The popup is left through its Check Out item before the frame's three buttons are
        // checked.
        Harness.clickShowing("Check Out");
        for (String name : new String[] {"routeButton", "proofButton", "finalButton"}) {
            assertFalse(onEdtGet(() -> Harness.find(h.frame, JButton.class, name).isEnabled()), name);
        }
        // The session manager must also report that this user may not route ads.
        assertFalse(h.eventManager.getSessionManager().canRouteAds());
    }
}
