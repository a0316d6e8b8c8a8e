/* Stand-in for Cocoa-Java's NSMutableArray. */
package com.apple.cocoa.foundation;

public class NSMutableArray extends NSArray
{
	public void addObject(Object o)
	{
		list.add(o);
	}
}
