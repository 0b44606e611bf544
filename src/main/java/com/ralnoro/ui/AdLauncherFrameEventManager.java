/*
 * Drives the launcher's Swing window and dialogs on behalf of the worker side. Callbacks arriving
 * from worker threads are passed to the AWT event thread through EventQueue: invokeLater for
 * one-way updates, and invokeAndWait where the caller needs a dialog's result before it continues.
 * start() builds the UI, copies the launch scripts, then runs the mediator, the open-URI handler
 * and the application launcher on their own threads. Work such as login, refresh, update checks
 * and art directory lookups is queued through the shared queue manager, and results come back
 * through the on* callbacks, which update the frame or the art search dialog.
 */
package com.ralnoro.ui;

import com.ralnoro.net.Ad;
import com.ralnoro.net.AdLauncherOpenURIHandler;
import com.ralnoro.net.exception.AdLauncherFrameException;
import com.ralnoro.net.request.AdRevisionsRequest;
import com.ralnoro.net.request.ArtDirUpdateRequest;
import com.ralnoro.net.request.CheckForUpdateRequest;
import com.ralnoro.net.request.GetArtDirRequest;
import com.ralnoro.net.request.LoginRequest;
import com.ralnoro.net.request.RefreshRequest;
import com.ralnoro.util.SCSFileUtil;
import com.ralnoro.util.SCSUtil;
import com.sun.jna.platform.win32.DdemlUtil;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.jgit.lib.ProgressMonitor;

public class AdLauncherFrameEventManager extends AdLauncherEventManager {
	private final AdLauncherFrame frame;
	/**
	 * Run on its own thread by start(), which waits for it to finish before deciding whether to
	 * queue a login.
	 */
	private final AdLauncherOpenURIHandler openURIHandler;
	/**
	 * Shared by waitForSSOSignIn, which shows it, and ssoSignInComplete, which hides it again.
	 */
	private final WaitingForSSODialog waitingForSSODlg;
	private final ArtSearchDialog artSearchDialog;
	
	/**
	 * Only constructs the components; their Swing initialization happens later in start(), on the
	 * event thread.
	 */
	public AdLauncherFrameEventManager() {
		frame = new AdLauncherFrame(this);
		openURIHandler = new AdLauncherOpenURIHandler(this);
		waitingForSSODlg = new WaitingForSSODialog(frame, true);		
		artSearchDialog = new ArtSearchDialog(frame, true, this);
	}
	
	/**
	 * Uses invokeLater so it can be called from any thread, including from inside an event-thread
	 * task as ssoSignInComplete does.
	 */
	public void bringFrameToFront() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.toFront();
			}
		});
	}
	
	@Override
	public void start() {
		try {
			// Blocks until the frame and search dialog are initialized, so nothing below runs
			// against an uninitialized UI; on failure start() returns without starting any worker
			// thread.
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					frame.initializeFrame();
					artSearchDialog.initializeDialog();
				}
			});
		} catch (InvocationTargetException ex) {
			System.err.println("Failed to create frame.  " + ex.getMessage());
			return;
		} catch (InterruptedException ex) {
			System.err.println("Interrupted while creating frame.  " + ex.getMessage());
			return;
		}

		writeLaunchScripts();

		// Of these three threads, only the mediator's completion ends the process (see the exit
		// below).
		Thread mediatorThread = new Thread(getMediator());
		Thread openURIHandlerThread = new Thread(openURIHandler);
		Thread applicationLauncherThread = new Thread(getApplicationLauncher());

		mediatorThread.start();
		openURIHandlerThread.start();
		applicationLauncherThread.start();

		try {
			//
			// wait for the OpenURI handler thread to finish
			//
			openURIHandlerThread.join();
		}
		catch (InterruptedException ex) {
			logToFrame("Interrupted waiting for open URI thread.");
		}

		// A non-null connection means a DDE server is answering; a non-empty URI is forwarded to
		// it, otherwise a login is queued, just as when no connection exists.
		DdemlUtil.IDdeConnection con = AdLauncherMain.makeDdeConnection();
		if (con != null) {
			if (!getAdLauncherArgs().getURI().isEmpty())
				AdLauncherMain.sendURIToRunningInstance(con, getAdLauncherArgs().getURI());
			else
				getQueueManager().addToQueue(new LoginRequest(this, null));
		}
		else {
			getQueueManager().addToQueue(new LoginRequest(this, null));
		}

		// An interrupt is swallowed so that the exit below still runs with the mediator's status.
		try {
			mediatorThread.join();
		}
		catch (InterruptedException ex) {
		}

		Runtime.getRuntime().exit(getMediator().getExitStatus());
	}

	@Override
	public boolean checkForMainImage() {
		return true;
	}

	private void updateFrameButtons() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.updateButtons();
			}
		});
	}

	private void logToFrame(final String msg) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.logMessage(msg);
			}
		});
	}

	/**
	 * Blocks the calling worker thread until the frame has built the in-transit panel, and passes
	 * that thread to the frame; frame errors are logged instead of being propagated.
	 */
	private void createAdInTransit(final int adId, final String orderId) {
		final Thread thread = Thread.currentThread();
		try {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					try {
						frame.createAdInTransit(adId, orderId, thread);
					}
					catch (AdLauncherFrameException ex) {
						logToFrame("Failed to create ad in transit " + ex.getMessage());
					}
				}
			});
		} catch (InterruptedException ex) {
			logToFrame("Interrupted while creating an in transit " + ex.getMessage());
		} catch (InvocationTargetException ex) {
			logToFrame("Invocating target exception while creating an in transit " + ex.getMessage());
		}
	}

	/**
	 * The text is set on the calling thread, while the log line is queued to the event thread.
	 */
	private void setAdInTransitTextAndLog(AdInTransitPanel ait, String text) {
		ait.setText(text);
		logToFrame("Order Id " + ait.getOrderId() + ": " + text);
	}

	/**
	 * Reads script names, one per line, from the classpath resource /scripts/script_files.txt and
	 * copies each /scripts/<name> resource into <adLocation>/scripts; for example a line "run.sh"
	 * becomes <adLocation>/scripts/run.sh. It then calls copyLaunchScript. It does nothing when
	 * the ad location is empty, and any exception is logged rather than thrown.
	 */
	private void writeLaunchScripts() {

		try {
			String adLocation = getPrefs().getAdLocation();
			if (adLocation.isEmpty()) {
				logToFrame("Not writing launch scripts, ad location is not defined.");
				return;
			}

			File scriptsDir;
			String resourceStr = "/scripts";

			scriptsDir = new File(adLocation, "scripts");
			// A false result stops before any file is copied.
			if (!SCSFileUtil.dirExists(scriptsDir, true)) {
				logToFrame("Failed to create the scripts directory in " + adLocation);
				return;
			}

			InputStream is = getClass().getResourceAsStream(resourceStr + "/script_files.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			try {
				String scriptName = br.readLine();
				while (scriptName != null) {
					File destFile = new File(scriptsDir, scriptName);
					URL scriptURL = getClass().getResource(resourceStr + "/" + scriptName);
					FileUtils.copyURLToFile(scriptURL, destFile);
					scriptName = br.readLine();
				}
			}
			finally {
				// Closing the underlying stream in finally also releases the reader, even when a
				// copy fails midway.
				is.close();
			}

			SCSUtil.copyLaunchScript(scriptsDir, new File(getPrefs().getAdLocation()));
		}
		catch (Exception ex) {
			logToFrame("Failed to copy ad editor scripts " + ex.getMessage());
		}
	}

	@Override
	public void getUserLoginCredentials(UserCredentials userCredentials) {
		final LoginDialog loginDialog = new LoginDialog(frame, true);

		try {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					boolean rememberMe = getPrefs().getRememberMe();
					loginDialog.setURL(getPrefs().getWebServerURL());
					if (rememberMe) {
						loginDialog.setUserName(getPrefs().getUserName());
						loginDialog.setPassword(getPrefs().getPassword());
					}
					else {
						loginDialog.setUserName("");
						loginDialog.setPassword("");
					}
					loginDialog.setRememberMe(rememberMe);
					loginDialog.setLocationRelativeTo(frame);
					loginDialog.setFocus();
					loginDialog.setVisible(true);
				}
			});
		}
		catch (Exception ex) {
			// Returning here leaves userCredentials with whatever status it already had.
			logToFrame("Interrupted while waiting for login dialog.");
			return;
		}

		userCredentials.setStatus(loginDialog.getCloseStatus());
		if (loginDialog.getCloseStatus() == UserCredentials.Status.CANCELED)
			return;

		getPrefs().setWebServerURL(loginDialog.getURL());
		if (loginDialog.getCloseStatus() == UserCredentials.Status.CONFIRMED) {
			boolean rememberMe = loginDialog.getRememberMe();
			userCredentials.setUserName(loginDialog.getUserName());
			userCredentials.setPassword(loginDialog.getPassword());
			if (rememberMe) {
				getPrefs().setUserName(userCredentials.getUserName());
				getPrefs().setPassword(userCredentials.getPassword());
			}
			else {
				getPrefs().setUserName("");
				getPrefs().setPassword("");
			}
			getPrefs().setRememberMe(rememberMe);
		}
	}

	@Override
	public void waitForSSOSignIn() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					waitingForSSODlg.setLocationRelativeTo(frame);
					waitingForSSODlg.setVisible(true);
				}
			});
		}
		catch (Exception ex) {
			logToFrame("Exception caught while waiting for SSO sign in.  " + ex.getMessage());
		}
	}

	@Override
	public void ssoSignInComplete() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					waitingForSSODlg.setVisible(false);
					// bringFrameToFront queues a separate event-thread task, so the frame is
					// raised only after this runnable has finished.
					bringFrameToFront();
				}
			});
		}
		catch (Exception ex) {
			logToFrame("Exception caught while closing waitingForSSDlg.  " + ex.getMessage());
		}
	}

	@Override
	public void editPreferences() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					frame.editPreferences();
				}
			});
		}
		catch (Exception ex) {
			logToFrame("Interrupted while waiting for preferences dialog.");
		}

		// Runs even when the preferences dialog failed, so the scripts follow whatever ad location
		// is now stored.
		writeLaunchScripts();
	}

	/**
	 * Queues the art directory update and root directory requests, whose results arrive later
	 * through onArtDirUpdateSuccess and onArtDirReqSuccess/Failure; the search is started before
	 * the dialog is made visible.
	 */
	public void searchArtForAd(final Ad ad) {
		getQueueManager().addToQueue(new ArtDirUpdateRequest(this));
		getQueueManager().addToQueue(new GetArtDirRequest(this));
				
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				artSearchDialog.setDestAd(ad);
				artSearchDialog.setAdvertiserSearchType();
				artSearchDialog.setLocationRelativeTo(frame);
				artSearchDialog.doSearch();
				artSearchDialog.setVisible(true);
			}
		});
	}

	@Override
	public void onLogin() {
		updateFrameButtons();
		getQueueManager().addToQueue(new RefreshRequest(this));
		getQueueManager().addToQueue(new CheckForUpdateRequest(this));
	}

	@Override
	public void onLoginCanceled() {

	}

	@Override
	public void onLogOut() {
		updateFrameButtons();
	}

	@Override
	public void infoLog(String msg) {
		logToFrame(msg);
	}

	@Override
	public void errorLog(String msg, Exception ex) {
		logToFrame("Error: " + msg + ".  " + ex.getMessage());
		logToFrame("Stacktrace: ");
		logToFrame(ExceptionUtils.getStackTrace(ex));
	}

	@Override
	public void showMessageDialog(String msg) {
		JOptionPane.showMessageDialog(frame, msg);
	}

	@Override
	public void showInformationDialog(String title, String msg) {
		JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	public void showWarningDialog(String title, String msg) {
		JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void showErrorDialog(String title, String msg) {
		JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public boolean questionDialog(String title, String msg) {
		// The two-argument form labels the choices "No" and "Yes", with "No" as the default.
		return questionDialog(title, msg, "No", "Yes");
	}

	@Override
	public boolean questionDialog(String title, String msg, String noStr, String yesStr) {
		// noStr sits at index 0 and is the default, so only picking yesStr (index 1) gives true;
		// closing the dialog returns -1 and counts as no.
		Object[] options = {noStr, yesStr};
		int option =
				JOptionPane.showOptionDialog(frame,
						msg, title,
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);
		// index 1 is the "yes" option
		return option == 1;
	}

	@Override
	public void onRefreshSuccess() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// getAdList() is read on the event thread when the task runs, not when the refresh
				// is reported.
				frame.populateCheckedOutAdsTable(getAdList());	
			}
		});
	}

	@Override
	public void createAdProgressMonitor(int adId, String orderId) {
		createAdInTransit(adId, orderId);
	}

	@Override
	public void updateAdProgressMonitor(int adId, String msg) {
		// The panel must already exist, created by createAdProgressMonitor for the same adId.
		AdInTransitPanel ait = frame.getAdInTransit(adId);
		setAdInTransitTextAndLog(ait, msg);
	}

	@Override
	public ProgressMonitor getAdProgressMonitor(int adId) {
		// The in-transit panel itself serves as the JGit progress monitor for that ad.
		return frame.getAdInTransit(adId);
	}

	@Override
	public void removeAdProgressMonitor(final int adId) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run(){
				frame.removeAdInTransit(adId);
			}
		});
	}

	@Override
	public void onCheckOutSuccess(int adId, String orderId, boolean hasMarkup) {
		getQueueManager().addToQueue(new RefreshRequest(this));
		if (getPrefs().getOpenRevisionsAfterCheckOut() && hasMarkup) {
			getQueueManager().addToQueue(new AdRevisionsRequest(adId, orderId, this));
		}
		bringFrameToFront();
	}

	@Override
	public void onCheckOutCancel() {
		logToFrame("Check out canceled.");
	}

	@Override
	public void onCheckOutError(String msg) {
		showErrorDialog("Failed to Check Out Ad", msg);
		logToFrame(msg);
	}

	@Override
	public void onCheckInSuccess() {
		getQueueManager().addToQueue(new RefreshRequest(this));
	}

	@Override
	public void onCheckInError(String msg) {
		showErrorDialog("Failed To Check In Ad", msg);
		logToFrame(msg);
	}

	@Override
	public boolean verifyFilesToDelete(final AdDirCleanupParams adDirCleanupParams) {
		final FilesToDeleteDialog dlg = new FilesToDeleteDialog(frame, adDirCleanupParams);
		try {
			EventQueue.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					dlg.populateTable();
					if (dlg.hasFiles()) {
						dlg.pack();
						dlg.setLocationRelativeTo(frame);
						dlg.setVisible(true);
					}
				}
			});
		}
		catch (Exception ex) {
			logToFrame("Exception while waiting for files to delete dialog " + ex.getMessage());
			return false;
		}
		
		return !dlg.hasFiles() || (dlg.hasFiles() && dlg.userConfirmed());
	}

	@Override
	public void onExportSuccess() {

	}

	@Override
	public void onExportError(String msg) {
		// Export, route, preflight and proof errors all show a plain message dialog and also log
		// it.
		showMessageDialog(msg);
		logToFrame(msg);
	}

	@Override
	public void onRouteSuccess() {
		logToFrame("Ad successfully routed.");
	}

	@Override
	public void onRouteError(String msg) {
		showMessageDialog(msg);
		logToFrame(msg);
	}

	@Override
	public void onPreflightSuccess() {
		logToFrame("Ad successfully sent to preflight.");
	}

	@Override
	public void onPreflightError(String msg) {
		showMessageDialog(msg);
		logToFrame(msg);
	}

	@Override
	public void onProofSuccess() {
		logToFrame("Ad successfully sent to proof.");
	}

	@Override
	public void onProofError(String msg) {
		showMessageDialog(msg);
		logToFrame(msg);
	}

	@Override
	public void onArtSearchResultLoad(final ArtSearchResult result) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				artSearchDialog.addImageRow(result);
			}
		});
	}

	@Override
	public void onArtSearchResultSuccess(final int numResults) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				artSearchDialog.searchComplete(numResults);
			}
		});

	}

	@Override
	public void onArtSearchFailure(final String msg) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				artSearchDialog.searchFail(msg);
			}
		});

	}

	@Override
	public void onArtDirUpdateSuccess(final String[] dirs) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				artSearchDialog.makeDirectories(dirs);
			}
		});
	}

	@Override
	public void onArtDirReqSuccess(final String rootDir) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				artSearchDialog.setRootDir(rootDir);
			}
		});
	}

	@Override
	public void onArtDirReqFailure() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				artSearchDialog.rootFail();
			}
		});
	}

}
