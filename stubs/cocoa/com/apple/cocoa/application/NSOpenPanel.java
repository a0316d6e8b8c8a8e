/*
 * Stand-in for Cocoa-Java's NSOpenPanel. Its modal run reads the user's answer: "choose PATH..."
 * (1) or "cancel" (0); its accessory view's controls may be clicked meanwhile, and stopModal ends
 * it with NSRunStoppedResponse.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;

import java.io.File;

public class NSOpenPanel extends NSPanel
{
	boolean canChooseFiles = true;
	boolean canChooseDirectories;
	boolean treatsFilePackagesAsDirectories;
	NSView accessoryView;
	NSArray filenames = new NSArray();

	public static NSOpenPanel openPanel()
	{
		return new NSOpenPanel();
	}

	public void setCanChooseFiles(boolean flag) { canChooseFiles = flag; }
	public void setCanChooseDirectories(boolean flag) { canChooseDirectories = flag; }
	public void setTreatsFilePackagesAsDirectories(boolean flag) { treatsFilePackagesAsDirectories = flag; }
	public void setAccessoryView(NSView v) { accessoryView = v; }
	public NSArray filenames() { return filenames; }
	public String filename() { return filenames.count() == 0 ? null : (String)filenames.objectAtIndex(0); }

	public int runModalInDirectory(String directory, String file, NSArray fileTypes)
	{
		StringBuffer sb = new StringBuffer("open panel: ").append(title).append('\n');
		if (accessoryView != null) accessoryView.print(sb, "  ");
		Host.show(sb.toString());
		return Host.runModal(new Host.Modal(this));
	}

	/** Why these paths can't be chosen, or null when they can. */
	String refusal(NSArray paths)
	{
		for (int i = 0; i < paths.count(); i++)
		{
			File f = new File((String)paths.objectAtIndex(i));
			if (!f.exists()) return f + " does not exist";
			if (f.isDirectory() && !canChooseDirectories) return f + " is a folder";
			if (!f.isDirectory() && !canChooseFiles) return f + " is not a folder";
		}
		return paths.count() == 0 ? "nothing chosen" : null;
	}
}
