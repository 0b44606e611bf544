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
import java.util.prefs.Preferences;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Batch mode: `java -jar AdLauncher.jar -no-gui -autologin -command ...` against the stand-in. */
public class BatchTest {

    private static Harness h;

    @BeforeAll
    public static void setUp() throws Exception {
        h = new Harness("batch");
        AdManagerPreferences prefs = h.prefs();
        prefs.setRememberMe(true);
        prefs.setUserName("manager");
        prefs.setPassword("manager");
        Preferences.userNodeForPackage(AdManagerPreferences.class).flush();
    }

    @AfterAll
    public static void tearDown() throws Exception {
        h.stop();
    }

    private static String output;

    private static int run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-jar", "target/AdLauncher.jar", "-no-gui", "-autologin"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        return process.waitFor();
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

        assertEquals(0, run("-command", "route", "-adid", "1001", "-stationid", "30"), output);
        assertEquals("S30", h.server.getAd(1001).location);
        assertEquals(0, run("-command", "route", "-adid", "1001", "-userid", "designer"), output);
        assertEquals("Udesigner", h.server.getAd(1001).location);
        assertEquals(1, run("-command", "route", "-adid", "1001", "-groupid", "77"), output);
        assertTrue(output.contains("Unknown route location G77."), output);
    }

    @Test
    public void argumentMistakesAreReportedWithExitStatusOne() throws Exception {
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
