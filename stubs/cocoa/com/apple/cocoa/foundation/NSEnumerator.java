/* Stand-in for Cocoa-Java's NSEnumerator. */
package com.apple.cocoa.foundation;

import java.util.Enumeration;
import java.util.Iterator;

public class NSEnumerator implements Enumeration
{
	private final Iterator i;

	public NSEnumerator(Iterator i)
	{
		this.i = i;
	}

	public boolean hasMoreElements() { return i.hasNext(); }
	public Object nextElement() { return i.next(); }
}
