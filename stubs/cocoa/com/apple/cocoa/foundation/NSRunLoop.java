/*
 * Stand-in for Cocoa-Java's NSRunLoop: what is performed with an order waits until the command
 * being handled has returned to the main loop, which then runs it.
 */
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.List;

public class NSRunLoop extends NSObject
{
	private static final NSRunLoop current = new NSRunLoop();
	private final List queue = new ArrayList();

	public static NSRunLoop currentRunLoop()
	{
		return current;
	}

	public void performSelectorWithOrder(NSSelector selector, Object target, Object argument, int order, NSArray modes)
	{
		queue.add(new Object[] { selector, target, argument });
	}

	/** Runs what was queued, in the order it was queued. The main loop calls this. */
	public void runQueued()
	{
		while (!queue.isEmpty())
		{
			Object[] p = (Object[])queue.remove(0);
			((NSSelector)p[0]).invoke(p[1], new Object[] { p[2] });
		}
	}
}
