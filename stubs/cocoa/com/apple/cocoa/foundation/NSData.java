/* Stand-in for Cocoa-Java's NSData: a byte buffer. */
package com.apple.cocoa.foundation;

public class NSData extends NSObject
{
	final byte[] bytes;

	public NSData(byte[] data)
	{
		bytes = data.clone();
	}
}
