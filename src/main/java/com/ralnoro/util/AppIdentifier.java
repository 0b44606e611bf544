/*
 * Decides whether a launch application suits a file. It compares the file's leading bytes with two
 * fixed signatures, then checks the application's creator code against the family that matched.
 */
package com.ralnoro.util;

import com.ralnoro.net.LaunchApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class AppIdentifier 
{
	/**
	 * Reads the first 16 bytes and compares them with the fixed table; the finally block closes
	 * the stream whether or not the read throws.
	 */
	public static boolean isInDesignDocument(File file) throws IOException 
	{
		FileInputStream is = new FileInputStream(file);
	    byte[] inddHeader = new byte[] { 0x06, 0x06, (byte) 0xED, (byte) 0xF5, (byte) 0xD8, 0x1D, 0x46, (byte) 0xE5, (byte) 0xBD, 0x31, (byte) 0xEF, (byte) 0xE7, (byte) 0xFE, 0x74, (byte) 0xB7, 0x1D };
	    byte[] b = new byte[16];

	    try 
	    {
	    	is.read(b);
	    	return Arrays.equals(inddHeader, b);
	    } 
	    finally 
	    {
	    	is.close();
	    }
	}
	
	public static boolean isPhotoshopDocument(File file) throws IOException
	{
		FileInputStream is = new FileInputStream(file);
		// Same check as above, over the first 12 bytes.
		byte[] psdHeader = new byte[] { 0x38, 0x42, 0x50, 0x53, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] b = new byte [12];

		try 
		{
			is.read(b);
			return Arrays.equals(psdHeader, b);
		}
		finally
		{
			is.close();
		}
	}
	
	public static boolean isInDesignCreatorCode(LaunchApplication app)
	{
		/* Either "InDn" or some value beginning with "ID". */
		return app.getCreatorCode().startsWith("ID") || app.getCreatorCode().equals("InDn");
	}
	
	public static boolean isPhotoshopCreatorCode(LaunchApplication app)
	{
		return app.getCreatorCode().equals("8BIM");
	}
	
	public static boolean appCanLaunchFile(LaunchApplication app, File file) throws IOException
	{
		// Signatures are tried in order, so the file may be opened twice; a file matching neither
		// gives false for every application.
		if (AppIdentifier.isInDesignDocument(file))
		{
			return AppIdentifier.isInDesignCreatorCode(app);
		}
		else if (AppIdentifier.isPhotoshopDocument(file))
		{
			return AppIdentifier.isPhotoshopCreatorCode(app);
		}
		else
		{
			/* Must be some other file type. */
			return false;
		}
	}
}
