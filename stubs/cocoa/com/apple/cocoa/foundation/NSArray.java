/* Stand-in for Cocoa-Java's NSArray: an ordered list of objects. */
package com.apple.cocoa.foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NSArray extends NSObject
{
	/** NSNotFound, what indexOfObject answers for a missing object. */
	public static final int NotFound = Integer.MAX_VALUE;

	final List list = new ArrayList();

	public NSArray()
	{
	}

	public NSArray(Object object)
	{
		list.add(object);
	}

	public NSArray(Object[] objects)
	{
		list.addAll(Arrays.asList(objects));
	}

	public int count() { return list.size(); }
	/**
	 * An index out of range throws Java's IndexOutOfBoundsException here, where Cocoa raises its
	 * range exception instead.
	 */
	public Object objectAtIndex(int i) { return list.get(i); }
	public boolean containsObject(Object o) { return list.contains(o); }
	public NSEnumerator objectEnumerator() { return new NSEnumerator(list.iterator()); }

	public int indexOfObject(Object o)
	{
		int i = list.indexOf(o);
		return i < 0 ? NotFound : i;
	}

	public void getObjects(Object[] objects)
	{
		list.toArray(objects);
	}

	public static NSArray componentsSeparatedByString(String s, String separator)
	{
		List parts = new ArrayList();
		int from = 0;
		for (int at; (at = s.indexOf(separator, from)) != -1; from = at + separator.length())
		{
			parts.add(s.substring(from, at));
		}
		parts.add(s.substring(from));
		return new NSArray(parts.toArray());
	}

	public boolean equals(Object o)
	{
		return o instanceof NSArray && ((NSArray)o).list.equals(list);
	}

	public int hashCode() { return list.hashCode(); }

	public String toString()
	{
		StringBuffer sb = new StringBuffer("(");
		for (int i = 0; i < list.size(); i++)
		{
			sb.append(i == 0 ? "" : ", ").append(list.get(i));
		}
		return sb.append(")").toString();
	}
}
