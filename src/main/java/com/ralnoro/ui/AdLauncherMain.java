/*
 * Entry point: it sets the macOS menu properties and the system look and feel, parses the
 * arguments, and picks the batch or frame event manager. On Windows, if another instance answers
 * over DDE, it hands over any URI and exits. Otherwise it wires the queue, session, preferences,
 * mediator, launcher and arguments into the event manager and calls start().
 */
package com.ralnoro.ui;

import com.ralnoro.net.AdLauncherMediator;
import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.QueueManager;
import com.ralnoro.net.SessionManager;
import com.ralnoro.util.ApplicationLauncher;
import com.sun.jna.platform.win32.Ddeml;
import com.sun.jna.platform.win32.DdemlUtil;

import javax.swing.UIManager;

import org.apache.commons.exec.OS;

public class AdLauncherMain {

	/**
	 * Only a non-empty URL argument overrides the stored web server URL.
	 */
	public static void updatePrefs(AdManagerPreferences prefs, AdLauncherArgs adLauncherArgs) {
		if (!adLauncherArgs.getURL().isEmpty()) {
			prefs.setWebServerURL(adLauncherArgs.getURL());
		}		
	}
	
	/**
	 * Returns null off Windows or when no DDE server accepts service "adlauncher" with topic
	 * "test", uninitializing the client on failure; non-null means another instance is listening.
	 */
	static public DdemlUtil.IDdeConnection makeDdeConnection() {
		
		if (!OS.isFamilyWindows())
			return null;

		DdemlUtil.StandaloneDdeClient client = new DdemlUtil.StandaloneDdeClient();
		client.initialize(Ddeml.APPCMD_CLIENTONLY | Ddeml.CBF_SKIP_REGISTRATIONS | Ddeml.CBF_SKIP_UNREGISTRATIONS);
		try {
			return client.connect("adlauncher", "test", null);
		}
		catch (DdemlUtil.DdemlException ex) {
			client.uninitialize();
			return null;
		}		
	}
	
	/**
	 * Sends the URI as a DDE execute command with an asynchronous timeout, so true means it was
	 * sent, not that it was handled.
	 */
	static public boolean sendURIToRunningInstance(DdemlUtil.IDdeConnection con, String uri) {
		if (con == null)
			return false;

		try {
			con.execute(uri, Ddeml.TIMEOUT_ASYNC, null, null);
			return true;
		}
		catch (DdemlUtil.DdemlException ex) {
			return false;
		}		
	}
	
	public static void main(String[] args) {

		final AdLauncherEventManager eventManager;
		final AdManagerPreferences prefs = new AdManagerPreferences();
		final AdLauncherArgs adLauncherArgs = new AdLauncherArgs();
		
		try {
			// enable screen menu bar
			// (for Mac OS X)
			System.setProperty("apple.laf.useScreenMenuBar", "true");

			// application name used in screen menu bar
			// (for Mac OS X)
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", "AdLauncher");
			// A look-and-feel failure is only reported, and startup continues.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			System.err.println("Failed to set look and feel:  " + ex.getMessage());
		}
		
		adLauncherArgs.parseArguments(args);
		updatePrefs(prefs, adLauncherArgs);
		final QueueManager queueManager = new QueueManager();
		if (adLauncherArgs.isBatchMode())
			eventManager = new AdLauncherBatchEventManager();
		else
			eventManager = new AdLauncherFrameEventManager();
		
		DdemlUtil.IDdeConnection con = makeDdeConnection();
		// Exits with 1 only when a URI was given and could not be sent; otherwise this instance
		// exits with 0.
		if (con != null) {
			if (!adLauncherArgs.getURI().isEmpty()
					&& !AdLauncherMain.sendURIToRunningInstance(con, 
						adLauncherArgs.getURI())) {
				System.exit(1);
			}
			System.exit(0);
		}

		SessionManager sessionManager = new SessionManager(eventManager);		
		AdLauncherMediator mediator = new AdLauncherMediator(eventManager);
		ApplicationLauncher appLauncher = new ApplicationLauncher(eventManager);

		eventManager.setQueueManager(queueManager);
		eventManager.setSessionManager(sessionManager);
		eventManager.setPrefs(prefs);
		eventManager.setMediator(mediator);
		eventManager.setApplicationLauncher(appLauncher);
		eventManager.setAdLauncherArgs(adLauncherArgs);
		
		// In batch mode, a stored session id from the last run is reused.
		if (adLauncherArgs.isBatchMode() && !prefs.getLastSessionId().isEmpty())
			sessionManager.setSessionId(prefs.getLastSessionId());

		eventManager.start();
	}

}
