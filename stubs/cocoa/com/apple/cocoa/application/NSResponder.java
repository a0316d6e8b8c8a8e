/* Stand-in for Cocoa-Java's NSResponder: a link of the responder chain. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSResponder extends NSObject
{
	NSResponder next;

	public NSResponder nextResponder()
	{
		return next;
	}

	public void setNextResponder(NSResponder responder)
	{
		next = responder;
	}

	/** Passes the key on along the chain; at its end nothing takes it. */
	public void keyDown(NSEvent e)
	{
		if (next != null) next.keyDown(e);
		else Host.say("no responder took the key '" + e.characters() + "'");
	}
}
