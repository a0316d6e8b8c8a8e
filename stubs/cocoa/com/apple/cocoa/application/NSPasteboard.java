/*
 * Stand-in for Cocoa-Java's NSPasteboard: named pasteboards holding one value a declared type.
 * The general pasteboard is the clipboard that the user's "clipboard" and "paste" commands reach.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NSPasteboard extends NSObject
{
	public static final String StringPboardType = "NSStringPboardType";
	public static final String FilenamesPboardType = "NSFilenamesPboardType";

	private static final Map named = new HashMap();
	private static int unique;

	final String name;
	private final List types = new ArrayList();
	private final Map values = new HashMap();

	private NSPasteboard(String name)
	{
		this.name = name;
	}

	static NSPasteboard pasteboardWithName(String name)
	{
		NSPasteboard pb = (NSPasteboard)named.get(name);
		if (pb == null) named.put(name, pb = new NSPasteboard(name));
		return pb;
	}

	public static NSPasteboard generalPasteboard()
	{
		return pasteboardWithName("Apple CFPasteboard general");
	}

	public static NSPasteboard pasteboardWithUniqueName()
	{
		return pasteboardWithName("Unique pasteboard " + (++unique));
	}

	public NSArray types()
	{
		return new NSArray(types.toArray());
	}

	/** Empties the pasteboard and declares what it will hold. */
	public int declareTypes(NSArray newTypes, Object owner)
	{
		types.clear();
		values.clear();
		for (int i = 0; i < newTypes.count(); i++) types.add(newTypes.objectAtIndex(i));
		// Cocoa answers the pasteboard's new change count here. This stub always answers 0 and
		// ignores the owner, so no owner is ever asked to provide data later.
		return 0;
	}

	public boolean setStringForType(String s, String type)
	{
		return setPropertyListForType(s, type);
	}

	public boolean setPropertyListForType(Object o, String type)
	{
		if (!types.contains(type)) return false;
		values.put(type, o);
		return true;
	}

	public String stringForType(String type)
	{
		Object o = values.get(type);
		return o instanceof String ? (String)o : null;
	}

	public Object propertyListForType(String type)
	{
		return values.get(type);
	}

	public String toString()
	{
		return "NSPasteboard " + name;
	}
}
