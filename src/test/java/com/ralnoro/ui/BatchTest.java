/*
 * Runs the built jar in a separate JVM in no-GUI, autologin mode against the server that the
 * Harness starts, and checks its exit status, its console output and the server's record of each
 * ad. The set-up stores remembered credentials for the manager in Java Preferences and flushes
 * them, so the child process, started with the same user.home and preferences root, reads them.
 * One Harness serves every test, so ad state on the server carries over between tests, and tests
 * that change a preference put it back in a finally block. Each run writes its merged output to a
 * log file that is kept in output for the assertions.
 */
package com.ralnoro.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.net.AdManagerPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Batch mode: `java -jar AdLauncher.jar -no-gui -autologin -command ...` against the stand-in. */
public class BatchTest {

    /**
     * One instance for the whole class, made in setUp and stopped in tearDown.
     */
    private static Harness h;

    @BeforeAll
    public static void setUp() throws Exception {
        h = new Harness("batch");
        AdManagerPreferences prefs = h.prefs();
        prefs.setRememberMe(true);
        prefs.setUserName("manager");
        prefs.setPassword("manager");
        flush();
    }

    /** Writes the preferences out for the AdLauncher process. */
    private static void flush() throws Exception {
        // Flushing pushes the values to the backing store, where the other process can read them.
        Preferences.userNodeForPackage(AdManagerPreferences.class).flush();
    }

    @AfterAll
    public static void tearDown() throws Exception {
        h.stop();
    }

    /**
     * Output of the latest run, used in the assertion messages.
     */
    private static String output;

    private static int run(String... args) throws Exception {
        // The child uses this JVM's java binary and the same user.home and preferences root, so it
        // sees the known_hosts entry and preferences that the Harness wrote.
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-jar", "target/AdLauncher.jar", "-no-gui", "-autologin"));
        command.addAll(Arrays.asList(args));
        // One log beside the ads folder, replaced by each run.
        File log = new File(h.adLocation.getParentFile(), "batch.log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Waits at most 60 seconds; the forced destroy and second wait leave the process ended
        // either way, so exitValue does not throw and the log is complete before it is read.
        boolean ended = process.waitFor(60, TimeUnit.SECONDS);
        process.destroyForcibly().waitFor();
        output = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
        // On a hang the failure message carries at most 2000 characters of the output.
        assertTrue(ended, "The run did not end: " + StringUtils.abbreviate(output, 2000));
        return process.exitValue();
    }

    @Test
    public void checkOutByOrderIdThenCheckInByAdId() throws Exception {
        assertEquals(0, run("-command", "checkout", "-orderid", "AD1004"), output);
        assertTrue(output.contains("Check out completed successfully."), output);
        assertTrue(h.server.getAd(1004).checkouts.containsKey("manager"));
        assertTrue(new File(h.adLocation, "AD1004/AD1004.indd").exists());
        // The last session is taken up again: no new one.
        assertEquals(0, run("-command", "checkin", "-adid", "1004"), output);
        assertFalse(output.contains("Getting a new session"), output);
        assertFalse(h.server.getAd(1004).checkouts.containsKey("manager"));
    }

    @Test
    public void exportPreflightAndRoute() throws Exception {
        assertEquals(0, run("-command", "export", "-adid", "1001", "-deliverymethod", "EMAIL"), output);
        assertEquals(List.of("EMAIL"), h.server.getAd(1001).exports);
        assertEquals(1, run("-command", "export", "-adid", "1001", "-deliverymethod", "PIGEON"), output);

        assertEquals(0, run("-command", "preflight", "-orderid", "AD1001"), output);
        assertEquals(1, h.server.getAd(1001).preflights.size());

        // The server records a route target as a prefix and an id: S30 for station 30, Udesigner
        // for a user.
        assertEquals(0, run("-command", "route", "-adid", "1001", "-stationid", "30"), output);
        assertEquals("S30", h.server.getAd(1001).location);
        assertEquals(0, run("-command", "route", "-adid", "1001", "-userid", "designer"), output);
        assertEquals("Udesigner", h.server.getAd(1001).location);
        // Group 77 is unknown, so the run ends with status 1.
        assertEquals(1, run("-command", "route", "-adid", "1001", "-groupid", "77"), output);
        assertTrue(output.contains("Unknown route location G77."), output);
    }

    @Test
    public void withoutAnAdLocationTheRunEndsWithStatusOne() throws Exception {
        // An empty ad location makes the run fail; the finally block restores it for the tests
        // that follow.
        h.prefs().setAdLocation("");
        flush();
        try {
            assertEquals(1, run("-command", "checkout", "-orderid", "AD1001"), output);
            assertTrue(output.contains("AdLauncher preferences are not configured"), output);
        } finally {
            h.prefs().setAdLocation(h.adLocation.getAbsolutePath());
            flush();
        }
    }

    @Test
    public void anExpiredAdIsCopiedBeforeTheRunEnds() throws Exception {
        // The check-out is canceled yet the run ends with status 0, leaving a copy of the ad's
        // files.
        assertEquals(0, run("-command", "checkout", "-orderid", "AD1003"), output);
        assertTrue(output.contains("Check out canceled."), output);
        File copy = new File(h.adLocation, "Copy Of AD1003");
        assertEquals("Diner layout\n", FileUtils.readFileToString(new File(copy, "AD1003.indd"), StandardCharsets.UTF_8));
        // The remote is removed last.
        assertFalse(FileUtils.readFileToString(new File(copy, ".git/config"), StandardCharsets.UTF_8).contains("[remote"));
        assertFalse(h.server.getAd(1003).checkouts.containsKey("manager"));
    }

    @Test
    public void checkInOfAnAdThatAnotherUserHoldsIsRefused() throws Exception {
        assertEquals(0, run("-command", "checkout", "-orderid", "AD1005"), output);
        // A second client, logged in as designer, checks out AD1005 despite the manager's
        // check-out, so the manager's check-in is then refused.
        new StandInClient(h.server.getURL(), "designer", "secret").track("checkout", "adId", "1005", "ignoreAdIsCheckedOut", "true");
        assertEquals(1, run("-command", "checkin", "-adid", "1005"), output);
        assertTrue(output.contains("Ad AD1005 is not checked out.\nPlease check it out and try again."), output);
    }

    @Test
    public void refusedRememberedCredentialsAreSentOnceThenTheConsoleIsAsked() throws Exception {
        // A wrong remembered password and no session force a login: it is tried once, then the
        // console is asked for, and the child has none.
        h.prefs().setPassword("changed");
        h.prefs().setLastSessionId("");
        flush();
        try {
            assertEquals(0, run("-command", "checkout", "-orderid", "AD1001"), output);
            assertEquals(1, StringUtils.countMatches(output, "Invalid user id or password."), output);
            assertTrue(output.contains("No console."), output);
        } finally {
            h.prefs().setPassword("manager");
            flush();
        }
    }

    @Test
    public void argumentMistakesAreReportedWithExitStatusOne() throws Exception {
        // Each call leaves out or misuses one argument, and each ends with status 1 and its own
        // message.
        assertEquals(1, run("-command", "checkout"), output);
        assertTrue(output.contains("Must specify '-adid' or '-orderid'"), output);
        assertEquals(1, run("-adid", "1001"), output);
        assertTrue(output.contains("Argument '-command' is reuqired"), output);
        assertEquals(1, run("-command", "export", "-adid", "1001"), output);
        assertTrue(output.contains("Argument '-deliverymethod' is required"), output);
        assertEquals(1, run("-command", "route", "-adid", "1001"), output);
        assertEquals(1, run("-command", "route", "-adid", "1001", "-userid", "designer", "-stationid", "30"), output);
        assertTrue(output.contains("Exactly one of '-userid', '-groupid', or '-stationid' is required"), output);
        assertEquals(1, run("-command", "fly", "-adid", "1001"), output);
        assertTrue(output.contains("Unrecognized command fly"), output);
    }
}
