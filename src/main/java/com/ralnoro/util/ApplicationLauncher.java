/*
 * Runs queued launch requests one at a time: addToQueue may be called from any thread, while run
 * blocks on the queue. For each request it writes a Launch.txt instruction file into the preferred
 * ad location, then runs a platform script and waits for it before taking the next one. A failed
 * request is reported through the event manager without stopping the loop; only an interrupt while
 * waiting on the queue ends it.
 */
package com.ralnoro.util;

import com.ralnoro.net.Ad;
import com.ralnoro.net.AdDir;
import com.ralnoro.net.AdFile;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.AdFileInfoException;
import com.ralnoro.net.exception.ErrorMessageException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.net.request.LaunchRequest;
import com.ralnoro.ui.AdLauncherEventManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.exec.OS;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ApplicationLauncher implements Runnable 
{
	private final AdLauncherEventManager eventManager;
	private final LinkedBlockingQueue<LaunchRequest> queue;
	
	public ApplicationLauncher(AdLauncherEventManager eventManager)
	{
		this.eventManager = eventManager;
		this.queue = new LinkedBlockingQueue<LaunchRequest>();
	}
	
	public void addToQueue(LaunchRequest req)
	{
		queue.add(req);
	}
	
	private void writeLaunchFile(LaunchRequest req) throws IOException, ErrorMessageException, AdDirNotDefinedException, AdFileInfoException, SessionException, LoginRequiredException, Exception 
	{
		Ad reqAd = req.getAd();
		AdDir adDir = new AdDir(reqAd.getAdId(), reqAd.getOrderId(), eventManager);
		adDir.loadAdFileInfo();

		HashMap<String, AdFile> adFileHash = adDir.getAdFileHash();

		File mainCompFile = adDir.getMainSourceFile();
		int numPages = reqAd.getNumPages();

		String creatorCode = "";
		int resolution = 72;
		int borderWeight = 0;
		
		String launchCommand;
		
		// OpenDoc is used when the ad's main source file exists; the creator code is sent only if
		// the requesting application matches that file's signature, and otherwise it stays empty.
		if (mainCompFile != null && mainCompFile.exists()) 
		{
			/* Launch the ad's main source file. */
			launchCommand = "OpenDoc";
			if (AppIdentifier.appCanLaunchFile(req.getApplication(), mainCompFile)) 
			{
				/* Send a creator code for the file if the source file's type can be launched on the current application. Otherwise leave blank. */
				creatorCode = req.getApplication().getCreatorCode();
			}
		} 
		else 
		{
			/* The Ad doesn't have a main source file assigned. Launch by creator code of this application, using the first
			 * source file defined for this application. */
			launchCommand = "MakeDoc";
			creatorCode = req.getApplication().getCreatorCode();
			// MakeDoc falls back to the first source file registered for the application id; when
			// there is none, an ErrorMessageException carries its own title to the error dialog.
			mainCompFile = adDir.getFirstSourceFile(req.getApplication().getAppId());
			if (mainCompFile == null) 
			{
				throw new ErrorMessageException("Launching Failed", "There are no source files defined for " + req.getApplication().getAppDescription() +
						" for the media type of this ad.\nPlease check the setup of this table in Track.");
			}
		}

		File launchFile = new File(eventManager.getPrefs().getAdLocation(), "Launch.txt");
		FileUtils.deleteQuietly(launchFile);
		
		// One key=value line per field, with colons as path separators; for example, ad directory
		// 1234 and main file layout.doc give DocPath=1234:layout.doc.
		ArrayList<String> lines = new ArrayList<String>(Arrays.asList("ID=" + req.getOrderId(), "Command=" + launchCommand,
				"CreatorCode=" + creatorCode,
				"DocPath=" + req.getAdDir().getName() + ":" + mainCompFile.getName(),
				"CompCode=MAIN",
				"Width=" + reqAd.getLaunchWidth(), 
				"Height=" + reqAd.getLaunchHeight(),
				"Resolution=" + resolution, 
				"NumPages=" + numPages, 
				"BorderWeight=" + borderWeight,
				"IDPointSize=" + reqAd.getIdPointSize(), 
				"IDFont=" + reqAd.getIdFont(), 
				"IDStyle=" + reqAd.getIdStyle()
				));

        // HashMap order is unspecified, so the PlacePath lines after the fixed ones may come in
        // any order.
        Iterator<AdFile> it = adFileHash.values().iterator();
		while (it.hasNext()) 
		{
			AdFile adFile = it.next();
			String fileExtension = FilenameUtils.getExtension(adFile.getFile().getName());
			// Only extra files are placed: not the creator document, main or supplementary file,
			// and only with an extension, taken without its dot (logo.eps gives eps), that appears
			// in the event manager's list.
			if (!adFile.isCreatorDocFile() && !adFile.isMainFile() && !adFile.isSupFile()
					&& eventManager.getExtensionsToPlaceList().contains(fileExtension)) 
			{
				String relativePath = SCSFileUtil.getRelativePath(adDir.getAdDir(), adFile.getFile());
				// A file at images/logo.eps under directory 1234 becomes
				// PlacePath=1234:images:logo.eps.
				lines.add("PlacePath=" + adDir.getAdDir().getName() + ":" + relativePath.replace("/", ":"));
			}
		}
		
		FileUtils.writeLines(launchFile, "UTF-8", lines);
	}
	
	private void launchAd() throws IOException, Exception
	{
		File adLocationDir = new File(eventManager.getPrefs().getAdLocation());
		
		/* These executeAndWait calls will not return until the AppleScript script or the VB script complete. */
		String[] launchApp;
		// On a Mac, osascript runs Launch.scpt after copyLaunchScript is given the scripts
		// subfolder and the ad location; otherwise Launch.app is opened. Windows runs Launch.vbs
		// through wscript.exe under windir, and any other system throws, which run shows as a
		// plain message.
		if (OS.isFamilyMac())
		{
			if (SCSUtil.useOsaScript())
			{
				SCSUtil.copyLaunchScript(new File(adLocationDir, "scripts"), adLocationDir);
				launchApp = new String[]{"osascript", new File(adLocationDir, "Launch.scpt").getAbsolutePath()};
			}
			else
			{
				launchApp = new String[]{"open", new File(adLocationDir, "Launch.app").getAbsolutePath()};
			}
		}
		else if (OS.isFamilyWindows())
		{
	        File wScriptExe = SCSFileUtil.joinPath(new String[] { System.getenv("windir"), "system32", "wscript.exe" } );
			launchApp = new String[]{wScriptExe.getAbsolutePath(), new File(adLocationDir, "Launch.vbs").getAbsolutePath()};
		}
		else
		{
			throw new Exception("Launching is currently not supported on " + System.getProperty("os.name") + ".");
		}
		SCSUtil.executeAndWait(launchApp);
    }
	
	@Override
	public void run()
	{
		LaunchRequest req;
		
		eventManager.infoLog("ApplicationLauncher starting up.");
		
		while (true)
		{
			try
			{
				// take blocks until a request arrives; an interrupt during this wait is the only
				// way out of the loop.
				req = queue.take();
			}
			catch (InterruptedException ex)
			{
				eventManager.infoLog("ApplicationLauncher interrupted.");
				return;
			}
			
			// Failures are handled per request and the loop continues: missing-directory, session
			// and login cases go back to the request, ErrorMessageException shows its title and
			// message, and anything else reaches the final catch.
			try
			{
				writeLaunchFile(req);
				launchAd();
			}
            catch (AdDirNotDefinedException ex)
            {
            	req.handleAdDirNotDefinedException();
            }
            catch (SessionException ex)
            {
            	req.handleSessionException();
            }
            catch (LoginRequiredException ex)
            {
            	req.handleLoginRequiredException();
            }
            catch (ErrorMessageException ex)
            {
            	eventManager.showErrorDialog(ex.getTitle(), ex.getMessage());
            }
            catch (Exception ex)
            {
            	/* Shown as a plain message rather than an error dialog. */
				eventManager.showMessageDialog(ex.getMessage());
            }
		}
	}
}
