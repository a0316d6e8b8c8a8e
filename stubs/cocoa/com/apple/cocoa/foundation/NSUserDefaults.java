/*
 * Stand-in for Cocoa-Java's NSUserDefaults: the application's domain, kept in
 * ~/Library/Preferences/<CFBundleIdentifier>.plist and written at every change.
 */
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class NSUserDefaults extends NSObject
{
	private static NSUserDefaults standard;
	private final File file;
	private final Map values = new LinkedHashMap();

	private NSUserDefaults(File file)
	{
		this.file = file;
		if (file.exists())
		{
			try
			{
				values.putAll(((NSDictionary)PropertyList.read(file)).map);
			}
			catch (IOException e)
			{
				NSSystem.log("Could not read the defaults: " + e);
			}
		}
	}

	public static NSUserDefaults standardUserDefaults()
	{
		if (standard == null)
		{
			Object id = NSBundle.mainBundle().infoDictionary().objectForKey("CFBundleIdentifier");
			standard = new NSUserDefaults(new File(System.getProperty("user.home") + "/Library/Preferences/" + id + ".plist"));
		}
		return standard;
	}

	public Object objectForKey(String key)
	{
		return values.get(key);
	}

	public String stringForKey(String key)
	{
		Object o = values.get(key);
		return o instanceof String ? (String)o : null;
	}

	public void setObjectForKey(Object value, String key)
	{
		// Stored as a property list would give it back, so an Integer reads back as a Long.
		if (value instanceof Integer) value = Long.valueOf(((Integer)value).longValue());
		values.put(key, value);
		save();
	}

	public void removeObjectForKey(String key)
	{
		values.remove(key);
		save();
	}

	private void save()
	{
		try
		{
			PropertyList.write(file, values);
		}
		catch (IOException e)
		{
			NSSystem.log("Could not write the defaults: " + e);
		}
	}
}
