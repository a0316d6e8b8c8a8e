/*
 * Stand-in for Cocoa-Java's NSNib. A nib here is a text file NAME.nib among the bundle's
 * resources, one object or connection a line ('#' starts a comment):
 *
 *   NAME CLASS [key=value | flag]...   an object; CLASS is a Cocoa class by its short name or the
 *                                      program's by its full name. Keys: title, tag, in (the
 *                                      window, view, table, matrix, menu, item or popup that holds
 *                                      it), action (a selector such as buttonEncrypt:),
 *                                      identifier (a column's), state, frame (x,y,w,h). Flags:
 *                                      switch (a button), visible (a window shown at load),
 *                                      content (the view is its window's content view),
 *                                      disabled, manual (a menu whose items are not validated).
 *   NAME.FIELD OTHER                   an outlet: the field of that name of NAME, set by
 *                                      reflection to OTHER (target, delegate, dataSource and menu
 *                                      are fields too).
 *
 * "owner" names the owner and "app" the application. Each instantiation makes new objects; then
 * awakeFromNib goes to every object that has it, the owner last, and the visible windows come to
 * the front.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSelector;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NSNib
{
	private final List lines;

	public NSNib(String name, NSBundle bundle)
	{
		String path = (bundle == null ? NSBundle.mainBundle() : bundle).pathForResource(name, "nib");
		if (path == null) throw new IllegalArgumentException("No nib named " + name);
		try
		{
			lines = Files.readAllLines(new File(path).toPath());
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Can't read " + path + ": " + e);
		}
	}

	public boolean instantiateNibWithOwner(Object owner, NSMutableArray topLevelObjects)
	{
		Map objects = new HashMap();
		List made = new ArrayList();
		List visible = new ArrayList();
		objects.put("owner", owner);
		objects.put("app", NSApplication.sharedApplication());
		for (Iterator i = lines.iterator(); i.hasNext();)
		{
			String line = ((String)i.next()).trim();
			if (line.length() == 0 || line.startsWith("#")) continue;
			List words = Host.words(line);
			String first = (String)words.get(0);
			if (first.indexOf('.') > 0 && words.size() == 2)
			{
				String name = first.substring(0, first.indexOf('.'));
				setField(find(objects, name), first.substring(name.length() + 1), find(objects, (String)words.get(1)));
			}
			else
			{
				Object o = make((String)words.get(1));
				objects.put(first, o);
				Host.names.put(o, first);
				made.add(o);
				for (int w = 2; w < words.size(); w++)
				{
					String word = (String)words.get(w);
					int eq = word.indexOf('=');
					String key = eq < 0 ? word : word.substring(0, eq);
					String value = eq < 0 ? null : word.substring(eq + 1);
					if (key.equals("visible")) visible.add(o);
					else if (key.equals("in")) place(o, find(objects, value), words.contains("content"));
					else if (!key.equals("content")) configure(o, key, value);
				}
			}
		}
		for (Iterator i = made.iterator(); i.hasNext();)
		{
			Host.tell(i.next(), "awakeFromNib", new Object[0]);
		}
		Host.tell(owner, "awakeFromNib", new Object[0]);
		for (Iterator i = visible.iterator(); i.hasNext();)
		{
			((NSWindow)i.next()).makeKeyAndOrderFront(null);
		}
		return true;
	}

	private static Object find(Map objects, String name)
	{
		if (!objects.containsKey(name)) throw new IllegalArgumentException("No object named " + name + " in the nib");
		return objects.get(name);
	}

	private static Object make(String className)
	{
		try
		{
			Class c = Class.forName(className.indexOf('.') < 0 ? "com.apple.cocoa.application." + className : className);
			java.lang.reflect.Constructor k = c.getDeclaredConstructor();
			k.setAccessible(true);
			return k.newInstance();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Can't make a " + className + ": " + e);
		}
	}

	private static void setField(Object o, String field, Object value)
	{
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				f.set(o, value);
				return;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalArgumentException(e.toString());
			}
		}
		throw new IllegalArgumentException(o.getClass().getName() + " has no outlet " + field);
	}

	private static void place(Object o, Object parent, boolean content)
	{
		if (parent instanceof NSWindow && content) ((NSWindow)parent).setContentView((NSView)o);
		else if (parent instanceof NSWindow) ((NSWindow)parent).contentView.addSubview((NSView)o);
		else if (o instanceof NSTableColumn) ((NSTableView)parent).addTableColumn((NSTableColumn)o);
		else if (o instanceof NSCell)
		{
			((NSCell)o).matrix = (NSMatrix)parent;
			((NSMatrix)parent).cells.add(o);
		}
		else if (parent instanceof NSPopUpButton) ((NSPopUpButton)parent).menu.addItem((NSMenuItem)o);
		else if (parent instanceof NSMenu) ((NSMenu)parent).addItem((NSMenuItem)o);
		else if (parent instanceof NSMenuItem) ((NSMenuItem)parent).submenu = (NSMenu)o;
		else ((NSView)parent).addSubview((NSView)o);
	}

	private static void configure(Object o, String key, String value)
	{
		if (key.equals("title"))
		{
			if (o instanceof NSWindow) ((NSWindow)o).title = value;
			else if (o instanceof NSButton) ((NSButton)o).title = value;
			else if (o instanceof NSMenuItem) ((NSMenuItem)o).title = value;
			else if (o instanceof NSMenu) ((NSMenu)o).title = value;
			else ((NSCell)o).title = value;
		}
		else if (key.equals("tag"))
		{
			int tag = Integer.parseInt(value);
			if (o instanceof NSControl) ((NSControl)o).tag = tag;
			else if (o instanceof NSMenuItem) ((NSMenuItem)o).tag = tag;
			else ((NSCell)o).tag = tag;
		}
		else if (key.equals("action"))
		{
			if (o instanceof NSControl) ((NSControl)o).action = new NSSelector(value);
			else ((NSMenuItem)o).action = new NSSelector(value);
		}
		else if (key.equals("state"))
		{
			if (o instanceof NSButton) ((NSButton)o).state = Integer.parseInt(value);
			else ((NSCell)o).state = Integer.parseInt(value);
		}
		else if (key.equals("switch")) ((NSButton)o).isSwitch = true;
		else if (key.equals("disabled"))
		{
			if (o instanceof NSControl) ((NSControl)o).enabled = false;
			else ((NSMenuItem)o).enabled = false;
		}
		else if (key.equals("manual")) ((NSMenu)o).autoenablesItems = false;
		else if (key.equals("identifier")) ((NSTableColumn)o).identifier = value;
		else if (key.equals("frame"))
		{
			String[] f = value.split(",");
			((NSView)o).frame = new NSRect(Float.parseFloat(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3]));
		}
		else throw new IllegalArgumentException("Unknown nib key " + key);
	}
}
