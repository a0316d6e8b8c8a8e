/* Stand-in for Cocoa-Java's NSPoint. */
package com.apple.cocoa.foundation;

public class NSPoint
{
	final float x, y;

	public NSPoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public float x() { return x; }
	public float y() { return y; }
	public String toString() { return "(" + x + ", " + y + ")"; }
}
