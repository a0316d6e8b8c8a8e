/* Stand-in for Cocoa-Java's NSTableColumn. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSObject;

public class NSTableColumn extends NSObject
{
	Object identifier;

	public Object identifier() { return identifier; }
}
