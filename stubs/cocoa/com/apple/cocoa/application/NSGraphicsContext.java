/* Stand-in for Cocoa-Java's NSGraphicsContext: nothing is drawn, it only names its window. */
package com.apple.cocoa.application;

public class NSGraphicsContext
{
	final NSWindow window;

	private NSGraphicsContext(NSWindow w)
	{
		window = w;
	}

	public static NSGraphicsContext graphicsContextWithWindow(NSWindow w)
	{
		return new NSGraphicsContext(w);
	}
}
