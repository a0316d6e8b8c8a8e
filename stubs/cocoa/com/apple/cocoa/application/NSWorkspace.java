/* Stand-in for Cocoa-Java's NSWorkspace: there is no browser here, so openURL prints the URL. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;

import java.net.URL;

public class NSWorkspace
{
	private static final NSWorkspace shared = new NSWorkspace();

	public static NSWorkspace sharedWorkspace()
	{
		return shared;
	}

	public boolean openURL(URL url)
	{
		Host.show("open URL: " + url + "\n");
		return true;
	}

	/** This program is the one application running here. */
	public NSArray launchedApplications()
	{
		NSBundle b = NSBundle.mainBundle();
		return new NSArray(new NSDictionary(
			new Object[] { b.infoDictionary().objectForKey("CFBundleName"), b.bundlePath(), Integer.valueOf((int)ProcessHandle.current().pid()) },
			new Object[] { "NSApplicationName", "NSApplicationPath", "NSApplicationProcessIdentifier" }));
	}
}
