/* Stand-in for Cocoa-Java's NSButton: a push button, or a switch whose state a click toggles. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSCoder;
import com.apple.cocoa.foundation.NSRect;

public class NSButton extends NSControl
{
	String title = "";
	int state;
	boolean isSwitch;
	boolean highlighted;

	public NSButton()
	{
	}

	public NSButton(NSRect frameRect)
	{
		super(frameRect);
	}

	/**
	 * Decodes nothing from the coder, unlike Cocoa, which restores the archived button.
	 */
	protected NSButton(NSCoder decoder, long mostDerivedObjCclass)
	{
	}

	protected void encodeWithCoder(NSCoder encoder)
	{
	}

	public int state() { return state; }
	public void setState(int s) { state = s; }
	public void highlight(boolean flag) { highlighted = flag; }

	String describe()
	{
		return (isSwitch ? "switch " : "button ") + Host.nameOf(this) + " \"" + title + "\""
			+ (isSwitch ? (state == 1 ? " on" : " off") : "") + flags();
	}
}
