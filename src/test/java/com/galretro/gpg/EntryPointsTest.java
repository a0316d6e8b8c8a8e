/*
 * Drives the program through scripted sessions and checks both the returned transcript and the
 * files that gpg itself can decrypt or verify. Files can arrive by dropping on the buttons, by
 * being opened at or after launch, through Services, or through the File menu. plain, encrypted
 * and verifies build inputs and check results by calling gpg directly, so each outcome is
 * confirmed outside the program. Each test starts a fresh Desk, gives run or runWith a list of
 * commands, and asserts on the output.
 */
package com.galretro.gpg;

import static org.junit.jupiter.api.Assertions.*;

import com.apple.cocoa.foundation.NSArray;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Drag and drop, opened files, the context menu, Services and the File menu. */
class EntryPointsTest
{
	static File plain(Desk d, String name, String text) throws Exception
	{
		// The file is created under the Desk, so each test gets its own scratch copy.
		File f = d.file(name);
		Desk.write(f, text);
		return f;
	}

	static File encrypted(Desk d, String name, String text) throws Exception
	{
		File f = plain(d, name, text);
		d.gpg(null, "-r", "a@example.org", "-o", f + ".pgp", "-e", f.getPath());
		// The plaintext is removed, so a later check that the original name exists again shows the
		// program's decryption wrote it.
		f.delete();
		return new File(f + ".pgp");
	}

	static boolean verifies(Desk d, File sig, File data) throws Exception
	{
		// A non-null result from d.gpg is taken as a good signature over the data file.
		return d.gpg(null, "--verify", sig.getPath(), data.getPath()) != null;
	}

	@Test
	void filesDroppedOnTheButtons() throws Exception
	{
		Desk d = new Desk();
		File a = plain(d, "a.txt", "one\n"), b = plain(d, "b.txt", "two\n"), p = encrypted(d, "c.txt", "three\n");
		// a and b are encrypted together to row 1 of usersT and signed together. Then p is
		// decrypted. The last three drops should each be refused: a folder for encrypt, an
		// encrypted file for encrypt, and an encrypted file mixed with a plain one for decrypt.
		String out = d.run("drop encrypt " + a + " " + b, "doubleclick usersT 1", "click OK",
			"drop sign " + a + " " + b, "type signingPassPhrase alice pass", "click Sign",
			"drop decrypt " + p, "type decryptPassPhrase alice pass", "click Decrypt",
			"drop encrypt " + d.file(".gnupg"), "drop encrypt " + p, "drop decrypt " + p + " " + a, "quit");
		assertTrue(out.contains("drop accepted\nwindow recipientsW"), "the session starts once the drop has returned");
		// Bob's passphrase opens the output, so row 1 of usersT holds Bob's key, and each output
		// is the input name with ".pgp" added.
		assertEquals("one\n", d.gpg("bob pass\n", "--passphrase-fd", "0", "-d", a + ".pgp"));
		assertEquals("two\n", d.gpg("bob pass\n", "--passphrase-fd", "0", "-d", b + ".pgp"));
		// Each signed file gets a detached ".sig" next to it, checked by gpg on its own.
		assertTrue(verifies(d, new File(a + ".sig"), a) && verifies(d, new File(b + ".sig"), b));
		assertEquals("three\n", Desk.read(d.file("c.txt")));
		// Checking the end of the transcript shows that all three drops were refused, in order,
		// with nothing in between.
		assertTrue(out.endsWith("drop refused\n> drop encrypt " + p + "\ndrop refused\n> drop decrypt " + p + " " + a + "\ndrop refused\n> quit\n"), out);
	}

	@Test
	void filesOpenedAtLaunchAndWhileRunning() throws Exception
	{
		Desk d = new Desk();
		File a = plain(d, "a.txt", "one\n"), p = encrypted(d, "c.txt", "three\n");
		// The second array hands a.txt to the program as a file opened at launch. A plain file
		// shows the Encrypt/Sign menu, while an encrypted one goes straight to decryption. The
		// final open mixes both kinds.
		String out = d.runWith(new String[0], new String[] { a.getPath() }, "click Sign", "type signingPassPhrase alice pass", "click Sign",
			"open " + p, "type decryptPassPhrase alice pass", "click Decrypt",
			"open " + a, "show", "open " + a + " " + p, "click OK", "quit");
		// A file opened at launch brings up the transparent context window as key before any menu
		// appears.
		assertTrue(out.contains("window contextDummyW: Context (transparent) (key)\n"));
		assertTrue(out.contains("menu: Encrypt | Sign | Encrypt & Sign\n> click Sign\nwindow signingW"), out);
		assertTrue(verifies(d, new File(a + ".sig"), a));
		assertEquals("three\n", Desk.read(d.file("c.txt")));
		assertTrue(out.contains("menu: Encrypt | Sign | Encrypt & Sign\n> show\nmenu dismissed\nwindow contextDummyW"), "any other line dismisses the menu");
		// The mixed open of a plain and an encrypted file ends in this alert, which "click OK"
		// then closes.
		assertTrue(out.contains("alert: Error processing files."));
	}

	@Test
	void servicesOnTheClipboardsText() throws Exception
	{
		Desk d = new Desk();
		File enc = d.file("enc.asc"), signed = d.file("signed.asc"), both = d.file("both.asc");
		String out = d.run("clipboard Hello", "service Security/Encrypt", "doubleclick usersT 0", "click OK", "paste > " + enc,
			"service Security/Decrypt", "type decryptPassPhrase alice pass", "click Decrypt", "paste",
			"service Security/Sign", "type signingPassPhrase alice pass", "click Sign", "paste > " + signed,
			"service Security/Verify...", "click OK", "close serviceW",
			"clipboard Both", "service Security/Encrypt & Sign", "doubleclick usersT 0", "click OK",
			"type signingPassPhrase alice pass", "click Sign", "paste > " + both,
			"service Security/Verify...", "type decryptPassPhrase alice pass", "click Decrypt", "click OK", "paste > " + d.file("after.asc"),
			"clipboard x", "click Copy", "paste", "close serviceW", "show", "quit");
		assertEquals("Hello", d.gpg("alice pass\n", "--passphrase-fd", "0", "-d", enc.getPath()));
		assertTrue(out.contains("> paste\nHello\n"), out);
		assertTrue(Desk.read(signed).startsWith("-----BEGIN PGP SIGNED MESSAGE-----"));
		assertNotNull(d.gpg(null, "--verify", signed.getPath()));
		// Verify... on clear-signed text shows its body in serviceW, with a trailing newline that
		// the clipboard text did not have.
		assertTrue(out.contains("window serviceW: Decrypted Text (key)\n  view -\n    text serviceResult \"Hello\n\""), "the signed text: " + out);
		// Comparing the file pasted before Verify... with the one pasted after shows the clipboard
		// was not replaced by the decrypted text.
		assertEquals(Desk.read(both), Desk.read(d.file("after.asc")), "Verify... leaves the text as it was");
		assertTrue(out.contains("window serviceW: Decrypted Text (key)\n  view -\n    text serviceResult \"Both\n\""), out);
		assertTrue(out.contains("> click Copy\n> paste\nBoth\n"), out);
		// Only the output after the last "> show" is searched, so earlier mentions of serviceW do
		// not count.
		assertFalse(out.substring(out.lastIndexOf("> show")).contains("serviceW"), "closed");
	}

	@Test
	void servicesOnFiles() throws Exception
	{
		Desk d = new Desk();
		File a = plain(d, "a.txt", "one\n");
		// The clipboard is set to "keep" first, so the final paste shows whether any service on
		// files changed it.
		String out = d.run("clipboard keep", "service Security/Sign " + a, "type signingPassPhrase alice pass", "click Sign",
			"service Security/Encrypt " + d.file(".gnupg"), "click OK", "service Security/Verify... " + a, "click OK", "paste", "quit");
		assertTrue(verifies(d, new File(a + ".sig"), a));
		assertTrue(out.contains("alert: Cannot encrypt/decrypt folders."));
		// Besides the alert, the Encrypt service on a folder returns this error to its caller.
		assertTrue(out.contains("service error: User tried to select a folder\n"));
		assertTrue(out.contains("alert: Cannot Verify files."));
		assertTrue(out.contains("> paste\nkeep\n"), "a service on files leaves the clipboard alone");
	}

	@Test
	void fileMenuWorksWhileTheMainWindowIsKey() throws Exception
	{
		Desk d = new Desk();
		File a = plain(d, "a.txt", "one\n");
		// Each File menu item is opened and cancelled in turn. After a plain file is opened and
		// its menu dismissed, menuSign is tried before and after the main window's Sign button.
		String out = d.run("click menuEncrypt", "cancel", "click menuDecrypt", "cancel", "click menuEncryptSign", "cancel",
			"open " + a, "show", "click menuSign", "click Sign", "cancel", "click menuSign", "cancel", "quit");
		assertTrue(out.contains("open panel: Choose a file to encrypt\n"));
		assertTrue(out.contains("open panel: Choose a file to decrypt and/or verify\n"));
		assertTrue(out.contains("open panel: Choose a file to encrypt and sign\n"));
		// While the context window from the open is key, menuSign is refused.
		assertTrue(out.contains("> click menuSign\nrefused: Sign is disabled\n"), out);
		// Once Sign has been clicked and its panel cancelled, the same menu item opens the sign
		// panel.
		assertTrue(out.contains("> cancel\n> click menuSign\nopen panel: Choose a file to sign\n"), out);
	}

	@Test
	void multiFileSrcIsOneFileOrSeveral() throws Exception
	{
		Desk d = new Desk();
		File a = plain(d, "a.txt", "1"), b = plain(d, "b.txt", "2");
		// A single path gives a plain FileSrc rather than a MultiSrc.
		assertTrue(MultiSrc.multiFileSrc(new NSArray(a.getPath())) instanceof FileSrc);
		MultiSrc m = (MultiSrc)MultiSrc.multiFileSrc(new NSArray(new Object[] { a.getPath(), b.getPath() }));
		// Entries are indexed by position, so index 1 is the second path given.
		assertEquals(b.getPath(), m.get(1).getString());
		// Both an empty array and a path that does not exist are rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> MultiSrc.multiFileSrc(new NSArray()));
		assertThrows(IllegalArgumentException.class, () -> MultiSrc.multiFileSrc(new NSArray(d.file("none").getPath())));
	}
}
