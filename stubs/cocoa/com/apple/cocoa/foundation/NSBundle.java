/*
 * Stand-in for Cocoa-Java's NSBundle. The main bundle is the folder on the class path that holds
 * Info.plist; its resources lie in that same folder. There are no localizations: a localized
 * string is its key.
 */
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

public class NSBundle extends NSObject
{
	private static NSBundle mainBundle;
	private final File folder;
	private NSDictionary info;

	private NSBundle(File folder)
	{
		this.folder = folder;
	}

	public static NSBundle mainBundle()
	{
		if (mainBundle == null)
		{
			URL u = ClassLoader.getSystemResource("Info.plist");
			if (u == null) throw new IllegalStateException("No Info.plist on the class path");
			try
			{
				mainBundle = new NSBundle(new File(u.toURI()).getParentFile());
			}
			catch (URISyntaxException e)
			{
				throw new IllegalStateException(e.toString());
			}
		}
		return mainBundle;
	}

	public static String localizedString(String key, String comment)
	{
		return key;
	}

	public NSDictionary infoDictionary()
	{
		if (info == null)
		{
			try
			{
				info = (NSDictionary)PropertyList.read(new File(folder, "Info.plist"));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e.toString());
			}
		}
		return info;
	}

	public String bundlePath()
	{
		return folder.getAbsolutePath();
	}

	public String resourcePath()
	{
		return folder.getAbsolutePath();
	}

	public String pathForResource(String name, String type)
	{
		File f = new File(folder, type == null || type.length() == 0 ? name : name + "." + type);
		return f.exists() ? f.getAbsolutePath() : null;
	}
}
