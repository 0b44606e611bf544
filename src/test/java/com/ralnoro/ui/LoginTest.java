/*
 * Checks login, remember me, the ads table, log out, SSO and recovery from a lost session by
 * driving the GUI that setUp starts against a fresh "login" harness for every test. tearDown stops
 * h after each test; one test stops it and replaces it partway through, so h always names the
 * harness that is running last. Most checks compare the session manager of h.eventManager with
 * what the harness's server records for a session id, or read the frame's ads table.
 */
package com.ralnoro.ui;

import static com.ralnoro.ui.Harness.answer;
import static com.ralnoro.ui.Harness.click;
import static com.ralnoro.ui.Harness.waitForWindow;
import static com.ralnoro.ui.Harness.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.request.RefreshRequest;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Log in, SSO, the ads table, log out and a lost session, through AdLauncher's windows. */
public class LoginTest {

    private Harness h;

    @BeforeEach
    public void setUp() throws Exception {
        h = new Harness("login");
        h.startGui("-url", h.server.getURL());
    }

    @AfterEach
    public void tearDown() throws Exception {
        h.stop();
    }

    /**
     * Counts the rows of the frame's adsTable through onEdtGet; callers poll it inside waitUntil,
     * where an exception counts as not yet.
     */
    private int tableRows() throws Exception {
        JTable table = (JTable) Harness.find(h.frame, JTable.class, "adsTable");
        return Harness.onEdtGet(() -> table.getRowCount());
    }

    @Test
    public void wrongPasswordIsRefusedThenRememberMeKeepsTheCredentials() throws Exception {
        // The first try uses a wrong password without remember me; answer returns the message
        // text, which must match exactly.
        h.login("designer", "wrong", false, "Sign In");
        assertEquals("Invalid user id or password.", answer("Invalid user id", "OK"));

        h.login("designer", "secret", true, "Sign In");
        waitUntil(() -> h.eventManager.getSessionManager().isLoggedIn(), "login");
        assertEquals("designer", h.server.getUserOfSession(h.eventManager.getSessionManager().getSessionId()));

        AdManagerPreferences prefs = h.prefs();
        assertEquals("designer", prefs.getUserName());
        assertEquals("secret", prefs.getPassword());
        // The raw bytes stored under the "password" key must differ from the plain password while
        // getPassword still returns it, so the stored value is not the plain text.
        byte[] stored = Preferences.userNodeForPackage(AdManagerPreferences.class).getByteArray("password", null);
        assertNotEquals("secret", new String(stored, StandardCharsets.ISO_8859_1));

        // The next start fills the login dialog with the remembered credentials.
        h.stop();
        // A new harness under another scenario name gets the remembered values written straight
        // into the preferences, and startGui gets no -url argument, so the filled dialog can come
        // only from those preferences.
        h = new Harness("login2");
        Preferences.userNodeForPackage(AdManagerPreferences.class).putBoolean("remember_me", true);
        new AdManagerPreferences().setUserName("designer");
        new AdManagerPreferences().setPassword("secret");
        h.startGui();
        LoginDialog dlg = (LoginDialog) waitForWindow(w -> w instanceof LoginDialog && w.isVisible());
        assertEquals("secret", Harness.onEdtGet(dlg::getPassword));
        assertEquals("designer", Harness.onEdtGet(dlg::getUserName));
    }

    @Test
    public void adsTableFollowsTheViewAdsPreference() throws Exception {
        // The manager's check out of ad 1005 through StandInClient gives that ad recent activity;
        // with checked_out as the view option, the designer's table must still be empty.
        new StandInClient(h.server.getURL(), "manager", "manager").track("checkout", "adId", "1005", "ignoreAdIsCheckedOut", "false");
        h.prefs().setViewAdsOption("checked_out");
        h.loginAndWait("designer", "secret");
        assertEquals(0, tableRows());

        // The option carries an hour count after the colon; with 1, the table must come to hold
        // the ad worked on in the last hour, which is not checked out.
        h.prefs().setViewAdsOption("worked_on_hours:1");
        click(h.frame, "refreshButton");
        waitUntil(() -> {
            try {
                return tableRows() == 1;
            } catch (Exception ex) {
                return false;
            }
        }, "the ad worked on in the last hour");
        assertEquals("AD1005", h.eventManager.getAdList().get(0).getOrderId());
        assertFalse(h.eventManager.getAdList().get(0).isCheckedOut());
    }

    @Test
    public void logOutAndLogInAgainFromTheUserButton() throws Exception {
        h.loginAndWait("designer", "secret");
        // The session id is kept before logging out so the server can be asked afterwards whether
        // it still knows it; null means the session was ended there.
        String sessionId = h.eventManager.getSessionManager().getSessionId();
        h.clickMenu("Log Out");
        waitUntil(() -> !h.eventManager.getSessionManager().isLoggedIn(), "log out");
        assertNull(h.server.getUserOfSession(sessionId));

        // After log out, the user button opens the login dialog again.
        click(h.frame, "loginStatusButton");
        h.login("designer", "secret", false, "Sign In");
        waitUntil(() -> h.eventManager.getSessionManager().isLoggedIn(), "login again");
    }

    @Test
    public void ssoSignInIsClosedByTheLoggedInEvent() throws Exception {
        // SSO Sign In with empty fields must open the WaitingForSSODialog.
        h.login("", "", false, "SSO Sign In");
        waitForWindow(w -> w instanceof WaitingForSSODialog && w.isVisible());
        // The browser that the redirect would open is not here: open the stand-in's SSO page as it would.
        String sessionId = h.eventManager.getSessionManager().getSessionId();
        // Opening the SSO login URL with the client's session id logs that session in on the
        // server; the stream is closed at once, as only the request matters.
        new URL(h.server.getURL() + "/sso/login?session_id=" + sessionId).openStream().close();
        waitUntil(() -> h.eventManager.getSessionManager().isLoggedIn(), "SSO login");
        // The waiting dialog must close without any click once the login is seen.
        waitUntil(() -> !waitingDialogVisible(), "the waiting dialog to close");
        assertEquals("designer", h.eventManager.getSessionManager().getUserId());
    }

    /**
     * Scans all windows for a visible WaitingForSSODialog; one that is hidden but still present
     * does not count.
     */
    private boolean waitingDialogVisible() {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            if (w instanceof WaitingForSSODialog && w.isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aLostSessionLeadsToANewLoginAndTheRequestRunsAgain() throws Exception {
        h.loginAndWait("designer", "secret");
        String oldSession = h.eventManager.getSessionManager().getSessionId();
        // The ad list is set to null so that its coming back non-null shows the refresh ran.
        h.eventManager.setAdList(null);
        // The server forgets every session, so the client's session id stops working.
        h.server.forgetSessions();

        // The RefreshRequest is queued directly; it meets the lost session, which brings up the
        // login dialog that the next line fills in.
        h.eventManager.getQueueManager().addToQueue(new RefreshRequest(h.eventManager));
        h.login("designer", "secret", false, "Sign In");
        waitUntil(() -> h.eventManager.getAdList() != null, "the refresh to run again");
        // A different session id shows that the refresh ran again under a new login.
        assertNotEquals(oldSession, h.eventManager.getSessionManager().getSessionId());
    }
}
