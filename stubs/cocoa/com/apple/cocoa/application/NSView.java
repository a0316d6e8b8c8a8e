/* Stand-in for Cocoa-Java's NSView: a node of a window's view tree, drawn nowhere. */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSRect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NSView extends NSResponder
{
	NSView superview;
	NSWindow window; // set on a window's content view only
	final List subviews = new ArrayList();
	NSMenu menu;
	NSRect frame;
	NSArray draggedTypes = new NSArray();
	final Map toolTips = new LinkedHashMap();
	private int lastToolTip;

	public NSView()
	{
		// Cocoa's plain constructor gives a view a zero frame. This stub gives it a 100 by 100
		// frame at the origin.
		this(new NSRect(0, 0, 100, 100));
	}

	public NSView(NSRect frameRect)
	{
		frame = frameRect;
	}

	public NSWindow window()
	{
		if (window != null) return window;
		return superview == null ? null : superview.window();
	}

	public void registerForDraggedTypes(NSArray types)
	{
		draggedTypes = types;
	}

	public int addToolTipRect(NSRect rect, Object owner, Object userData)
	{
		// The owner is ignored, and the tip kept and printed is userData. Cocoa takes the tip's
		// text from the owner.
		toolTips.put(Integer.valueOf(++lastToolTip), new Object[] { userData, rect });
		return lastToolTip;
	}

	public void removeToolTip(int tag)
	{
		toolTips.remove(Integer.valueOf(tag));
	}

	public void removeAllToolTips()
	{
		toolTips.clear();
	}

	void addSubview(NSView v)
	{
		subviews.add(v);
		v.superview = this;
		v.next = this;
	}

	/** The line that the stand-in prints for this view; subclasses describe their state. */
	String describe()
	{
		return "view " + Host.nameOf(this);
	}

	void print(StringBuffer sb, String indent)
	{
		sb.append(indent).append(describe()).append('\n');
		for (Iterator i = toolTips.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry)i.next();
			Object[] tip = (Object[])e.getValue();
			sb.append(indent).append("  tooltip ").append(e.getKey()).append(" \"").append(tip[0]).append("\" ").append(tip[1]).append('\n');
		}
		for (Iterator i = subviews.iterator(); i.hasNext();)
		{
			((NSView)i.next()).print(sb, indent + "  ");
		}
	}
}
