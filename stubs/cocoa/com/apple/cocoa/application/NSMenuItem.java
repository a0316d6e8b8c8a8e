/* Stand-in for Cocoa-Java's NSMenuItem. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSSelector;

public class NSMenuItem extends NSObject implements _NSObsoleteMenuItemProtocol
{
	String title = "";
	int tag;
	Object target;
	NSSelector action;
	boolean enabled = true;
	boolean separator;
	NSMenu submenu;
	NSMenu menu;

	public NSMenuItem()
	{
	}

	NSMenuItem(String title)
	{
		this.title = title;
	}

	public static NSMenuItem separatorItem()
	{
		// The separator carries the title "-" so that it prints as a dash. Cocoa's separator item
		// has an empty title.
		NSMenuItem item = new NSMenuItem("-");
		item.separator = true;
		item.enabled = false;
		return item;
	}

	public int tag() { return tag; }
	public void setTag(int t) { tag = t; }
	public void setTarget(Object t) { target = t; }
	public void setAction(NSSelector a) { action = a; }
	public void setEnabled(boolean e) { enabled = e; }

	public String toString() { return title; }
}
