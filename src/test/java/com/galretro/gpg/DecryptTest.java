/*
 * Checks decryption and signature verification end to end: it runs the program through Desk with
 * typed commands and reads what it printed. It also checks the pieces beneath directly: Gpg.decode
 * and its continue calls, continueSigned fed status lines from a shell, and GpgController's rules
 * for file kinds. Alice and Bob, with secret keys, live in Desk's home. Carol lives in a separate
 * home, and her public key is imported only where a test needs a signer or recipient that is known
 * but untrusted.
 */
package com.galretro.gpg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.apple.cocoa.foundation.NSArray;

/** Decrypting and verifying files and clipboard text, and the rules that rest under it. */
class DecryptTest
{
	/**
	 * The typed command that opens the Decrypt/Verify chooser; each test follows it with a choose
	 * line or a clipboard click.
	 */
	static final String DV = "click Decrypt/Verify";

	static File write(File dir, String name, String text) throws Exception
	{
		File f = new File(dir, name);
		Desk.write(f, text);
		return f;
	}

	static int count(String out, String s)
	{
		// The limit of -1 keeps trailing empty strings, so the piece count minus one counts every
		// occurrence, even one at the very end. For example, "x;x;" split on "x;" gives three
		// pieces, so the count is two.
		return out.split(Pattern.quote(s), -1).length - 1;
	}

	/** The key ID on the first line of this kind ("pub", "sub") of a colon listing. */
	static String id(String listing, String kind)
	{
		// Field 4 of a colon-listing line is the key ID; the method returns null when no line of
		// that kind exists.
		for (String l : listing.split("\n")) if (l.startsWith(kind + ":")) return l.split(":")[4];
		return null;
	}

	@Test
	void decryptAsksForThePassphraseUntilItIsRight() throws Exception
	{
		Desk d = new Desk();
		File plain = write(d.home, "a.txt", "hello, Alice\n");
		File enc = d.file("a.txt.pgp");
		// Encrypting to both Alice and Bob gives a two-row recipients table. a.txt stays in place,
		// so the decrypted output must take the next free name.
		d.gpg(null, "-r", "a@example.org", "-r", "b@example.org", "-o", enc.getPath(), "-e", plain.getPath());
		// Clicking Decrypt with the field still empty gives the supply-a-passphrase alert. Each of
		// the two wrong passphrases then gives an Incorrect Passphrase alert before the right one
		// succeeds. The second chooser is cancelled.
		String out = d.run(DV, "choose " + enc, "click Decrypt", "click OK", "type decryptPassPhrase wrong", "click Decrypt", "click OK",
			"type decryptPassPhrase still wrong", "click Decrypt", "click OK", "type decryptPassPhrase alice pass", "click Decrypt",
			DV, "choose " + enc, "click Cancel", "quit");
		assertTrue(out.contains("table decryptT (name)\n      0: Alice <a@example.org>\n      1: Bob <b@example.org>\n"
			+ "    field decryptPassPhraseKey \"Alice <a@example.org>\"\n"), out);
		assertEquals(1, count(out, "alert: You must supply a passphrase.\n"), out);
		assertEquals(2, count(out, "alert: Incorrect Passphrase.\n"), "the second try is on the restarted run");
		assertEquals("hello, Alice\n", Desk.read(d.file("a 1.txt")), "a.txt is taken");
		assertEquals("hello, Alice\n", Desk.read(plain));
		assertTrue(out.endsWith("> click Cancel\n> quit\n"), out);
		assertFalse(d.file("a 2.txt").exists(), "Cancel writes nothing");
	}

	@Test
	void noSecretKeyListsTheRecipientsInTheFailedWindow() throws Exception
	{
		Desk d = new Desk();
		File plain = write(d.home, "c.txt", "for Carol\n");
		File enc = d.file("c.txt.pgp");
		// Carol encrypts to herself in her own home. This home has neither her secret key nor,
		// until importCarol runs, her public key.
		Desk.carol(null, "--always-trust", "-r", "c@example.org", "-o", enc.getPath(), "-e", plain.getPath());
		String[] lines = { DV, "choose " + enc, "click OK", "quit" };
		String out = d.run(lines);
		// The message is encrypted to Carol's encryption subkey. While her key is unknown, the
		// failed window shows that subkey's ID, and after the import it shows her name.
		String sub = id(Desk.carol(null, "--with-colons", "--list-keys"), "sub");
		assertTrue(out.contains("window decryptFailedW: Cannot Decrypt (key)\n  view -\n    table decryptFailedT (name)\n      0: " + sub + "\n"), out);
		d.importCarol();
		out = d.run(lines);
		assertTrue(out.contains("table decryptFailedT (name)\n      0: Carol <c@example.org>\n"), out);
		assertFalse(out.contains("alert:"), out);
		assertFalse(d.file("c 1.txt").exists());
	}

	@Test
	void conventionalDecryptionAsksAgainAfterAWrongPassphrase() throws Exception
	{
		Desk d = new Desk();
		File plain = write(d.home, "s.txt", "symmetric\n");
		File enc = d.file("s.txt.pgp");
		// A passphrase given on standard input through --passphrase-fd 0 makes a message with no
		// public-key recipient, which opens the conventional decryption window.
		d.gpg("sym pass\n", "--passphrase-fd", "0", "-o", enc.getPath(), "--symmetric", plain.getPath());
		// The second OK dismisses the Incorrect Passphrase alert. The right passphrase then writes
		// s 1.txt, because s.txt already exists.
		String out = d.run(DV, "choose " + enc, "type conventionalDecrypt wrong", "click OK", "click OK",
			"type conventionalDecrypt sym pass", "click OK", DV, "choose " + enc, "click Cancel", "quit");
		assertTrue(out.contains("window conventionalDecW: Conventional Decryption (key)"), out);
		assertEquals(1, count(out, "alert: Incorrect Passphrase.\n"), out);
		assertEquals("symmetric\n", Desk.read(d.file("s 1.txt")));
		assertTrue(out.endsWith("> click Cancel\n> quit\n"), "Cancel is no failure: " + out);
	}

	@Test
	void verifyNamesTheSignerOrSaysWhyItCannot() throws Exception
	{
		Desk d = new Desk();
		File doc = write(d.home, "doc.txt", "signed text\n");
		File carolSigned = d.file("carol.txt.pgp");
		// Carol signs in her own home, so this home cannot check her signature, and the alert can
		// name only her formatted key ID.
		Desk.carol("carol pass\n", "--passphrase-fd", "0", "-o", carolSigned.getPath(), "-s", doc.getPath());
		String carol = Key.format(id(Desk.carol(null, "--with-colons", "--list-keys"), "pub"));
		String out = d.run(DV, "choose " + carolSigned, "click OK", "quit");
		assertTrue(out.contains("alert: Document verification failed.\n  The public key of id " + carol
			+ " is not available so this signature cannot be verified. (Signed on "), out);
		// The signing date must come from gpg's status output; a zero time would print 1970
		// instead of the current year.
		assertTrue(out.contains(" " + Year.now() + ".)\n"), "the signing date, not 1970: " + out);

		d.importCarol();
		String bob = "bob pass\n";
		File enc = d.file("doc.txt.pgp"), sig = d.file("doc.txt.sig"), away = d.file("away/doc.txt.sig"), clear = d.file("clear.txt.pgp");
		// Bob signs in three forms: signed and encrypted to Alice, a detached signature, and
		// clear-signed text.
		d.gpg(bob, "--passphrase-fd", "0", "-u", "b@example.org", "-r", "a@example.org", "-o", enc.getPath(), "-s", "-e", doc.getPath());
		d.gpg(bob, "--passphrase-fd", "0", "-u", "b@example.org", "-o", sig.getPath(), "-b", doc.getPath());
		d.gpg(bob, "--passphrase-fd", "0", "-u", "b@example.org", "-o", clear.getPath(), "--clearsign", doc.getPath());
		// Changing one letter after clear-signing makes the signature no longer match the text.
		Desk.write(clear, Desk.read(clear).replace("signed text", "signed texT"));
		away.getParentFile().mkdirs();
		// This copy of the detached signature has no doc.txt beside it, so the program asks where
		// the signed file is. The first time doc.txt is chosen; the second time the panel is
		// cancelled.
		Files.copy(sig.toPath(), away.toPath());
		out = d.run(DV, "choose " + enc, "type decryptPassPhrase alice pass", "click Decrypt", "click OK",
			DV, "choose " + carolSigned, "click OK",
			DV, "choose " + sig, "click OK",
			DV, "choose " + away, "choose " + doc, "click OK",
			DV, "choose " + away, "cancel",
			DV, "choose " + clear, "click OK", "quit");
		String bobID = Key.format(id(d.gpg(null, "--with-colons", "--list-keys", "b@example.org"), "pub"));
		// Three runs succeed: the decrypted file, the detached signature beside doc.txt, and the
		// away copy once doc.txt is chosen.
		assertEquals(3, count(out, "alert: Document verified OK.\n  Bob <b@example.org> signed this on "), out);
		assertEquals(3, count(out, " " + Year.now() + ".\n  \n  Key ID of signer: " + bobID + "\n"), out);
		assertEquals("signed text\n", Desk.read(d.file("doc 1.txt")));
		assertTrue(out.contains("alert: Document verified ok but key is untrusted.\n  The key " + carol
			+ " signed this, but since the key is untrusted there is no guarantee it is owned by Carol <c@example.org>."), out);
		assertEquals(2, count(out, "open panel: Please locate the file that this signature refers to\n"), out);
		// Cancelling the open panel ends that run with no alert, so the next typed line follows at
		// once.
		assertTrue(out.contains("> cancel\n> " + DV + "\n"), "cancel ends the run");
		assertTrue(out.contains("alert: Document verification failed.\n  This document in this form does not originate from Bob <b@example.org>.\n"), out);
	}

	@Test
	void clipboardTextIsDecryptedOrVerified() throws Exception
	{
		Desk d = new Desk();
		File plain = write(d.home, "p.txt", "clip text \u00e9\nline 2\n");
		File asc = d.file("p.asc"), signed = d.file("s.asc"), pasted = d.file("pasted.txt");
		d.gpg(null, "-a", "-r", "a@example.org", "-o", asc.getPath(), "-e", plain.getPath());
		d.gpg("bob pass\n", "--passphrase-fd", "0", "-u", "b@example.org", "-o", signed.getPath(), "--clearsign", plain.getPath());
		// "clipboard <" loads a file's text onto the clipboard, and "paste >" writes the clipboard
		// to a file. The three rounds decrypt Alice's armored message, verify Bob's clear-signed
		// text, and reject plain text.
		String out = d.run("clipboard < " + asc, DV, "click Use Clipboard", "type decryptPassPhrase alice pass", "click Decrypt", "paste > " + pasted,
			"clipboard < " + signed, DV, "click Use Clipboard", "click OK",
			"clipboard < " + plain, DV, "click Use Clipboard", "click OK", "quit");
		assertEquals(Desk.read(plain), Desk.read(pasted), out);
		// The argument log shows that gpg read the ciphertext from a named pipe under a GpgTools
		// folder, not from the clipboard text.
		assertTrue(Desk.read(d.file(LaunchTest.LOG)).matches("(?s).*--decrypt \\S+/GpgTools\\d+/GpgToolsPipe .*"), "gpg reads a named pipe of its own");
		File pipe = d.file("pipe");
		// A pipe made by setupNamedPipe has read and write permission for its owner only.
		assertTrue(NativeIO.setupNamedPipe(pipe.getPath()));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(pipe.toPath())), "the owner's alone");
		assertTrue(out.contains("alert: Document verified OK.\n  Bob <b@example.org> signed this on "), out);
		assertTrue(out.contains("alert: The clipboard does not contain any valid PGP data.\n"), out);
	}

	@Test
	void twoFilesAtOnceAreRefused() throws Exception
	{
		Desk d = new Desk();
		File a = write(d.home, "a.txt.pgp", "a"), b = write(d.home, "b.txt.pgp", "b");
		// Both paths go on one choose line, and the program refuses before it decrypts either one.
		String out = d.run(DV, "choose " + a + " " + b, "click OK", "quit");
		assertTrue(out.contains("alert: Can't decrypt multiple files.\n"), out);
		assertFalse(d.file("a.txt").exists() || d.file("b.txt").exists());
	}

	@Test
	void decodeReadsRecipientsPromptsAndRestarts() throws Exception
	{
		Desk d = new Desk();
		// Loading both key lists first lets recipients and the sign key resolve to Key objects; a
		// recipient missing from the ring stays a PlaceHolderKey.
		Gpg g = KeysTest.gpg(d);
		g.getPublicKeys();
		g.getPrivateKeys();
		File plain = write(d.home, "p.txt", "rule text\n");
		File mixed = d.file("mixed.pgp"), sym = d.file("sym.pgp"), out = d.file("out.txt"), out2 = d.file("out2.txt");
		// Carol encrypts with this home's public ring added, so Alice can also be a recipient,
		// while Carol's own key is still missing from that ring.
		Desk.carol(null, "--keyring", d.file(".gnupg/pubring.gpg").getPath(), "--always-trust", "-r", "c@example.org", "-r", "a@example.org",
			"-o", mixed.getPath(), "-e", plain.getPath());
		Gpg.Run r = g.decode(IOSrc.fileSource(mixed), IOSrc.fileDestination(out));
		assertTrue(r.getFlag(Gpg.ENCRYPTED | Gpg.PASS_NEEDED));
		Vector rec = r.getRecipients();
		assertEquals(2, rec.size());
		assertTrue(rec.get(0) instanceof PlaceHolderKey, "Carol is not in the ring");
		assertEquals(id(Desk.carol(null, "--with-colons", "--list-keys"), "sub"), rec.get(0).toString());
		// The second recipient, Alice, is the very object returned as the sign key, which is the
		// key whose passphrase decryption asks for.
		assertSame(rec.get(1), r.getSignKey());
		assertEquals("Alice <a@example.org>", r.getSignKey().name());
		// A wrong passphrase leaves PASS_NEEDED set, so the same Run can be continued. The right
		// passphrase clears it and writes the output.
		r.continueDecrypt("wrong");
		assertTrue(r.getFlag(Gpg.PASS_NEEDED));
		r.continueDecrypt("alice pass");
		assertTrue(r.getFlag(Gpg.DECRYPT_SUCCEEDED) && !r.getFlag(Gpg.PASS_NEEDED));
		assertEquals("rule text\n", Desk.read(out));

		// A file with no OpenPGP data in it sets NO_DATA.
		assertTrue(g.decode(IOSrc.fileSource(plain), IOSrc.fileDestination(d.file("x"))).getFlag(Gpg.NO_DATA));

		d.gpg("sym pass\n", "--passphrase-fd", "0", "-o", sym.getPath(), "--symmetric", plain.getPath());
		r = g.decode(IOSrc.fileSource(sym), IOSrc.fileDestination(out2));
		assertTrue(r.getFlag(Gpg.ENCRYPTED_CONVENTIONALLY | Gpg.CONVENTIONAL_PASS_NEEDED));
		r.continueConventionalDecrypt("wrong");
		assertTrue(r.getFlag(Gpg.CONVENTIONAL_PASS_NEEDED));
		r.continueConventionalDecrypt("sym pass");
		assertTrue(r.getFlag(Gpg.DECRYPT_SUCCEEDED));
		assertEquals("rule text\n", Desk.read(out2));
	}

	/** Runs continueSigned on these status lines, as gpg1 prints them on standard error. */
	static Gpg.Run signed(Gpg g, String... lines)
	{
		// In sh -c, the extra "sh" becomes $0 and each later argument lands in $@. printf
		// therefore writes one [GNUPG:] line per argument to standard error, where continueSigned
		// reads it.
		List<String> cmd = new ArrayList<>(List.of("sh", "-c", "printf '[GNUPG:] %s\\n' \"$@\" >&2", "sh"));
		cmd.addAll(List.of(lines));
		// A Run with no source or destination; its process is replaced by the shell before
		// continueSigned reads from it.
		Gpg.Run r = g.new Run(null, null);
		r.p = new ShellProc(cmd, null);
		r.p.exec();
		r.continueSigned();
		return r;
	}

	@Test
	void continueSignedReadsEachKindOfSignature()
	{
		Gpg g = new Gpg(null);
		// Bob's key carries the long ID used in the GOODSIG and BADSIG lines below, so those
		// signatures resolve to this object through g.kr.
		Key bob = new Key("Bob", new Vector(List.of("1111111122222222")), null, new java.util.Date(0), true, false, false);
		g.kr.addKey(bob);
		String sigID = "SIG_ID HWrW64C 2026-12-17 1797541357", good = "GOODSIG 1111111122222222 Bob";
		String valid = "VALIDSIG 408A69D72ACB5E364B505F19ED1F0C99E5DAEB65 2026-12-17 1797541357 0 4 0 17 2 00 408A69D7";
		// The sign date is the VALIDSIG seconds field times 1000. TRUST_ULTIMATE leaves
		// SIG_UNTRUSTED clear, and DECRYPTION_OKAY sets DECRYPT_SUCCEEDED.
		Gpg.Run r = signed(g, sigID, good, valid, "TRUST_ULTIMATE", "DECRYPTION_OKAY");
		assertTrue(r.getFlag(Gpg.VERIFY_SUCCEEDED | Gpg.DECRYPT_SUCCEEDED) && !r.getFlag(Gpg.SIG_UNTRUSTED));
		assertSame(bob, r.getSignKey());
		assertEquals(1797541357000L, r.getSignDate().getTime());

		// The same signature with TRUST_UNDEFINED still verifies, but it is marked untrusted.
		r = signed(g, sigID, good, valid, "TRUST_UNDEFINED");
		assertTrue(r.getFlag(Gpg.VERIFY_SUCCEEDED | Gpg.SIG_UNTRUSTED) && !r.getFlag(Gpg.DECRYPT_SUCCEEDED));

		// A bad signature still names the known signer, but it does not verify.
		r = signed(g, "BADSIG 1111111122222222 Bob");
		assertFalse(r.getFlag(Gpg.VERIFY_SUCCEEDED));
		assertSame(bob, r.getSignKey());

		// For a key missing from the ring, the sign key is a placeholder named by the ERRSIG key
		// ID. The date comes from the fourth field after that ID, times 1000.
		r = signed(g, "ERRSIG 472896BF2F50111F 17 2 00 1797541373 9", "NO_PUBKEY 472896BF2F50111F");
		assertTrue(r.getFlag(Gpg.NO_PUBLIC_KEY) && !r.getFlag(Gpg.VERIFY_SUCCEEDED));
		assertTrue(r.getSignKey() instanceof PlaceHolderKey);
		assertEquals("472896BF2F50111F", r.getSignKey().name());
		assertEquals(1797541373000L, r.getSignDate().getTime(), "the time field, not the hash algorithm");
	}

	static NSArray files(File... fs)
	{
		String[] s = new String[fs.length];
		for (int i = 0; i < fs.length; i++) s[i] = fs[i].getPath();
		return new NSArray(s);
	}

	@Test
	void filesValidLetsTheFirstFileDecide() throws Exception
	{
		File dir = Files.createTempDirectory("files").toFile();
		// Empty files whose names alone decide their kind: a .txt file and a file with no
		// extension count as plain, while .pgp and .sig count as encrypted or signed.
		File txt = write(dir, "a.txt", ""), txt2 = write(dir, "b", ""), pgp = write(dir, "c.txt.pgp", ""), sig = write(dir, "d.sig", "");
		int E = GpgController.ENCRYPT, D = GpgController.DECRYPT, S = GpgController.SIGN;
		// With -1, the first file picks the mode and every other file must be of the same kind. A
		// plain file after a .pgp, or the reverse, gives -1. So does a .pgp checked for ENCRYPT,
		// or any folder.
		assertEquals(E, GpgController.doFilesValid(files(txt, txt2), -1));
		assertEquals(D, GpgController.doFilesValid(files(pgp, sig), -1));
		assertEquals(-1, GpgController.doFilesValid(files(pgp, txt), -1));
		assertEquals(-1, GpgController.doFilesValid(files(txt, pgp), -1));
		assertEquals(-1, GpgController.doFilesValid(files(pgp), E));
		assertEquals(-1, GpgController.doFilesValid(files(txt, dir), -1), "a folder");
		assertEquals(-1, GpgController.doFilesValid(files(dir), -1));
		// An empty list returns the mode passed in unchanged, -1 included.
		for (int what : new int[] { -1, D, E, S }) assertEquals(what, GpgController.doFilesValid(new NSArray(), what));
		// filesValid checks SIGN as it checks ENCRYPT, so a plain file may be signed but a .sig
		// may not.
		assertTrue(GpgController.filesValid(files(txt), S), "SIGN is checked as ENCRYPT");
		assertFalse(GpgController.filesValid(files(sig), S));
		assertTrue(GpgController.filesValid(files(sig, pgp), D));
	}
}
