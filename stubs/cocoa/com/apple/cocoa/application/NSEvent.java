/* Stand-in for Cocoa-Java's NSEvent: key presses the user types, and mouse events posted. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSPoint;

public class NSEvent
{
	public static final int RightMouseDown = 3;
	public static final int KeyDown = 10;

	final int type;
	final NSPoint location;
	final double timestamp;
	final int windowNumber;
	final String characters;

	NSEvent(int type, NSPoint location, double timestamp, int windowNumber, String characters)
	{
		this.type = type;
		this.location = location;
		this.timestamp = timestamp;
		this.windowNumber = windowNumber;
		this.characters = characters;
	}

	public static NSEvent mouseEvent(int type, NSPoint location, int modifierFlags, double timestamp, int windowNumber,
		NSGraphicsContext context, int eventNumber, int clickCount, float pressure)
	{
		return new NSEvent(type, location, timestamp, windowNumber, null);
	}

	/** Where the pointer is on the screen; nothing moves it here. */
	public static NSPoint mouseLocation()
	{
		return new NSPoint(0, 0);
	}

	public double timestamp() { return timestamp; }
	public String characters() { return characters; }
}
