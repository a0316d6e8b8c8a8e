/*
 * Stand-in for Cocoa-Java's NSApplication. main does what NSApplicationMain does: reads
 * Info.plist, loads the main nib with the application as its owner, tells the delegate that
 * launching will finish, hands it the files given as arguments, tells it that launching did
 * finish, and runs the event loop of typed commands.
 */
package com.apple.cocoa.application;

import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSSelector;

public class NSApplication extends NSResponder
{
	private static NSApplication shared;

	Object delegate;
	NSMenu mainMenu;
	Object servicesProvider;
	NSEvent currentEvent = new NSEvent(NSEvent.KeyDown, null, 0, 0, "");

	public static NSApplication sharedApplication()
	{
		if (shared == null) shared = new NSApplication();
		return shared;
	}

	public static void main(String[] args)
	{
		NSApplication app = sharedApplication();
		if (!loadNibNamed((String)NSBundle.mainBundle().infoDictionary().objectForKey("NSMainNibFile"), app))
		{
			throw new IllegalStateException("The main nib could not be loaded");
		}
		Host.tell(app.delegate, "applicationWillFinishLaunching", new Object[] { new NSNotification("NSApplicationWillFinishLaunchingNotification", app, null) });
		if (args.length > 0) Host.tell(app.delegate, "applicationOpenFiles", new Object[] { app, Host.paths(java.util.Arrays.asList(args)) });
		Host.tell(app.delegate, "applicationDidFinishLaunching", new Object[] { new NSNotification("NSApplicationDidFinishLaunchingNotification", app, null) });
		Host.run();
	}

	public static boolean loadNibNamed(String name, Object owner)
	{
		if (NSBundle.mainBundle().pathForResource(name, "nib") == null) return false;
		return new NSNib(name, null).instantiateNibWithOwner(owner, null);
	}

	public void terminate(Object sender)
	{
		// Cocoa first asks the delegate through applicationShouldTerminate and may cancel; this
		// stub never asks and always exits with status 0.
		Host.tell(delegate, "applicationWillTerminate", new Object[] { new NSNotification("NSApplicationWillTerminateNotification", this, null) });
		System.out.flush();
		System.exit(0);
	}

	public int runModalForWindow(NSWindow w)
	{
		w.makeKeyAndOrderFront(this);
		return Host.runModal(new Host.Modal(w));
	}

	/** Ends the innermost modal session with NSRunStoppedResponse. */
	public void stopModal()
	{
		Host.stopModal(-1000);
	}

	public void stopModalWithCode(int code)
	{
		Host.stopModal(code);
	}

	public void beginSheet(NSWindow sheet, NSWindow docWindow, Object modalDelegate, NSSelector didEndSelector, Object contextInfo)
	{
		docWindow.attachedSheet = sheet;
		sheet.makeKeyAndOrderFront(this);
	}

	/**
	 * Clears the attachment only; the didEndSelector given to beginSheet is never sent, unlike
	 * Cocoa, which sends it to the modal delegate.
	 */
	public void endSheet(NSWindow sheet)
	{
		for (int i = 0; i < Host.windows.size(); i++)
		{
			NSWindow w = (NSWindow)Host.windows.get(i);
			if (w.attachedSheet == sheet) w.attachedSheet = null;
		}
	}

	public void setServicesProvider(Object provider) { servicesProvider = provider; }
	public void replyToOpenOrPrint(int reply) { }
	public NSEvent currentEvent() { return currentEvent; }

	public void postEvent(NSEvent e, boolean atStart)
	{
		Host.events.add(atStart ? 0 : Host.events.size(), e);
	}

	public void activateIgnoringOtherApps(boolean flag)
	{
	}

	public void hide(Object sender)
	{
		Host.say("application hidden");
	}
}
