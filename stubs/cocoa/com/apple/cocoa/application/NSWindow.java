/*
 * Stand-in for Cocoa-Java's NSWindow. The windows are kept front to back; the key window is the
 * frontmost visible one.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSPoint;

public class NSWindow extends NSResponder
{
	private static int lastNumber;

	String title = "";
	NSView contentView;
	boolean visible;
	float alpha = 1;
	NSPoint origin = new NSPoint(0, 0);
	Object delegate;
	NSResponder firstResponder;
	final int number = ++lastNumber;
	int level;
	NSWindow attachedSheet;

	public NSWindow()
	{
		setContentView(new NSView());
	}

	void setContentView(NSView v)
	{
		contentView = v;
		v.window = this;
		v.next = this;
	}

	public void setTitle(String t) { title = t; }
	public void setAlphaValue(float a) { alpha = a; }
	public void setFrameOrigin(NSPoint p) { origin = p; }
	public int windowNumber() { return number; }
	public void setLevel(int l) { level = l; }

	public boolean isKeyWindow()
	{
		return Host.keyWindow() == this;
	}

	public void makeKeyAndOrderFront(Object sender)
	{
		Host.orderFront(this);
	}

	public void orderOut(Object sender)
	{
		Host.orderOut(this);
	}

	public void close()
	{
		if (!visible) return;
		Host.tell(delegate, "windowWillClose", new Object[] { new NSNotification("NSWindowWillCloseNotification", this, null) });
		Host.orderOut(this);
		Host.lastWindowClosed();
	}

	public boolean makeFirstResponder(NSResponder r)
	{
		// This always succeeds, unlike Cocoa, which asks the old responder to resign and the new
		// one to accept and answers false when either refuses.
		firstResponder = r;
		return true;
	}

	void print(StringBuffer sb)
	{
		sb.append("window ").append(Host.nameOf(this)).append(": ").append(title)
			.append(alpha == 0 ? " (transparent)" : "").append(isKeyWindow() ? " (key)" : "").append('\n');
		contentView.print(sb, "  ");
	}
}
