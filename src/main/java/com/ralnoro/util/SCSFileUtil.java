package com.ralnoro.util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.exec.OS;
import org.apache.commons.io.FileUtils;

public class SCSFileUtil 
{
	/**
	 * Create a relative path from two absolute paths. If the parentDir is contained with the childFile absolute path then only return
	 * path in childFile relative to the parentDir. If the parentDir is not contained in the childFile absolute path then return childFile's
	 * absolute path.
	 * 
	 * @param parentDir The parent directory. Doesn't have to exist on the file system.
	 * @param childFile The file or directory that will be trimmed back by parentDir. Doesn't have to exist on the file system.
	 * @return The relative path of childFile to parentDir or the absolute path of childFile if parentDir isn't in childFile's absolute path.
	 */
	public static String getRelativePath(File parentDir, File childFile)
	{
		String parentPath = parentDir.getAbsolutePath();
		String childPath = childFile.getAbsolutePath();
		// Identical paths give an empty string.
		if (childPath.equals(parentPath))
		{
			return "";
		}
		else if (childPath.startsWith(parentPath + File.separator))
		{
			// The separator is appended before the prefix test, so /ads/12 does not count as
			// inside /ads/1. For example, parent /ads/1 and child /ads/1/img/a.jpg give img/a.jpg;
			// the +1 skips the separator.
			return childPath.substring(parentPath.length() + 1);
		}
		else
		{
			return childPath;
		}
	}
	
	/**
	 * If file already exists on the file system as a directory, true is returned. If it doesn't exist on the file system and create
	 * is true, the directory is created and the result of the creation is returned. Otherwise false is returned. 
	 * 
	 * @param file File to check if it's a directory or create. File doesn't have to actually exist on the file system.
	 * @param create If file doesn't already exist on the file system, then should file be created or not.
	 * @return True if file is already a directory, or if create is true and the directory was created.
	 */
	public static boolean dirExists(File file, boolean create)
	{
		// An existing plain file gives false even when create is true. mkdirs also builds missing
		// parents and returns false if any step fails.
		if (file.exists() && file.isDirectory())
		{
			return true;
		}
		else if (!file.exists() && create)
		{
			return file.mkdirs();
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Wrapper for dirExists(File,boolean).
	 * @param dir The path to directory to check to see if it exists.
	 * @param create If dir doesn't already exist on the file system and this is true, dir and any required parent directories are created.
	 * @return True is dir already existed or if create was true and dir and parent directories were created.
	 */
	public static boolean dirExists(String dir, boolean create)
	{
		return dirExists(new File(dir), create);
	}
	
	/**
	 * Each element is resolved under the previous one, so {"a", "b", "c"} gives a/b/c. An empty
	 * array returns null.
	 */
	public static File joinPath(String[] paths)
	{
		File f = null;
		for (String p : paths)
		{
			if (f == null)
			{
				f = new File(p);
			}
			else
			{
				f = new File(f, p);
			}
		}
		
		return f;
	}
	
	/**
	 * Hides a file of any type on whatever the underlying operating system is. For Apple OS X,
	 * call executeAndWait on chflags. For Windows, call executeAndWait on attrib.
	 * 
	 * @param file The file to be hidden.
	 */
	public static void hideFile(File file) throws IOException, InterruptedException
	{
		/* Nothing to hide if the file doesn't exist. */
		if (!file.exists())
		{
			return;
		}
		
		// On other systems the file is left as it is, without error.
		if (OS.isFamilyWindows())
		{
			SCSUtil.executeAndWait(new String[]{"attrib","+H", file.getAbsolutePath()});
		}
		else if (OS.isFamilyMac())
		{
			SCSUtil.executeAndWait(new String[]{"chflags","hidden", file.getAbsolutePath()});
		}
	}
	
	/**
	 * Gets a temporary directory path as a new File object. The File object returned is not created on the file system. 
	 * Doesn't actually create the directory on the file system. 
	 * 
	 * @return Temporary directory in which to create a new temporary file.
	 */
	public static File getTemporaryDir()
	{
		// A random UUID name makes a clash with an existing entry unlikely.
		return new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
	}
	
	/**
	 * Creates a temporary directory.
	 * 
	 * @return Temporary directory.
	 */
	public static File createTemporaryDir()
	{
		// mkdir, unlike mkdirs, fails if the name already exists or the temp directory is missing,
		// and each retry picks a new name. The limit is checked before each attempt, so at most
		// five attempts run before IllegalStateException.
		final int maxTries = 5;
		int tries = 0;
		File tempDir;
		boolean result;

		do
		{
			tries++;

			if (tries > maxTries)
			{
				throw new IllegalStateException("Failed to create a new temp directory in " + maxTries
						+ " attempts, giving up");
			}

			tempDir = SCSFileUtil.getTemporaryDir();

			result = tempDir.mkdir();

		} while (!result);

		return tempDir;
	}
}
