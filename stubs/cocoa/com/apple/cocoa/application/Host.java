/*
 * Part of the Cocoa stand-in: the desktop and the user. It keeps the windows front to back and the
 * modal sessions, prints what appears on the screen, and reads the user's actions from standard
 * input, one a line (see the README's table of typed commands). End of input quits.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class Host
{
	static final Map names = new IdentityHashMap();
	static final List windows = new ArrayList(); // front to back
	static final LinkedList modals = new LinkedList(); // innermost first
	static final List events = new ArrayList();
	private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
	private static final long start = System.currentTimeMillis();

	/** A modal session: a window, an open panel (with its accessory view) or an alert's buttons. */
	static class Modal
	{
		NSWindow window;
		String[] buttons;
		boolean done;
		int code;

		Modal(NSWindow w) { window = w; }
		Modal(String[] b) { buttons = b; }
	}

	static class DraggingInfo implements NSDraggingInfo
	{
		final Object source;
		final NSPasteboard pasteboard;

		DraggingInfo(Object source, NSPasteboard pasteboard)
		{
			this.source = source;
			this.pasteboard = pasteboard;
		}

		public Object draggingSource() { return source; }
		public NSPasteboard draggingPasteboard() { return pasteboard; }
	}

	static void say(String s)
	{
		System.out.println(s);
		System.out.flush();
	}

	static void show(String s)
	{
		System.out.print(s);
		System.out.flush();
	}

	static String nameOf(Object o)
	{
		Object n = names.get(o);
		return n == null ? "-" : (String)n;
	}

	/** Sends the method to the target where it answers it; answers its result, or null. */
	static Object tell(Object target, String method, Object[] args)
	{
		NSSelector s = new NSSelector(method + ":".repeat(args.length));
		return s.respondsWith(target, args) ? s.invoke(target, args) : null;
	}

	/** Splits a line at blanks; a double-quoted part (after "key=" too) may hold blanks. */
	static List words(String line)
	{
		List l = new ArrayList();
		StringBuffer w = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '"') quoted = !quoted;
			else if (c == ' ' && !quoted)
			{
				if (w != null) l.add(w.toString());
				w = null;
				continue;
			}
			if (w == null) w = new StringBuffer();
			if (c != '"') w.append(c);
		}
		if (w != null) l.add(w.toString());
		return l;
	}

	// Windows

	static NSWindow keyWindow()
	{
		for (Iterator i = windows.iterator(); i.hasNext();)
		{
			NSWindow w = (NSWindow)i.next();
			if (w.visible) return w;
		}
		return null;
	}

	static void orderFront(NSWindow w)
	{
		windows.remove(w);
		windows.add(0, w);
		w.visible = true;
		StringBuffer sb = new StringBuffer();
		w.print(sb);
		show(sb.toString());
	}

	static void orderOut(NSWindow w)
	{
		w.visible = false;
		windows.remove(w);
		windows.add(w);
	}

	static void lastWindowClosed()
	{
		if (keyWindow() != null) return;
		NSApplication app = NSApplication.sharedApplication();
		if (Boolean.TRUE.equals(tell(app.delegate, "applicationShouldTerminateAfterLastWindowClosed", new Object[] { app }))) app.terminate(null);
	}

	// The event loop

	/** The user's next line; end of input quits. */
	static String readLine()
	{
		try
		{
			String line = in.readLine();
			if (line == null) NSApplication.sharedApplication().terminate(null);
			say("> " + line);
			// The event's timestamp counts seconds since this class was loaded, not since system
			// startup as Cocoa's NSEvent timestamps do.
			NSApplication.sharedApplication().currentEvent = new NSEvent(NSEvent.KeyDown, null, (System.currentTimeMillis() - start) / 1000.0, 0, line);
			return line;
		}
		catch (IOException e)
		{
			NSApplication.sharedApplication().terminate(null);
			return null;
		}
	}

	static void run()
	{
		for (;;)
		{
			NSRunLoop.currentRunLoop().runQueued();
			while (!events.isEmpty()) dispatch((NSEvent)events.remove(0));
			execute(readLine());
		}
	}

	static int runModal(Modal m)
	{
		modals.addFirst(m);
		try
		{
			while (!m.done)
			{
				execute(readLine());
			}
		}
		finally
		{
			modals.remove(m);
		}
		return m.code;
	}

	static void stopModal(int code)
	{
		if (modals.isEmpty()) return;
		Modal m = (Modal)modals.getFirst();
		m.done = true;
		m.code = code;
	}

	/** A right mouse down in a window shows the menu of its content view until the next line. */
	private static void dispatch(NSEvent e)
	{
		if (e.type != NSEvent.RightMouseDown) return;
		for (Iterator i = windows.iterator(); i.hasNext();)
		{
			NSWindow w = (NSWindow)i.next();
			if (w.number != e.windowNumber || w.contentView.menu == null) continue;
			NSMenu menu = w.contentView.menu;
			say("menu: " + menu.itemTitles());
			String line = readLine();
			if (line.startsWith("click "))
			{
				Object item = search(menu, line.substring(6).trim());
				if (item != null)
				{
					click(item);
					return;
				}
			}
			say("menu dismissed");
			execute(line);
			return;
		}
	}

	static void execute(String line)
	{
		try
		{
			perform(line);
		}
		catch (RuntimeException e)
		{
			// An exception in an action ends that action only, as Cocoa's run loop does.
			System.err.println("Exception while handling '" + line + "':");
			e.printStackTrace();
		}
	}

	private static void perform(String line)
	{
		List w = words(line);
		if (w.isEmpty()) return;
		String cmd = (String)w.get(0);
		String rest = line.trim().substring(cmd.length()).trim();
		Modal m = modals.isEmpty() ? null : (Modal)modals.getFirst();
		if (cmd.equals("quit")) NSApplication.sharedApplication().terminate(null);
		else if (cmd.equals("show")) showWindows(rest);
		else if (cmd.equals("clipboard")) clipboard(rest);
		else if (cmd.equals("paste")) paste(rest);
		else if (m != null && m.buttons != null)
		{
			int b = cmd.equals("click") ? java.util.Arrays.asList(m.buttons).indexOf(rest) : -1;
			if (b < 0) say("refused: the alert takes a click on one of its buttons");
			else stopModal(1 - b);
		}
		else if (cmd.equals("choose") || cmd.equals("cancel"))
		{
			if (m == null || !(m.window instanceof NSOpenPanel)) say("refused: no open panel is up");
			else if (cmd.equals("cancel")) stopModal(0);
			else choose((NSOpenPanel)m.window, rest);
		}
		else if (cmd.equals("click"))
		{
			Object o = lookup(rest);
			if (o != null) click(o);
		}
		else if (cmd.equals("select") || cmd.equals("doubleclick")) selectRows(cmd, w);
		else if (cmd.equals("type") || cmd.equals("enter") || cmd.equals("key")) typeInto(cmd, w, line);
		else if (cmd.equals("drag")) drag(w);
		else if (cmd.equals("divider")) divider(w);
		else if (cmd.equals("drop")) drop(w);
		else if (cmd.equals("open") && m == null) openFiles(w.subList(1, w.size()));
		else if (cmd.equals("service") && m == null) service(rest);
		else if (cmd.equals("close")) closeWindow(rest);
		else say("refused: " + (m != null ? "not while a modal window is up: " : "unknown command: ") + line);
	}

	// Looking objects up by name or title

	private static List scopes()
	{
		List l = new ArrayList();
		Modal m = modals.isEmpty() ? null : (Modal)modals.getFirst();
		if (m != null)
		{
			if (m.window instanceof NSOpenPanel) l.add(((NSOpenPanel)m.window).accessoryView);
			else l.add(m.window.attachedSheet != null ? m.window.attachedSheet : m.window);
			return l;
		}
		for (Iterator i = windows.iterator(); i.hasNext();)
		{
			NSWindow w = (NSWindow)i.next();
			if (w.visible) l.add(w);
		}
		l.add(NSApplication.sharedApplication().mainMenu);
		return l;
	}

	private static void collect(Object o, List into)
	{
		if (o == null) return;
		into.add(o);
		if (o instanceof NSWindow) collect(((NSWindow)o).contentView, into);
		else if (o instanceof NSPopUpButton) into.addAll(((NSPopUpButton)o).menu.items);
		else if (o instanceof NSMatrix) into.addAll(((NSMatrix)o).cells);
		else if (o instanceof NSView) for (Iterator i = ((NSView)o).subviews.iterator(); i.hasNext();) collect(i.next(), into);
		else if (o instanceof NSMenu) for (Iterator i = ((NSMenu)o).items.iterator(); i.hasNext();) collect(i.next(), into);
		else if (o instanceof NSMenuItem) collect(((NSMenuItem)o).submenu, into);
	}

	static String titleOf(Object o)
	{
		if (o instanceof NSButton) return ((NSButton)o).title;
		if (o instanceof NSMenuItem) return ((NSMenuItem)o).title;
		if (o instanceof NSCell) return ((NSCell)o).title;
		return null;
	}

	/** The object named so within root, by its nib name first, then by its title. */
	static Object search(Object root, String name)
	{
		List all = new ArrayList();
		collect(root, all);
		for (Iterator i = all.iterator(); i.hasNext();)
		{
			Object o = i.next();
			if (name.equals(names.get(o))) return o;
		}
		for (Iterator i = all.iterator(); i.hasNext();)
		{
			Object o = i.next();
			if (name.equals(titleOf(o)) && !(o instanceof NSMenuItem && ((NSMenuItem)o).separator)) return o;
		}
		return null;
	}

	static Object lookup(String name)
	{
		for (Iterator i = scopes().iterator(); i.hasNext();)
		{
			Object o = search(i.next(), name);
			if (o != null) return o;
		}
		say(modals.isEmpty() ? "refused: nothing named " + name + " is on the screen" : "refused: " + name + " is outside what is modal");
		return null;
	}

	private static Object lookup(String name, Class type)
	{
		Object o = lookup(name);
		if (o != null && !type.isInstance(o))
		{
			say("refused: " + name + " is not a " + type.getSimpleName());
			return null;
		}
		return o;
	}

	// The user's actions

	static void click(Object o)
	{
		if (o instanceof NSMenuItem)
		{
			NSMenuItem item = (NSMenuItem)o;
			NSPopUpButton popup = item.menu == null ? null : item.menu.popup;
			if (!item.enabled || (popup != null && !popup.enabled))
			{
				say("refused: " + item.title + " is disabled");
				return;
			}
			if (popup != null)
			{
				popup.selected = popup.menu.items.indexOf(item);
				if (item.action != null) sendAction(item.action, item.target, item);
				else sendAction(popup.action, popup.target, popup);
			}
			else sendAction(item.action, item.target, item);
		}
		else if (o instanceof NSCell)
		{
			NSCell cell = (NSCell)o;
			cell.state = cell.state == NSCell.OnState ? NSCell.OffState : NSCell.OnState;
			NSMatrix matrix = cell.matrix;
			sendAction(matrix.action, matrix.target, matrix);
		}
		else if (o instanceof NSButton && !(o instanceof NSPopUpButton))
		{
			NSButton b = (NSButton)o;
			if (!b.enabled)
			{
				say("refused: " + b.title + " is disabled");
				return;
			}
			NSWindow w = b.window();
			if (modals.isEmpty() && w != null && !w.isKeyWindow()) orderFront(w);
			if (b.isSwitch) b.state = 1 - b.state;
			sendAction(b.action, b.target, b);
		}
		else say("refused: " + nameOf(o) + " is not something to click");
	}

	/** To the target, or along the responder chain: the key window's, then the application's. */
	static void sendAction(NSSelector action, Object target, Object sender)
	{
		if (action == null) return;
		Object[] args = { sender };
		Object receiver = target;
		if (receiver == null)
		{
			List chain = new ArrayList();
			NSWindow key = keyWindow();
			if (key != null)
			{
				// Cocoa also tries the main window's responder chain and delegate when the main
				// window differs from the key window; this chain goes straight from the key
				// window's delegate to the application.
				for (NSResponder r = key.firstResponder; r != null; r = r.next) chain.add(r);
				chain.add(key);
				chain.add(key.delegate);
			}
			NSApplication app = NSApplication.sharedApplication();
			chain.add(app);
			chain.add(app.delegate);
			for (Iterator i = chain.iterator(); receiver == null && i.hasNext();)
			{
				Object r = i.next();
				if (action.respondsWith(r, args)) receiver = r;
			}
		}
		if (receiver == null || !action.respondsWith(receiver, args))
		{
			say("refused: nothing answers " + action.name());
			return;
		}
		if (sender instanceof NSMenuItem && ((NSMenuItem)sender).menu.autoenablesItems
			&& Boolean.FALSE.equals(tell(receiver, "validateMenuItem", args)))
		{
			say("refused: " + ((NSMenuItem)sender).title + " is disabled");
			return;
		}
		action.invoke(receiver, args);
	}

	private static void choose(NSOpenPanel panel, String rest)
	{
		NSArray p = paths(words(rest));
		String why = panel.refusal(p);
		if (why != null)
		{
			say("refused: " + why);
			return;
		}
		panel.filenames = p;
		stopModal(1);
	}

	private static void selectRows(String cmd, List w)
	{
		NSTableView t = w.size() < 2 ? null : (NSTableView)lookup((String)w.get(1), NSTableView.class);
		if (t == null) return;
		try
		{
			t.deselectAll(null);
			for (int i = 2; i < w.size(); i++) t.selectRow(Integer.parseInt((String)w.get(i)), true);
		}
		catch (RuntimeException e)
		{
			say("refused: " + e.getMessage());
			return;
		}
		if (cmd.equals("doubleclick"))
		{
			t.clickedRow = Integer.parseInt((String)w.get(2));
			sendAction(t.doubleAction, t.target, t);
		}
	}

	private static void typeInto(String cmd, List w, String line)
	{
		if (w.size() < 2) return;
		String name = (String)w.get(1);
		String text = line.trim().substring(cmd.length()).trim();
		text = text.length() > name.length() ? text.substring(name.length() + 1) : "";
		Object o = lookup(name);
		if (o == null) return;
		if (cmd.equals("key"))
		{
			if (!(o instanceof NSView))
			{
				say("refused: " + name + " takes no keys");
				return;
			}
			List keys = words(text);
			for (Iterator i = keys.iterator(); i.hasNext();)
			{
				String k = (String)i.next();
				k = k.equals("space") ? " " : k;
				for (int c = 0; c < k.length(); c++)
				{
					((NSView)o).keyDown(new NSEvent(NSEvent.KeyDown, null, 0, 0, k.substring(c, c + 1)));
				}
			}
		}
		else if (o instanceof NSTextField && cmd.equals("enter")) sendAction(((NSControl)o).action, ((NSControl)o).target, o);
		else if (o instanceof NSTextField) ((NSTextField)o).stringValue = text;
		else if (o instanceof NSTextView && cmd.equals("type")) ((NSTextView)o).text = text;
		else say("refused: " + name + " is not a field");
	}

	private static void drag(List w)
	{
		int to = w.indexOf("to");
		if (to < 3 || to != w.size() - 2)
		{
			say("refused: drag NAME ROW... to NAME");
			return;
		}
		NSTableView from = (NSTableView)lookup((String)w.get(1), NSTableView.class);
		NSTableView dest = from == null ? null : (NSTableView)lookup((String)w.get(to + 1), NSTableView.class);
		if (dest == null) return;
		Object[] rows = new Object[to - 2];
		for (int i = 0; i < rows.length; i++)
		{
			rows[i] = Integer.valueOf((String)w.get(i + 2));
			if (((Integer)rows[i]).intValue() >= from.numberOfRows())
			{
				say("refused: " + nameOf(from) + " has no row " + rows[i]);
				return;
			}
		}
		NSPasteboard pb = NSPasteboard.pasteboardWithName("Apple CFPasteboard drag");
		if (!Boolean.TRUE.equals(tell(from.dataSource, "tableViewWriteRowsToPasteboard", new Object[] { from, new NSArray(rows), pb })))
		{
			say("refused: the rows can't be dragged");
			return;
		}
		NSDraggingInfo info = new DraggingInfo(from, pb);
		// The proposed drop is always above the row past the last one, unlike Cocoa, which
		// proposes the row under the pointer.
		dest.setDropRowAndDropOperation(dest.numberOfRows(), NSTableView.DropAbove);
		Object op = registered(dest, pb) ? tell(dest.dataSource, "tableViewValidateDrop",
			new Object[] { dest, info, Integer.valueOf(dest.dropRow), Integer.valueOf(NSDraggingInfo.DragOperationMove) }) : null;
		if (op == null || ((Number)op).intValue() == NSDraggingInfo.DragOperationNone)
		{
			say("drag refused");
			return;
		}
		Object done = tell(dest.dataSource, "tableViewAcceptDrop", new Object[] { dest, info, Integer.valueOf(dest.dropRow), Integer.valueOf(dest.dropOperation) });
		say(Boolean.TRUE.equals(done) ? "drag accepted" : "drag refused");
	}

	private static boolean registered(NSView v, NSPasteboard pb)
	{
		NSArray types = pb.types();
		for (int i = 0; i < types.count(); i++)
		{
			if (v.draggedTypes.containsObject(types.objectAtIndex(i))) return true;
		}
		return false;
	}

	private static void divider(List w)
	{
		NSSplitView s = w.size() < 3 ? null : (NSSplitView)lookup((String)w.get(1), NSSplitView.class);
		if (s == null) return;
		float p = Float.parseFloat((String)w.get(2));
		Object min = tell(s.delegate, "splitViewConstrainMinSplitPosition", new Object[] { s, Float.valueOf(0), Integer.valueOf(0) });
		Object max = tell(s.delegate, "splitViewConstrainMaxSplitPosition", new Object[] { s, Float.valueOf(s.frame.height()), Integer.valueOf(0) });
		p = Math.min(max == null ? s.frame.height() : ((Number)max).floatValue(), p);
		p = Math.max(min == null ? 0 : ((Number)min).floatValue(), p);
		s.position = p;
		say("divider " + nameOf(s) + " at " + p);
	}

	/** The files' absolute paths. */
	static NSArray paths(List files)
	{
		Object[] p = new Object[files.size()];
		for (int i = 0; i < p.length; i++) p[i] = new File((String)files.get(i)).getAbsolutePath();
		return new NSArray(p);
	}

	private static void drop(List w)
	{
		NSView v = w.size() < 3 ? null : (NSView)lookup((String)w.get(1), NSView.class);
		if (v == null) return;
		NSPasteboard pb = NSPasteboard.pasteboardWithName("Apple CFPasteboard drag");
		pb.declareTypes(new NSArray(NSPasteboard.FilenamesPboardType), null);
		pb.setPropertyListForType(paths(w.subList(2, w.size())), NSPasteboard.FilenamesPboardType);
		if (!registered(v, pb))
		{
			say("refused: " + w.get(1) + " takes no files");
			return;
		}
		NSDraggingInfo info = new DraggingInfo(null, pb);
		Object op = tell(v, "draggingEntered", new Object[] { info });
		if (op == null || ((Number)op).intValue() == NSDraggingInfo.DragOperationNone)
		{
			tell(v, "draggingExited", new Object[] { info });
			say("drop refused");
			return;
		}
		// Only draggingEntered and performDragOperation reach the view; Cocoa also sends
		// prepareForDragOperation before performDragOperation and concludeDragOperation after it,
		// and neither is sent here.
		say(Boolean.TRUE.equals(tell(v, "performDragOperation", new Object[] { info })) ? "drop accepted" : "drop refused");
	}

	private static void openFiles(List files)
	{
		NSApplication app = NSApplication.sharedApplication();
		tell(app.delegate, "applicationOpenFiles", new Object[] { app, paths(files) });
	}

	/** Runs an NSServices entry of Info.plist on the clipboard's text, or on files. */
	private static void service(String rest)
	{
		NSArray services = (NSArray)NSBundle.mainBundle().infoDictionary().objectForKey("NSServices");
		NSDictionary entry = null;
		String title = null;
		for (int i = 0; services != null && i < services.count(); i++)
		{
			NSDictionary e = (NSDictionary)services.objectAtIndex(i);
			String t = (String)((NSDictionary)e.objectForKey("NSMenuItem")).objectForKey("default");
			if ((rest.equals(t) || rest.startsWith(t + " ")) && (title == null || t.length() > title.length()))
			{
				entry = e;
				title = t;
			}
		}
		NSApplication app = NSApplication.sharedApplication();
		if (entry == null || app.servicesProvider == null)
		{
			say("refused: no service " + rest);
			return;
		}
		List files = words(rest.substring(title.length()));
		NSPasteboard general = NSPasteboard.generalPasteboard();
		NSPasteboard pb = NSPasteboard.pasteboardWithUniqueName();
		if (!files.isEmpty())
		{
			NSArray p = paths(files);
			pb.declareTypes(new NSArray(new Object[] { NSPasteboard.FilenamesPboardType, NSPasteboard.StringPboardType }), null);
			pb.setPropertyListForType(p, NSPasteboard.FilenamesPboardType);
			pb.setStringForType((String)p.objectAtIndex(0), NSPasteboard.StringPboardType);
		}
		else if (general.stringForType(NSPasteboard.StringPboardType) == null)
		{
			say("refused: there is no text on the clipboard");
			return;
		}
		else
		{
			pb.declareTypes(new NSArray(NSPasteboard.StringPboardType), null);
			pb.setStringForType(general.stringForType(NSPasteboard.StringPboardType), NSPasteboard.StringPboardType);
		}
		Object error = tell(app.servicesProvider, (String)entry.objectForKey("NSMessage"), new Object[] { pb, entry.objectForKey("NSUserData") });
		NSArray returns = (NSArray)entry.objectForKey("NSReturnTypes");
		if (error != null) say("service error: " + error);
		else if (files.isEmpty() && returns != null && returns.containsObject(NSPasteboard.StringPboardType)
			&& pb.stringForType(NSPasteboard.StringPboardType) != null)
		{
			String s = pb.stringForType(NSPasteboard.StringPboardType);
			general.declareTypes(new NSArray(NSPasteboard.StringPboardType), null);
			general.setStringForType(s, NSPasteboard.StringPboardType);
		}
	}

	private static void clipboard(String rest)
	{
		String text = rest;
		if (rest.startsWith("<"))
		{
			try
			{
				text = new String(Files.readAllBytes(new File(rest.substring(1).trim()).toPath()), StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				say("refused: " + e);
				return;
			}
		}
		NSPasteboard pb = NSPasteboard.generalPasteboard();
		pb.declareTypes(new NSArray(NSPasteboard.StringPboardType), null);
		pb.setStringForType(text, NSPasteboard.StringPboardType);
	}

	private static void paste(String rest)
	{
		String text = NSPasteboard.generalPasteboard().stringForType(NSPasteboard.StringPboardType);
		if (text == null) say("the clipboard holds no text");
		else if (!rest.startsWith(">")) say(text);
		else
		{
			try
			{
				Files.write(new File(rest.substring(1).trim()).toPath(), text.getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e)
			{
				say("refused: " + e);
			}
		}
	}

	private static NSWindow findWindow(String name)
	{
		for (Iterator i = windows.iterator(); i.hasNext();)
		{
			NSWindow w = (NSWindow)i.next();
			if (w.visible && (name.equals(names.get(w)) || name.equals(w.title))) return w;
		}
		say("refused: no window " + name + " is on the screen");
		return null;
	}

	private static void showWindows(String name)
	{
		StringBuffer sb = new StringBuffer();
		if (name.length() > 0)
		{
			NSWindow w = findWindow(name);
			if (w != null) w.print(sb);
		}
		else
		{
			for (Iterator i = windows.iterator(); i.hasNext();)
			{
				NSWindow w = (NSWindow)i.next();
				if (w.visible) w.print(sb);
			}
		}
		show(sb.toString());
	}

	private static void closeWindow(String name)
	{
		NSWindow w = findWindow(name);
		if (w == null) return;
		if (!modals.isEmpty() && ((Modal)modals.getFirst()).window != w) say("refused: " + name + " is outside what is modal");
		else w.close();
	}
}
