/*
 * Checks how decrypted clipboard text that is not UTF-8 is shown and kept. Full runs through Desk
 * drive the encoding window and its Customize Encodings List sheet. In-process checks call
 * EncodingHelper's popup setup and PasteboardSrc's output handling directly. Those checks share
 * the Encodings default and the cached EncodingHelper.enabledEncodings, so each one resets both
 * before it builds a popup.
 */
package com.galretro.gpg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSUserDefaults;

/** Decrypted clipboard text that is not UTF-8 is shown in the encoding the user picks. */
class EncodingTest
{
	/**
	 * The popup's items as printed up to UTF-8; the tests append the selected item in brackets and
	 * the rest of the list.
	 */
	static final String POPUP = "    popup encodingPopUpButton: Central European (ISO Latin 2) | Japanese (EUC) | Japanese (Shift JIS) | Unicode (UTF-16) | ";
	static final String CAFE = "text theString \"caf\u00e9 au lait\n\"";

	@BeforeAll
	static void home() throws Exception
	{
		// Gives the in-process tests a fresh temporary user.home for the whole class.
		System.setProperty("user.home", Files.createTempDirectory("encodings").toString());
	}

	/** Lines that decrypt Latin-1 text, encrypted to Alice, from the clipboard; then these. */
	static String[] decrypt(Desk d, String... then) throws Exception
	{
		File plain = d.file("latin.txt");
		// The text is written as ISO Latin 1 bytes. Its é byte followed by a blank is not valid
		// UTF-8, so the decrypted bytes cannot be shown as UTF-8.
		Files.write(plain.toPath(), "caf\u00e9 au lait\n".getBytes("ISO-8859-1"));
		// With --armor and no -o, gpg writes latin.txt.asc beside the plain file, and the first
		// typed line loads that file onto the clipboard.
		d.gpg(null, "--always-trust", "--armor", "-r", "a@example.org", "--encrypt", plain.getPath());
		List<String> l = new ArrayList<>(List.of("clipboard < " + plain + ".asc", "click Decrypt/Verify", "click Use Clipboard",
			"type decryptPassPhrase alice pass", "click Decrypt"));
		l.addAll(List.of(then));
		return l.toArray(new String[0]);
	}

	@Test
	void chosenEncodingShowsTheTextPutsItOnTheClipboardAndIsKept() throws Exception
	{
		Desk d = new Desk();
		// The window first opens on UTF-8 with the could-not-convert text. Choosing Latin 1 shows
		// the text, OK puts it on the clipboard, and the choice is stored under currentEncoding.
		String out = d.run(decrypt(d, "click Western (ISO Latin 1)", "show encodingWindow", "click OK", "paste > " + d.file("out.txt"), "quit"));
		assertTrue(out.contains("window encodingWindow: Choose an Encoding (key)\n  view -\n" + POPUP + "[Unicode (UTF-8)] | Western (ISO Latin 1) | "
			+ "Western (Mac OS Roman) | Western (NextStep) | Western (Windows Latin 1) | - | Customize Encodings List...\n"
			+ "    text theString \"-- Couldn't convert to Unicode (UTF-8) --\"\n"), out);
		assertTrue(out.contains("Unicode (UTF-8) | [Western (ISO Latin 1)] | Western (Mac OS Roman)"), out);
		assertTrue(out.contains(CAFE), out);
		assertEquals("caf\u00e9 au lait\n", Desk.read(d.file("out.txt")));
		assertTrue(d.defaults().contains("<key>currentEncoding</key>\n\t<integer>5</integer>"), d.defaults());

		// A second run starts with Latin 1 already chosen, and Cancel leaves the armored text on
		// the clipboard.
		out = d.run(decrypt(d, "click Cancel", "paste > " + d.file("out.txt"), "quit"));
		assertTrue(out.contains("[Western (ISO Latin 1)]"), "the choice is read back at launch: " + out);
		assertTrue(out.contains(CAFE), out);
		assertEquals(Desk.read(d.file("latin.txt.asc")), Desk.read(d.file("out.txt")), "Cancel leaves the clipboard as it was");
	}

	@Test
	void customizeEncodingsListEditsAndKeepsThePopupsList() throws Exception
	{
		Desk d = new Desk();
		// Clicking an encoding's name toggles its switch in the sheet: ASCII is turned on and
		// Japanese (EUC) off. Cancel on the window behind the sheet is refused while the sheet is
		// up.
		String out = d.run(decrypt(d, "click Customize Encodings List...", "click Cancel", "click Western (ASCII)", "click Japanese (EUC)",
			"show encodingWindow", "click Select All", "show encodingWindow", "click Clear All", "show encodingWindow",
			"click Revert to Default", "click Western (ASCII)", "click OK", "show", "quit"));
		assertTrue(out.contains("window encodingsPanel: Customize Encodings List (key)\n  view -\n    matrix encodingMatrix\n"
			+ "      [x] Central European (ISO Latin 2)\n      [ ] Central European (Windows Latin 2)\n"), out);
		// Each switch row starts with [x] or [ ], so counting those markers counts the encodings
		// the sheet offers.
		assertEquals(17, out.split("\n      \\[[x ]\\] ").length - 1, "one switch per encoding");
		assertTrue(out.contains("refused: Cancel is outside what is modal"), "a sheet on the encoding window");
		assertTrue(out.contains(POPUP.replace("Japanese (EUC) | ", "") + "[Unicode (UTF-8)] | Western (ASCII) | Western (ISO Latin 1)"), out);
		assertTrue(out.contains("Cyrillic (Windows) | Greek (Windows) | Japanese (EUC) | Japanese (ISO 2022-JP) |"), "Select All: " + out);
		// With every encoding cleared, the popup holds only the Customize item.
		assertTrue(out.contains("popup encodingPopUpButton: [Customize Encodings List...]\n"), "Clear All: " + out);
		String shown = out.substring(out.lastIndexOf("> show\n"));
		assertFalse(shown.contains("encodingsPanel"), "OK closes the sheet");
		String list = POPUP + "[Unicode (UTF-8)] | Western (ASCII) | Western (ISO Latin 1) | Western (Mac OS Roman) | Western (NextStep) | ";
		assertTrue(shown.contains(list), "Revert to Default, then ASCII: " + shown);

		// The edited list is stored, so a new run shows it again and the sheet has ASCII switched
		// on.
		out = d.run(decrypt(d, "click Customize Encodings List...", "quit"));
		assertTrue(out.contains(list), "the list is kept: " + out);
		assertTrue(out.contains("[x] Western (ASCII)\n"), out);
	}

	@Test
	void bundledEncodingsListServesWithoutTheDefault() throws Exception
	{
		Desk d = new Desk();
		File bundle = d.file("bundle");
		bundle.mkdir();
		// Only plain files from target/classes are copied, and the bundle folder is put first on
		// the class path so that its Encodings.txt is the one read. With no Encodings default, the
		// popup shows just those two codes, sorted by name rather than in file order.
		for (File f : new File("target/classes").listFiles(File::isFile)) Files.copy(f.toPath(), new File(bundle, f.getName()).toPath());
		Desk.write(new File(bundle, "Encodings.txt"), "5,4\n");
		String out = d.runWith(new String[] { "-cp", bundle + ":target/classes" }, new String[0], decrypt(d, "quit"));
		assertTrue(out.contains("popup encodingPopUpButton: [Unicode (UTF-8)] | Western (ISO Latin 1) | - | Customize Encodings List...\n"), out);
	}

	static String tags(NSPopUpButton p)
	{
		String s = "";
		// Each item's tag in order, with * after the selected one; the separator and the Customize
		// item both print as -1.
		for (int i = 0; i < p.numberOfItems(); i++) s += " " + p.itemAtIndex(i).tag() + (i == p.indexOfSelectedItem() ? "*" : "");
		return s.trim();
	}

	static String setup(NSPopUpButton p, int selected, boolean automatic)
	{
		EncodingHelper.setupEncodingPopUpButton(p, selected, automatic);
		return tags(p);
	}

	@Test
	void enabledEncodingsComeFromTheDefaultElseTheBuiltInCodesSortedByName()
	{
		// The default holds the codes as Long values. Clearing enabledEncodings makes setup read
		// the default again instead of a cached list.
		NSUserDefaults.standardUserDefaults().setObjectForKey(new NSArray(new Object[] { 30L, 1L, 11L }), "Encodings");
		EncodingHelper.enabledEncodings = null;
		assertEquals("11 1 30* -1 -1", setup(new NSPopUpButton(), 30, false), "Cyrillic, ASCII, Mac OS Roman; separator, Customize");
		NSUserDefaults.standardUserDefaults().removeObjectForKey("Encodings");
		EncodingHelper.enabledEncodings = null;
		// With no default, the built-in codes are used, again sorted by name and not by code.
		assertEquals("9 3 8 10 4 5* 30 2 12 -1 -1", setup(new NSPopUpButton(), 5, false));
	}

	@Test
	void setupEncodingPopUpButtonLeavesAFilledPopupAloneButForAutomatic()
	{
		NSUserDefaults.standardUserDefaults().removeObjectForKey("Encodings");
		EncodingHelper.enabledEncodings = null;
		NSPopUpButton p = new NSPopUpButton();
		// On the same popup, a second setup keeps the items and changes only the selection. With
		// automatic true, an Automatic item tagged -1000 is put first and is selected for
		// UnknownStringEncoding. Setup without automatic removes it, and the unknown tag 99
		// selects the first item.
		assertEquals("9 3 8 10 4* 5 30 2 12 -1 -1", setup(p, 4, false));
		assertEquals("-1000 9 3 8 10 4 5* 30 2 12 -1 -1", setup(p, 5, true), "Automatic added first");
		assertEquals("-1000* 9 3 8 10 4 5 30 2 12 -1 -1", setup(p, EncodingHelper.UnknownStringEncoding, true));
		assertEquals("9* 3 8 10 4 5 30 2 12 -1 -1", setup(p, 99, false), "Automatic removed; an unknown tag selects the first");
	}

	/**
	 * Named by method to pasteboardDestination; it receives the bytes that are not UTF-8, together
	 * with the destination.
	 */
	public static class Callback
	{
		byte[] got;

		public void undecodable(byte[] data, PasteboardSrc src)
		{
			got = data;
		}
	}

	@Test
	void handleOutputPutsUtf8OnThePasteboardAndGivesOtherBytesToTheCallback() throws Exception
	{
		NSPasteboard pb = NSPasteboard.pasteboardWithUniqueName();
		Callback c = new Callback();
		PasteboardSrc dest = PasteboardSrc.pasteboardDestination(pb, c, "undecodable");
		// Valid UTF-8 goes to the pasteboard with CRLF turned into LF and a final newline added,
		// and the callback is not called.
		dest.handleOutput("caf\u00e9 \ufffd\r\nau lait".getBytes("UTF-8"));
		assertNull(c.got);
		String text = "caf\u00e9 \ufffd\nau lait\n";
		assertEquals(text, pb.stringForType(NSPasteboard.StringPboardType), "line endings made Unix ones");
		byte[] latin1 = "caf\u00e9".getBytes("ISO-8859-1");
		// Latin 1 bytes go to the callback unchanged, and the pasteboard keeps the earlier text.
		dest.handleOutput(latin1);
		assertArrayEquals(latin1, c.got);
		assertEquals(text, pb.stringForType(NSPasteboard.StringPboardType));
	}
}
