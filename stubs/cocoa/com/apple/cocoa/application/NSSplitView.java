/* Stand-in for Cocoa-Java's NSSplitView: two panes one above the other, and a divider between. */
package com.apple.cocoa.application;

public class NSSplitView extends NSView
{
	Object delegate;
	float position = -1;

	String describe()
	{
		return "split " + Host.nameOf(this) + (position < 0 ? "" : " divider at " + position);
	}
}
