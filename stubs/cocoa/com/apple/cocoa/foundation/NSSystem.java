/* Stand-in for Cocoa-Java's NSSystem: log goes to standard error, as NSLog goes to the console. */
package com.apple.cocoa.foundation;

public class NSSystem
{
	public static void log(String message)
	{
		System.err.println(message);
	}
}
