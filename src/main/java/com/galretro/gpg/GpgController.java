/*
 * Application delegate and action target for a GPG front end. At launch it opens a log file, finds
 * the gpg executable and its settings folder (asking the user until both resolve), saves them in
 * user defaults and loads the keyrings. Requests come from opened files, the encrypt and decrypt
 * buttons, the Services menu and a context popup. Each request becomes an operation code plus a
 * source and destination IOSrc, with file outputs named by smartRename. startSession wraps these
 * in a SessionGlue and loads the Session nib with it as owner; applicationOpenFileSrc holds opened
 * files until the popup replies.
 */
package com.galretro.gpg;

import com.apple.cocoa.application.NSAlertPanel;
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSCell;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSGraphicsContext;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSNib;
import com.apple.cocoa.application.NSOpenPanel;
import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.application._NSObsoleteMenuItemProtocol;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.galretro.javaFixup.JavaFixup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class GpgController
{
	/**
	 * Operation codes are bit flags that are added or ORed together: ENCRYPT+SIGN is 20, and a
	 * conventional encrypt-and-sign becomes 20|2048 = 2068. DECRYPT is 0, meaning no flags, and
	 * covers both decrypting and verifying.
	 */
	static final int ENCRYPT = 4;
	static final int SIGN = 16;
	static final int CONVENTIONAL = 2048;
	static final int DECRYPT = 0;
	static final boolean LOG_TO_STDOUT = false;
	static final String SIG_SUFFIX = ".sig";
	static final String PGP_SUFFIX = ".pgp";
	static final String PROMPT_FOR_ENCODING_METHOD = "promptForEncoding";
	
	static final URL homePageURL, emailURL, versionURL;
	static
	{
		// A malformed constant URL is rethrown as a RuntimeException because a static initializer
		// cannot throw checked exceptions.
		try
		{
			homePageURL = new URL("http://www.maker.example/tools/");
			emailURL = new URL("mailto:support@maker.example");
			versionURL = new URL("http://www.maker.example/tools/version.txt");
		}
		catch (MalformedURLException e)
		{
			throw new RuntimeException("Error in initialisation: Bad URL");
		}
	}
	
	Gpg gpg;
	List sessions = new ArrayList();
	PrintStream log = System.out;
	IOSrc applicationOpenFileSrc;

	NSButton conventionalEncryptButton;
	NSButton useClipboard;
	NSButton useClipboardBig;
	NSMenu fileMenu;
	NSUserDefaults nsud;
	NSWindow mainW;
	NSWindow contextDummyW;
	NSView contextDummyView;
	NSView openDialogExtraPanel;
	NSNib sessionNib;
	
	/**
	 * Runs the real startup so that any failure shows an alert and then quits. A keyring failure
	 * gets its own title and asks for the log. Other exceptions are also printed to standard
	 * output, and to the log when that is a separate file.
	 */
	public void applicationWillFinishLaunching(NSNotification aNotification)
	{
		try
		{
			applicationWillFinishLaunching();
		}
		catch (Gpg.KeyInitialisationException e)
		{
			e.printStackTrace(log);
			String body = JavaFixup.format(NSBundle.localizedString("%@.\n\nYou should email support@maker.example including the log file at ~/Library/Logs/Gpg Tools.txt", "%@ is replaced by a Java error message"), new NSArray(e.toString()));
			NSAlertPanel.runAlert
			(
				NSBundle.localizedString("Gpg Tools could not read your keyring.", "Alert title"),
				body,
				NSBundle.localizedString("Quit", "Button"),
				null, null
			);
			NSApplication.sharedApplication().terminate(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (log != System.out)
			{
				e.printStackTrace(log);
			}
			String body = JavaFixup.format(NSBundle.localizedString("%@.\n\nMore information may be available in the log file:\n~/Library/Logs/Gpg Tools.txt", "%@ is replaced by a Java error message"), new NSArray(e.toString()));
			NSAlertPanel.runAlert
			(
				NSBundle.localizedString("An error occurred during initialization.", "Alert title"),
				body,
				NSBundle.localizedString("Quit", "Button"),
				null, null
			);
			NSApplication.sharedApplication().terminate(this);
		}
	}
	
	/**
	 * Order matters: the log must be open before Gpg is built with it, and gpg's path and home
	 * must both resolve before the version and key listings run. Exceptions propagate to the
	 * wrapper above.
	 */
	void applicationWillFinishLaunching()
	{
		String home = System.getProperty("user.home");
		File logs = new File(home + "/Library/Logs/");
		if (!logs.exists())
		{
			logs.mkdirs();
		}
		try
		{
			OutputStream out;
			// The log file is truncated on each launch, because append is false, and it
			// autoflushes, so each line reaches the file at once. LOG_TO_STDOUT keeps System.out
			// instead.
			if (!LOG_TO_STDOUT)
			{
				out = new FileOutputStream(logs.getAbsolutePath() + "/Gpg Tools log.txt", false);
				log = new PrintStream(out, true);
			}
		}
		catch (IOException e)
		{
			// If the file cannot be opened, log is still System.out, so this message goes there.
			logLine("An error occurred opening the log file: " + e);
		}
		NSDictionary info = NSBundle.mainBundle().infoDictionary();
		log.println(info.objectForKey("CFBundleName") + " " + info.objectForKey("CFBundleShortVersionString"));
		log.println("NOTE: Some errors are logged to the Console instead of this file." +
			" When trying to track a bug, open /Applications/Utilities/Console.app and check" +
			" for anything mentioning Gpg Tools (as well as checking this file).");
		nsud = NSUserDefaults.standardUserDefaults();
		gpg = new Gpg(log);
		String gpgPath;
		synchronized (nsud)
		{
			gpgPath = gpg.getGPG(nsud.stringForKey("gpgPath"));
		}
		// A null path keeps this loop going. runAlert returns 1 for the default Quit button, which
		// terminates the application. The alternate button opens a panel, and cancelling that
		// panel (a result other than 1) simply shows the alert again.
		while (gpgPath == null)
		{
			int res = NSAlertPanel.runAlert(
				NSBundle.localizedString("Cannot locate GPG.", "Alert title"),
				NSBundle.localizedString("Mac GPG does not appear to be installed. This is required for Gpg Tools to function. Version 1.0.6 or greater is needed, which may be downloaded from <http://macgpg.sourceforge.net/>.\n\nIf you have installed gpg in a non-standard place click 'Find GPG...' to locate it.", "Alert body, note the button title"),
				NSBundle.localizedString("Quit", "Button"),
				NSBundle.localizedString("Find GPG...", "Button"),
				null);
			if (res == 1)
			{
				NSApplication.sharedApplication().terminate(this);
			}
			else
			{
				NSOpenPanel panel = NSOpenPanel.openPanel();
				panel.setTitle(NSBundle.localizedString("Please locate the gpg executable", "open panel title"));
				int result = panel.runModalInDirectory("/", null, (NSArray)null);
				if (result == 1)
				{
					gpgPath = gpg.getGPG(panel.filename());
				}
			}
		}
		String gpgHome;
		synchronized (nsud)
		{
			// Defaults are written only when the resolved path differs from the stored one.
			if (!gpgPath.equals(nsud.stringForKey("gpgPath")))
			{
				nsud.setObjectForKey(gpgPath, "gpgPath");
			}
			gpgHome = gpg.getGPGHome(nsud.stringForKey("gpgHomePath"));
		}
		// Same prompt loop as for the executable, but the panel allows only folders to be chosen.
		while (gpgHome == null)
		{
			int res = NSAlertPanel.runAlert(
				NSBundle.localizedString("Cannot locate GPG's configuration settings.", "Alert title"),
				NSBundle.localizedString("Mac GPG may not have been set up for this user. See the Mac GPG documentation for information on how to do this.\n\nIf you have moved your settings from their default place in '~/.gnupg' click 'Find GPG settings...' to locate them.", "Alert body"),
				NSBundle.localizedString("Quit", "Button"),
				NSBundle.localizedString("Find GPG settings...", "Button"),
				null);
			if (res == 1)
			{
				NSApplication.sharedApplication().terminate(this);
			}
			else
			{
				NSOpenPanel panel = NSOpenPanel.openPanel();
				panel.setTitle(NSBundle.localizedString("Please locate the gpg settings folder.", "Title for open dialog"));

				panel.setCanChooseFiles(false);
				panel.setCanChooseDirectories(true);

				int result = panel.runModalInDirectory("/", null, (NSArray)null);
				if (result == 1)
				{
					gpgHome = gpg.getGPGHome(panel.filename());
				}
			}
		}
		synchronized (nsud)
		{
			if (!gpgHome.equals(nsud.stringForKey("gpgHomePath")))
			{
				nsud.setObjectForKey(gpgHome, "gpgHomePath");
			}
		}
		// A Gpg.KeyInitialisationException from reading the keys reaches the wrapper, which
		// reports a keyring error.
		gpg.version();
		log.println();
		gpg.getPublicKeys();
		gpg.getPrivateKeys();
		sessionNib = new NSNib("Session", null);
		if (sessionNib == null)
		{
			throw new RuntimeException("Couldn't initialise session.nib");
		}
	}
	
	public void applicationDidFinishLaunching(NSNotification aNotification)
	{
		// Registers this object so that the serviceX methods answer requests from the Services
		// menu.
		NSApplication.sharedApplication().setServicesProvider(this);
	}
	
	public boolean validateMenuItem(_NSObsoleteMenuItemProtocol menuItem)
	{
		// Every menu item validated through this object is enabled only while the main window is
		// key.
		return mainW.isKeyWindow();
	}

	public boolean applicationShouldTerminateAfterLastWindowClosed(NSApplication app)
	{
		return true;
	}
	
	public void applicationWillTerminate(NSNotification aNotification)
	{
		if (log != System.out)
		{
			log.close();
		}
	}
	
	public void applicationOpenFiles(NSApplication sender, NSArray filenames)
	{
		doOpenFiles(filenames);
		// Passing 0 reports success to the open request, whatever doOpenFiles did.
		sender.replyToOpenOrPrint(0);
	}

	public boolean applicationOpenFile(NSApplication theApplication, String filename)
	{
		doOpenFiles(new NSArray(filename));
		return true;
	}

	/**
	 * Plain files that all need encrypting go to the popup, because the kind of encryption is not
	 * known yet. Files that are all encrypted start a decrypt at once. Anything else gets the
	 * alert, including an empty list, for which filesValid returns -1.
	 */
	void doOpenFiles(NSArray files)
	{
		int what = filesValid(files);
		if (what == ENCRYPT)
		{
			applicationOpenFileSrc = MultiSrc.multiFileSrc(files);
			openContextPopup();
		}
		else if (what == DECRYPT)
		{
			IOSrc src = MultiSrc.multiFileSrc(files);
			startSession(what, src, destForFileSrc(src, what));
		}
		else
		{
			NSAlertPanel.runAlert(
				NSBundle.localizedString("Error processing files.", "Alert title"),
				NSBundle.localizedString("Gpg Tools cannot process a combination of encrypted and unencrypted files at the same time. Nor can it process directories or special files.", "Alert body"),
				null,
				null, null);
		}
	}
	
	// Returns ENCRYPT or DECRYPT if all files are valid for it, -1 if not
	public static int filesValid(NSArray files)
	{
		return doFilesValid(files, -1);
	}
	

	/**
	 * Any value other than DECRYPT counts as ENCRYPT, so SIGN or ENCRYPT+SIGN asks whether every
	 * file is unencrypted. An empty array passes for either.
	 */
	public static boolean filesValid(NSArray files, int what)
	{
		if (what != DECRYPT) what = ENCRYPT;
		int res = doFilesValid(files, what);
		return (res == what);
	}
	
	
	/**
	 * A what of -1 lets the first file decide. For example, with ["a.pgp", "b.txt"], a.pgp sets
	 * DECRYPT, then b.txt is unencrypted, which gives -1. Any file that is not a regular file also
	 * gives -1 at once.
	 */
	static int doFilesValid(NSArray files, int what)
	{
		boolean allValid = true;
		Enumeration enumerator = files.objectEnumerator();
		while (allValid && enumerator.hasMoreElements())
		{
			String file = (String)enumerator.nextElement();
			if (!(new File(file).isFile())) // weed out directories and special files
			{
				allValid = false;
				break;
			}
			boolean fileEncrypted = (file.endsWith(SIG_SUFFIX) || file.endsWith(PGP_SUFFIX));
			if (what == -1)
			{
				what = fileEncrypted ? DECRYPT : ENCRYPT;
			}
			// This is a mismatch: an encrypted file seen while encrypting, or a plain file seen
			// while decrypting.
			if (fileEncrypted == (what == ENCRYPT))
			{
				allValid = false;
			}
		}
		return allValid ? what : -1;
	}
	
	
	/**
	 * The sender's tag must be 4, 16 or 20, or an IllegalStateException is thrown.
	 */
	public void buttonEncrypt(Object sender)
	{
		int what;
		if (sender instanceof NSMenuItem)
		{
			what = ((NSMenuItem)sender).tag();
		}
		else
		{
			what = ((NSControl)sender).tag();
		}
		String s;
		switch (what)
		{
			case ENCRYPT: s = "encrypt"; break;
			case SIGN: s = "sign"; break;
			case ENCRYPT+SIGN: s = "encrypt and sign"; break;
			default: throw new IllegalStateException("The tags on " + sender + " are not set up right.");
		}
		NSOpenPanel op = NSOpenPanel.openPanel();
		// The checkbox is reset so that a choice made in an earlier panel does not carry over.
		conventionalEncryptButton.setState(NSCell.OffState);
		if (what == SIGN)
		{
			useClipboardBig.setEnabled(clipboardHasText(NSPasteboard.generalPasteboard()));
			op.setAccessoryView(useClipboardBig);
		}
		else
		{
			useClipboard.setEnabled(clipboardHasText(NSPasteboard.generalPasteboard()));
			op.setAccessoryView(openDialogExtraPanel);
		}
		op.setTitle("Choose a file to " + s);

		op.setTreatsFilePackagesAsDirectories(true);
		// The panel returns 1 for OK and 0 for Cancel. clipButton ends the panel through
		// stopModal, which gives a different nonzero code; that code selects the clipboard branch
		// below.
		int result = op.runModalInDirectory(null, null, (NSArray)null);
		if (result != 0)
		{
			if (conventionalEncryptButton.state() == NSCell.OnState)
			{
				what |= CONVENTIONAL;
			}
			IOSrc src, dest;
			if (result == 1)
			{
				// Only the first chosen file is used. The output goes beside it with .sig or .pgp
				// added, and is numbered if that name is taken.
				src = IOSrc.fileSource(new File((String)(op.filenames().objectAtIndex(0))));
				if (what == SIGN)
				{
					dest = IOSrc.fileDestination(new File(smartRename(src.getString() + SIG_SUFFIX)));
				}
				else
				{
					dest = IOSrc.fileDestination(smartRename(src.getString() + PGP_SUFFIX));
				}
			}
			else
			{
				src = PasteboardSrc.pasteboardSource(NSPasteboard.generalPasteboard());
				// The result replaces the contents of the general pasteboard that supplied the
				// input.
				dest = PasteboardSrc.pasteboardDestination(NSPasteboard.generalPasteboard());
			}
			startSession(what, src, dest);
		}
	}
	
	
	/**
	 * Uses the same panel and clipboard scheme as buttonEncrypt, but several files may be
	 * decrypted together through MultiSrc. Clipboard output is given EncodingHelper's prompt
	 * method.
	 */
	public void buttonDecrypt(Object sender)
	{
		NSOpenPanel op = NSOpenPanel.openPanel();
		op.setTitle(NSBundle.localizedString("Choose a file to decrypt and/or verify", "Title for open dialog"));

		op.setTreatsFilePackagesAsDirectories(true);
		useClipboardBig.setEnabled(clipboardHasText(NSPasteboard.generalPasteboard()));
		op.setAccessoryView(useClipboardBig);
		int res = op.runModalInDirectory(null, null, (NSArray)null);
		
		if (res == 1)
		{
			IOSrc src = MultiSrc.multiFileSrc(op.filenames());
			IOSrc dest = destForFileSrc(src, DECRYPT);
			startSession(DECRYPT, src, dest);
		}
		else if (res != 0)
		{
			IOSrc src = PasteboardSrc.pasteboardSource(NSPasteboard.generalPasteboard());
			IOSrc dest = PasteboardSrc.pasteboardDestination(NSPasteboard.generalPasteboard(), 
				EncodingHelper.sharedHelper(), PROMPT_FOR_ENCODING_METHOD);
			startSession(DECRYPT, src, dest);
		}
	}
	
	/**
	 * A MultiSrc is handled recursively and yields one destination per part. Sources that are not
	 * files yield null. Otherwise the suffix is removed for decrypting, or .sig or .pgp is added,
	 * and the name is passed through smartRename.
	 */
	public static IOSrc destForFileSrc(IOSrc src, int what)
	{
		if (src instanceof MultiSrc)
		{
			MultiSrc theSrc = (MultiSrc)src;
			IOSrc[] dest = new IOSrc[theSrc.count()];
			for (int i = 0; i < dest.length; i++)
			{
				dest[i] = destForFileSrc(theSrc.get(i), what);
			}
			return MultiSrc.multiFileDest(dest);
		}
		else if (!(src instanceof FileSrc))
		{
			return null;
		}
		else if (what == DECRYPT)
		{
			// A .sig file is only verified, so no output destination is made.
			if (src.getString().endsWith(SIG_SUFFIX))
			{
				return null;
			}
			else if (src.getString().endsWith(PGP_SUFFIX))
			{
				// For example, "/d/notes.txt.pgp" gives "/d/notes.txt", or "/d/notes 1.txt" if
				// that name already exists.
				return IOSrc.fileDestination(smartRename(src.getString().substring( 0, src.getString().length() - PGP_SUFFIX.length())));
			}
			else
			{
				// The source itself exists here, so smartRename always adds a number: "/d/msg.asc"
				// gives "/d/msg 1.asc" or higher.
				return IOSrc.fileDestination(smartRename(src.getString()));
			}
		}
		else if (what == SIGN)
		{
			return IOSrc.fileDestination(new File(smartRename(src.getString() + SIG_SUFFIX)));
		}
		else
		{
			return IOSrc.fileDestination(smartRename(src.getString() + PGP_SUFFIX));
		}
	}

	void logLine(String line)
	{
		log.println(line);		
	}


	/**
	 * The clipboard buttons in the panel accessories end the open panel's modal run.
	 */
	public void clipButton(Object sender)
	{
		NSApplication.sharedApplication().stopModal();
	}

	public void startSession(int what, IOSrc src, IOSrc dest)
	{
		startSession(new SessionGlue(what, src, dest));
	}
	
	/**
	 * construct must run first, so the SessionGlue has gpg and the log before the nib is loaded
	 * with it as owner.
	 */
	public void startSession(SessionGlue sg)
	{
		sg.construct(gpg, log);
		sessionNib.instantiateNibWithOwner(sg, null);
	}
	
	static String smartRename(String name)
	{
		/*
			If the filename already exists, add a space and the lowest free number
			before the extension (eg "toot" => "toot 1" => "toot 2" ...).
			Up to two extensions (eg ".tar.bz2") are kept at the end.
		 */
		
		// Strip file extension if there is one, and save for later; the dots are looked for after
		// the last '/' only, in the file's own name
		
		int slash = name.lastIndexOf("/");
		// The dots are searched for from the end. For example, in "/a/b.tar.gz", slash is 2, extn1
		// is 8 and extn is 4, so ex is ".tar.gz" and name is "/a/b". A dot only in a folder name,
		// as in "/x.y/file", is at or before the slash, so ex stays empty.
		int extn1 = name.lastIndexOf(".");
		int extn = name.lastIndexOf(".", extn1 - 1);
		if (extn <= slash) extn = extn1;
		String ex;
		if (extn <= slash)
		{
			ex = "";
		}
		else
		{
			ex = name.substring(extn);
			name = name.substring(0, extn);
		}

		// Is the filename already of the form "xxx N" with a single digit N?  If so strip the number
		int pos = name.lastIndexOf(" ");
		// For example, "toot 3" loses " 3", but "toot 12" is kept whole because only one digit
		// after the space is stripped.
		if (pos != -1 && pos < name.length() - 1)
		{
			char ch = name.charAt(pos + 1);
			if (name.length() - pos < 3 && ch >= '0' && ch <= '9')
			{
				name = name.substring(0, pos);
			}
		}
		// The count goes up from 1 to the first free name. A stripped name that is free is
		// returned unnumbered, so "toot 3" becomes "toot" if no "toot" exists.
		int i = 1;
		if ((new File(name + ex)).exists())
		{
			for (; (new File(name + " " + i + ex)).exists(); i++);
			return name + " " + i + ex;
		}
		else
		{
			return name + ex;
		}
	}
	
	
	static boolean clipboardHasText(NSPasteboard pasteboard)
	{
		NSArray types = pasteboard.types();
		// Integer.MAX_VALUE is treated as the not-found index returned by indexOfObject.
		return (types.indexOfObject("NSStringPboardType") != Integer.MAX_VALUE);
	}

	
	/**
	 * Each service entry passes its own fixed code to service and ignores the userData sent with
	 * the request.
	 */
	public String serviceE(NSPasteboard pasteboard, String userData)
	{
		return service(pasteboard, "E");
	}

	public String serviceES(NSPasteboard pasteboard, String userData)
	{
		return service(pasteboard, "ES");
	}

	public String serviceS(NSPasteboard pasteboard, String userData)
	{
		return service(pasteboard, "S");
	}

	public String serviceD(NSPasteboard pasteboard, String userData)
	{
		return service(pasteboard, "D");
	}

	public String serviceDDD(NSPasteboard pasteboard, String userData)
	{
		return service(pasteboard, "D...");
	}

	/**
	 * Codes map as follows: "E" is ENCRYPT, "ES" is ENCRYPT+SIGN, "S" is SIGN, and anything else,
	 * including "D" and "D...", is DECRYPT. The method is synchronized, so one request is set up
	 * at a time. It returns null on success or an error string for the Services caller.
	 */
	synchronized public String service(NSPasteboard pasteboard, String userData)
	{
		int what = DECRYPT;
		if (userData.equals("E"))
		{
			what = ENCRYPT;
		}
		else if (userData.equals("ES"))
		{
			what = ENCRYPT+SIGN;
		}
		if (userData.equals("S"))
		{
			what = SIGN;
		}
		
		boolean isFileOnClip = pasteboard.types().containsObject("NSFilenamesPboardType");
		IOSrc src, dest;
		if (isFileOnClip)
		{
			// A sender may give the file names alone, with no string; the first name is used then.
			String path = stringForPB(pasteboard);
			if (path == null) path = (String)((NSArray)pasteboard.propertyListForType("NSFilenamesPboardType")).objectAtIndex(0);
			src = IOSrc.fileSource(new File(path));
			// Folders are refused: an alert is shown, the application is hidden again, and an
			// error string is returned.
			if (new File(src.getString()).isDirectory())
			{
				NSApplication.sharedApplication().activateIgnoringOtherApps(true);
				NSAlertPanel.runAlert(
						NSBundle.localizedString("Cannot encrypt/decrypt folders.", "Alert title"),
						NSBundle.localizedString("You have tried to encrypt or decrypt a folder, which is not possible. Use a utility such as tar or DropStuff to convert the folder to a single file first, then encrypt it.\n\nNote this error may also have occurred if you tried to use Services on a file on the Desktop. Close all open windows and try again, or see the known bugs section in the readme.", "Alert body"),
						null, null, null);
				NSApplication.sharedApplication().hide(this);
				return "User tried to select a folder";
			}
			// The "D..." code is a verify that is allowed only on text, so files are refused in
			// the same way as folders.
			if (userData.equals("D..."))
			{
				NSApplication.sharedApplication().activateIgnoringOtherApps(true);
				NSAlertPanel.runAlert(
						NSBundle.localizedString("Cannot Verify files.", "Alert title"),
						NSBundle.localizedString("You cannot use the Verify Service on files. Please use the Decrypt Service instead.", "Alert body"),
						null, null, null);
				NSApplication.sharedApplication().hide(this);
				return "You cannot use the Verify Service on files. Please use the Decrypt Service instead.";
			}
			dest = destForFileSrc(src, what);
		}
		else
		{
			src = PasteboardSrc.pasteboardSource(pasteboard);
			// Verifying sends its result to a string destination rather than back to the
			// pasteboard.
			if (userData.equals("D..."))
			{
				dest = PasteboardSrc.stringDestination(EncodingHelper.sharedHelper(),
						PROMPT_FOR_ENCODING_METHOD);
			}
			else
			{
				dest = PasteboardSrc.pasteboardDestination(pasteboard,
						EncodingHelper.sharedHelper(), PROMPT_FOR_ENCODING_METHOD);
			}
		}
		// The application is brought to the front so that the session it starts is visible.
		NSApplication.sharedApplication().activateIgnoringOtherApps(true);
		startSession(what, src, dest);
		return null;

	}
	
	// Returns the pasteboard's string contents, or null if it has none
	private String stringForPB(NSPasteboard pasteboard)
	{
		if (!clipboardHasText(pasteboard))
		{
			return null;
		}
		else
		{
			return pasteboard.stringForType("NSStringPboardType");
		}
	}
	
	
	/**
	 * Shows the popup by posting a synthetic right mouse-down to an invisible helper window, so
	 * that its context menu appears at the cursor. The chosen item then calls replyToContextMenu.
	 */
	public void openContextPopup()
	{
		NSEvent current = NSApplication.sharedApplication().currentEvent();
		contextDummyW.setAlphaValue(0);
		NSPoint p = NSEvent.mouseLocation();
		// Moving the window one point left and down puts window point (1,1), where the event is
		// aimed, under the cursor.
		p = new NSPoint(p.x() - 1, p.y() - 1);
		contextDummyW.setFrameOrigin(p);
		contextDummyW.makeKeyAndOrderFront(this);
		// Post a right mouse down event to the invisible window to bring up its context menu
		NSEvent e = NSEvent.mouseEvent
				(
					NSEvent.RightMouseDown,
					new NSPoint(1,1),
					0,
					current.timestamp(),
					contextDummyW.windowNumber(),
					NSGraphicsContext.graphicsContextWithWindow(contextDummyW),
					999999,
					1,
					1
				);
		// false queues the event behind any pending ones, so it is handled after the current event
		// finishes.
		NSApplication.sharedApplication().postEvent(e, false);
	}
	
	/**
	 * The stored source is taken and cleared, so a later popup cannot reuse it. The item's tag
	 * supplies the operation code.
	 */
	public void replyToContextMenu(NSMenuItem item)
	{
		int what = item.tag();
		IOSrc src = applicationOpenFileSrc;
		applicationOpenFileSrc = null;
		IOSrc dest = destForFileSrc(src, what);
		startSession(what, src, dest);
	}
	
	/**
	 * Tags 0 to 2 are handled; any other tag does nothing.
	 */
	public void helpMenuItem(NSMenuItem item)
	{
		int tag = item.tag();
		switch (tag)
		{
			case 0: // Gpg Tools home page
			{
				NSWorkspace.sharedWorkspace().openURL(homePageURL);
				break;
			}
			case 1: // email
			{
				NSWorkspace.sharedWorkspace().openURL(emailURL);
				break;
			}
			case 2: // version check
			{
				versionCheck();
				break;
			}
		}
	}
	
	/**
	 * Asks before going online; any result other than 1, the default Check button, cancels.
	 */
	void versionCheck()
	{
		int res = NSAlertPanel.runAlert(
			NSBundle.localizedString("Check the Gpg Tools website for a newer version?", "Alert title"),
			NSBundle.localizedString("This requires an active internet connection.", "Alert body"),
			NSBundle.localizedString("Check", "Button indicating we should check the Gpg Tools website for a newer version"),
			NSBundle.localizedString("Cancel", "Button"),
			null);
		if (res != 1)
		{
			return;
		}
		try
		{
			// Expects two lines: an integer build number, compared with CFBundleVersion, and then
			// the version text shown in the alert. A network failure, a parse failure or a missing
			// line lands in the catch block.
			InputStream stream = (InputStream)versionURL.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			Integer latestVersionNo = Integer.valueOf(reader.readLine());
			String latestVersion = reader.readLine();
			Integer myVersionNo = Integer.valueOf(
				(String)NSBundle.mainBundle().infoDictionary().objectForKey("CFBundleVersion"));
			if (latestVersionNo.compareTo(myVersionNo) > 0)
			{
				String newVersion = NSBundle.localizedString("Do you want to visit the Gpg Tools home page for version %@?",
					"%@ is replaced by the latest Gpg Tools version, eg 1.1.7");
				int get = NSAlertPanel.runAlert(
					NSBundle.localizedString("A newer version is available.", "Alert title"),
					JavaFixup.format(newVersion, new NSArray(latestVersion)),
					NSBundle.localizedString("Go", "Button indicating that we should visit the Gpg Tools homepage"),
					NSBundle.localizedString("Cancel", "Button"),
					null);
				if (get == 1)
				{
					NSWorkspace.sharedWorkspace().openURL(homePageURL);
				}
			}
			else
			{
				NSAlertPanel.runAlert(
					NSBundle.localizedString("No new version is available.", "Alert title"),
					NSBundle.localizedString("This version is up to date.", "Alert body"),
					null,
					null, null);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(log);
			NSAlertPanel.runAlert
			(
				NSBundle.localizedString("An error occurred while retrieving version information.", "Alert title"),
				NSBundle.localizedString("Try again later or visit <http://www.maker.example/tools/> manually.", "Alert body"),
				NSBundle.localizedString("Cancel", "Button"),
				null, null
			);
		}
	}
}
