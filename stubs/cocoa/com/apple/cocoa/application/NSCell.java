/* Stand-in for Cocoa-Java's NSCell: a cell of a matrix, a switch here. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSCell extends NSObject
{
	public static final int OffState = 0;
	public static final int OnState = 1;

	String title = "";
	int tag;
	int state;
	NSMatrix matrix;

	public void setTitle(String t) { title = t; }
	public void setTag(int t) { tag = t; }
	public int tag() { return tag; }
	public void setState(int s) { state = s; }
	public int state() { return state; }
}
