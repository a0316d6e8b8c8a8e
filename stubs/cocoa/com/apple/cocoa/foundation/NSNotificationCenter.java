/* Stand-in for Cocoa-Java's NSNotificationCenter: delivers each notification at once, in order. */
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NSNotificationCenter extends NSObject
{
	private static final NSNotificationCenter defaultCenter = new NSNotificationCenter();
	/**
	 * Observers stay registered for good, since this stub has no removeObserver, unlike Cocoa's
	 * center.
	 */
	private final List observers = new ArrayList();

	public static NSNotificationCenter defaultCenter()
	{
		return defaultCenter;
	}

	/** A null name or object matches every notification, or every sender. */
	public void addObserver(Object observer, NSSelector selector, String name, Object object)
	{
		observers.add(new Object[] { observer, selector, name, object });
	}

	public void postNotification(String name, Object object)
	{
		postNotification(name, object, null);
	}

	public void postNotification(String name, Object object, NSDictionary userInfo)
	{
		NSNotification n = new NSNotification(name, object, userInfo);
		for (Iterator i = new ArrayList(observers).iterator(); i.hasNext();)
		{
			Object[] o = (Object[])i.next();
			if ((o[2] == null || o[2].equals(name)) && (o[3] == null || o[3] == object))
			{
				((NSSelector)o[1]).invoke(o[0], new Object[] { n });
			}
		}
	}
}
