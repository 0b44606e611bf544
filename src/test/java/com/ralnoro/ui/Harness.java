package com.ralnoro.ui;

import static org.junit.jupiter.api.Assertions.fail;

import com.ralnoro.net.AdManagerPreferences;
import com.wedesign.stub.WeDesignServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;

/**
 * Starts the WeDesign stand-in and AdLauncher (AdLauncherMain.main) in this JVM and
 * drives AdLauncher's windows. The test JVM's user.home and preferences root are
 * under target/ (see the pom).
 */
public class Harness {

    /** Exit statuses that AdLauncher asked for; the exit itself is refused. */
    public static final List<Integer> EXITS = new ArrayList<>();

    static {
        // Every other permission check passes, so installing the manager changes nothing else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Only exits that go through Runtime.exit on threads named "adlauncher..." are
                // recorded and refused; other exits, such as the test runner's, go ahead.
                boolean exiting = StackWalker.getInstance().walk(frames -> frames.anyMatch(
                        f -> f.getClassName().equals("java.lang.Runtime") && f.getMethodName().equals("exit")));
                if (exiting && Thread.currentThread().getName().startsWith("adlauncher")) {
                    // Several AdLauncher threads may ask to exit at once.
                    synchronized (EXITS) {
                        EXITS.add(status);
                    }
                    throw new SecurityException("exit " + status);
                }
            }
        });
    }

    /**
     * Counts harnesses in this JVM so each run gets a folder of its own.
     */
    private static final java.util.concurrent.atomic.AtomicInteger RUNS = new java.util.concurrent.atomic.AtomicInteger();

    public WeDesignServer server;
    public File adLocation;
    public AdLauncherFrame frame;
    public AdLauncherFrameEventManager eventManager;

    /** Starts a stand-in on free ports, with its host key in ~/.ssh/known_hosts, and fresh preferences. */
    public Harness(String name) throws Exception {
        this(name, new File("stubs/wedesign/data.json"));
    }

    public Harness(String name, File dataFile) throws Exception {
        // A folder of its own: threads of an earlier test's AdLauncher may still be finishing in theirs.
        File work = new File("target/test-run/" + name + "-" + RUNS.incrementAndGet());
        // Clears what an earlier build left in this folder.
        FileUtils.deleteDirectory(work);
        // Port 0 lets the server pick free ports.
        server = new WeDesignServer(dataFile, new File(work, "server"), "localhost", 0, 0);
        server.start();
        File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
        knownHosts.getParentFile().mkdirs();
        // The line is appended, so keys of earlier harnesses stay. SSH connections to this
        // server's repositories then find its host key.
        Files.write(knownHosts.toPath(), (server.getRepositories().getKnownHostsLine() + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Both preference nodes start empty before the ad location and server URL are set.
        Preferences.userNodeForPackage(AdManagerPreferences.class).clear();
        Preferences.userNodeForPackage(AdLauncherFrame.class).clear();
        adLocation = new File(work, "ads");
        adLocation.mkdirs();
        prefs().setAdLocation(adLocation.getAbsolutePath());
        prefs().setWebServerURL(server.getURL());
    }

    public AdManagerPreferences prefs() {
        // Each call makes a new AdManagerPreferences object.
        return new AdManagerPreferences();
    }

    /** Runs AdLauncherMain.main with the arguments on a thread of its own and waits for its main window. */
    public void startGui(String... args) throws Exception {
        // Windows already open are skipped, so a frame left by an earlier test is not taken.
        final List<Window> before = List.of(Window.getWindows());
        Thread main = new Thread(() -> AdLauncherMain.main(args), "adlauncher-main");
        // A daemon thread does not keep the test JVM alive after the tests.
        main.setDaemon(true);
        main.start();
        frame = (AdLauncherFrame) waitForWindow(w -> w instanceof AdLauncherFrame && w.isVisible() && !before.contains(w));
        // read on the event dispatch thread, which initialized the frame
        eventManager = onEdtGet(() -> field(frame, "eventManager"));
    }

    /** Fills the login dialog and presses one of its buttons. */
    public void login(String user, String password, boolean rememberMe, String button) throws Exception {
        LoginDialog dlg = (LoginDialog) waitForWindow(w -> w instanceof LoginDialog && w.isVisible());
        onEdt(() -> {
            dlg.setUserName(user);
            dlg.setPassword(password);
            dlg.setRememberMe(rememberMe);
        });
        click(dlg, button);
    }

    public void loginAndWait(String user, String password) throws Exception {
        login(user, password, false, "Sign In");
        // Logged in is not enough: the ads table's first refresh must also be done.
        waitUntil(() -> eventManager.getSessionManager().isLoggedIn() && eventManager.getAdList() != null, "login");
    }

    /** A private field of one of AdLauncher's windows. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the owner's own class, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Whether the ads table's last refresh shows the ad as checked out by this user. */
    public boolean shownCheckedOut(int adId) {
        java.util.ArrayList<com.ralnoro.net.Ad> ads = eventManager.getAdList();
        // The ad list is null before its first refresh and is read then as empty.
        for (com.ralnoro.net.Ad a : ads == null ? new java.util.ArrayList<com.ralnoro.net.Ad>() : ads) {
            if (a.getAdId() == adId) {
                return a.isCheckedOut();
            }
        }
        return false;
    }

    public void stop() throws Exception {
        for (Window w : Window.getWindows()) {
            // Windows are disposed before the server stops.
            onEdt(w::dispose);
        }
        server.stop();
    }

    // ------------------------------------------------------------ Swing helpers

    public static void onEdt(Runnable r) throws Exception {
        // invokeAndWait throws an Error when called on the event dispatch thread, so there the
        // task runs directly.
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            EventQueue.invokeAndWait(r);
        }
    }

    public static <T> T onEdtGet(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        onEdt(() -> {
            try {
                result.set(c.call());
            } catch (Exception ex) {
                // invokeAndWait reports this as an InvocationTargetException.
                throw new RuntimeException(ex);
            }
        });
        return result.get();
    }

    public static void waitUntil(BooleanSupplier condition, String what) throws Exception {
        // Polls every 50 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    public interface WindowTest {
        boolean test(Window w);
    }

    public static Window waitForWindow(WindowTest test) throws Exception {
        AtomicReference<Window> found = new AtomicReference<>();
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                if (test.test(w)) {
                    found.set(w);
                    return true;
                }
            }
            return false;
        }, "a window");
        return found.get();
    }

    public static String optionPaneText(Window w) {
        // Only visible JDialogs are considered; the text is that of the first JOptionPane directly
        // in the content pane.
        if (!(w instanceof JDialog) || !w.isVisible()) {
            return null;
        }
        for (Component c : ((JDialog) w).getContentPane().getComponents()) {
            if (c instanceof JOptionPane) {
                return String.valueOf(((JOptionPane) c).getMessage());
            }
        }
        return null;
    }

    /** Waits for a message or question dialog whose text contains the given text. */
    public static JDialog waitForMessage(String text) throws Exception {
        JDialog dlg = (JDialog) waitForWindow(w -> {
            String message = optionPaneText(w);
            return message != null && message.contains(text);
        });
        // JOptionPane resets its value when its dialog is shown: a button pressed before that is lost.
        Thread.sleep(200);
        // An empty task on the event dispatch thread waits until the events queued before it have
        // run.
        onEdt(() -> { });
        return dlg;
    }

    /** Answers the message or question dialog that contains the text with the named button. */
    public static String answer(String text, String button) throws Exception {
        JDialog dlg = waitForMessage(text);
        String message = optionPaneText(dlg);
        click(dlg, button);
        return message;
    }

    public static Component find(Container root, Class<?> type, String nameOrText) {
        for (Component c : root.getComponents()) {
            // A component matches by its name or, for buttons, by its text. The search is depth
            // first and returns the first match.
            if (type.isInstance(c) && (nameOrText.equals(c.getName())
                    || (c instanceof AbstractButton && nameOrText.equals(((AbstractButton) c).getText())))) {
                return c;
            }
            if (c instanceof Container) {
                Component found = find((Container) c, type, nameOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(Container root, String nameOrText) throws Exception {
        AbstractButton button = (AbstractButton) find(root, AbstractButton.class, nameOrText);
        if (button == null) {
            fail("No button " + nameOrText);
        }
        // Posted, so a modal dialog opened by the button does not block the caller.
        EventQueue.invokeLater(button::doClick);
    }

    /** Clicks a menu item of the main window's menu bar by its text. */
    public void clickMenu(String text) throws Exception {
        javax.swing.JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
                javax.swing.JMenuItem item = bar.getMenu(i).getItem(j);
                // getItem gives null for entries that are not menu items, such as separators.
                if (item != null && item.getText().equals(text)) {
                    EventQueue.invokeLater(item::doClick);
                    return;
                }
            }
        }
        fail("No menu item " + text);
    }

    /** Opens the ads table's popup menu on the row of the order id and clicks one of its items. */
    public void popup(String orderId, String item) throws Exception {
        openPopup(orderId);
        clickShowing(item);
    }

    public void openPopup(String orderId) throws Exception {
        javax.swing.JTable table = (javax.swing.JTable) find(frame, javax.swing.JTable.class, "adsTable");
        waitUntil(() -> rowOf(table, orderId) >= 0, "the row of " + orderId);
        onEdt(() -> {
            java.awt.Rectangle r = table.getCellRect(rowOf(table, orderId), 0, true);
            // A right button press with the popup trigger flag set, 5 pixels inside the row's
            // first cell.
            table.dispatchEvent(new java.awt.event.MouseEvent(table, java.awt.event.MouseEvent.MOUSE_PRESSED,
                    System.currentTimeMillis(), java.awt.event.InputEvent.BUTTON3_DOWN_MASK,
                    r.x + 5, r.y + 5, 1, true, java.awt.event.MouseEvent.BUTTON3));
        });
    }

    /** Whether a menu item with the text is showing (in any window or popup). */
    public static boolean showing(String text) {
        for (Window w : Window.getWindows()) {
            Component c = find(w, javax.swing.JMenuItem.class, text);
            if (c != null && c.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static int rowOf(javax.swing.JTable table, String orderId) {
        for (int i = 0; i < table.getRowCount(); i++) {
            if (orderId.equals(table.getValueAt(i, 0))) {
                return i;
            }
        }
        return -1;
    }

    /** Clicks the showing menu item (of any window or popup) with the text. */
    public static void clickShowing(String text) throws Exception {
        AtomicReference<AbstractButton> found = new AtomicReference<>();
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                Component c = find(w, javax.swing.JMenuItem.class, text);
                if (c != null && c.isShowing()) {
                    found.set((AbstractButton) c);
                    return true;
                }
            }
            return false;
        }, "menu item " + text);
        EventQueue.invokeLater(found.get()::doClick);
    }

    /** Types an order id into the "Enter An Order Id" input dialog and presses OK. */
    public static void enterOrderId(String orderId) throws Exception {
        JDialog dlg = waitForMessage("Order Id");
        // Swing names the input dialog's text field "OptionPane.textField".
        onEdt(() -> ((JTextComponent) find(dlg, JTextComponent.class, "OptionPane.textField")).setText(orderId));
        click(dlg, "OK");
    }

    public static void type(Container root, String name, String text) throws Exception {
        onEdt(() -> ((JTextComponent) find(root, JTextComponent.class, name)).setText(text));
    }
}
