/* Stand-in for Cocoa-Java's NSRect. */
package com.apple.cocoa.foundation;

public class NSRect
{
	final float x, y, width, height;

	public NSRect(float x, float y, float width, float height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Only height is readable, unlike Cocoa.
	 */
	public float height() { return height; }
	public String toString() { return "{" + x + ", " + y + ", " + width + ", " + height + "}"; }
}
