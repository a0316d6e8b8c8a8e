/* Stand-in for Cocoa-Java's NSControl: a view with a tag, a value, and an action for a target. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;

public class NSControl extends NSView
{
	int tag;
	Object target;
	NSSelector action;
	boolean enabled = true;
	String stringValue = "";

	public NSControl()
	{
	}

	NSControl(NSRect frameRect)
	{
		super(frameRect);
	}

	public int tag() { return tag; }
	public void setTag(int t) { tag = t; }
	public void setTarget(Object t) { target = t; }
	public void setEnabled(boolean e) { enabled = e; }
	public String stringValue() { return stringValue; }
	public void setStringValue(String s) { stringValue = s; }

	String flags()
	{
		return (tag != 0 ? " tag " + tag : "") + (enabled ? "" : " disabled");
	}
}
