/*
 * Checks encrypting and signing end to end through Desk runs, reading back the printed recipient
 * tables and opening the results with gpg1. It then checks Gpg.encode's command lines against a
 * small shell script that acts as gpg, along with destination naming and the four-character file
 * codes. Carol, and in one test Aaron, are untrusted keys, so they stay hidden until Show
 * untrusted keys is clicked. The script test shares the fields dir and run between fake() and its
 * assertions.
 */
package com.galretro.gpg;

import static com.galretro.gpg.Gpg.*;
import static com.galretro.gpg.GpgController.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import com.apple.cocoa.application.NSPasteboard;
import com.apple.cocoa.foundation.NSArray;

/** Encrypting and signing files and clipboard text, and the rules they rest on. */
class EncryptSignTest
{
	/**
	 * U and R are the two tables' column headers as tables() prints them; ALICE types Alice's
	 * signing passphrase.
	 */
	static final String U = "(users | trustU)", R = "(recipients | trustR)", ALICE = "type signingPassPhrase alice pass";

	/** Each printing of a table: its columns, then its rows, names without addresses. */
	static List<String> tables(String out, String table)
	{
		// Splits at each printing of the table and drops the text before the first one. Each piece
		// is cut at the first newline not followed by eight spaces, row indents are removed and
		// addresses dropped. A printing thus becomes, for example, "(users | trustU)\n0: Bob | ".
		return Arrays.stream(out.split("table " + table + " ")).skip(1)
			.map(s -> s.split("\n(?! {8})")[0].replace("\n        ", "\n").replaceAll(" <.@example.org>", "")).toList();
	}

	static String id(Desk d, String who) throws Exception
	{
		String s = d.gpg(null, "--with-colons", "--list-keys", who);
		// The substring from the first "pub:" skips any earlier lines, and field 4 of that line is
		// the key ID.
		return s.substring(s.indexOf("pub:")).split(":")[4];
	}

	/** gpg1 decrypts the file to the text, and finds Alice's signature. */
	static void opens(Desk d, File f, String pass, String text) throws Exception
	{
		// --status-fd 1 puts gpg's status lines into the same output as the plaintext, so one
		// string holds both the text and the GOODSIG line.
		String s = d.gpg(pass + "\n", "--passphrase-fd", "0", "--status-fd", "1", "-d", f.getPath());
		assertTrue(s.contains(text) && s.contains("[GNUPG:] GOODSIG " + id(d, "a@")), s);
	}

	static File hello(Desk d) throws Exception
	{
		File f = d.file("f.txt");
		Desk.write(f, "hello\n");
		return f;
	}

	@Test
	void encryptFileToRecipientsMovedByDoubleClickSpaceAndDrag() throws Exception
	{
		Desk d = new Desk();
		d.importCarol();
		// encrypt-to in gpg.conf starts Alice out as a recipient. The existing f.txt.pgp makes the
		// output f 1.txt.pgp.
		d.conf("encrypt-to " + id(d, "a@") + "\n");
		File f = hello(d);
		Desk.write(d.file("f.txt.pgp"), "taken");
		// Dragging Alice out leaves no recipients, so OK is refused. Space, drag and double-clicks
		// then move Bob and Alice back and forth until both are recipients.
		String out = d.run("click Encrypt", "choose " + f, "drag recipientsT 0 to usersT", "click OK", "select usersT 1", "key usersT space",
			"drag usersT 0 to recipientsT", "doubleclick recipientsT 1", "doubleclick usersT 0", "show recipientsW", "click OK",
			"click Encrypt", "choose " + f, "click Cancel", "quit");
		// The third printing comes from the second Encrypt run, which starts again from gpg.conf's
		// recipient.
		assertEquals(List.of(U + "\n0: Bob | ", U, U + "\n0: Bob | "), tables(out, "usersT"), "Carol is untrusted");
		assertEquals(List.of(R + "\n0: Alice | ", R + "\n0: Alice | \n1: Bob | ", R + "\n0: Alice | "), tables(out, "recipientsT"));
		assertTrue(out.contains("button recipientsOK \"OK\" tag 1\n"), out);
		assertTrue(out.contains("> click OK\nrefused: OK is disabled\n"));
		File p = d.file("f 1.txt.pgp");
		assertEquals("hello\nhello\n", d.decrypt(p, "alice pass") + d.decrypt(p, "bob pass"));
		// The creator and type codes are kept as extended attributes on the written file.
		assertEquals("GpgT", Desk.code(p, "NSFileHFSCreatorCode"));
		assertEquals("pgEF", Desk.code(p, "NSFileHFSTypeCode"));
		assertFalse(d.file("f 2.txt.pgp").exists(), "Cancel writes nothing");
	}

	@Test
	void recipientsOptionsKeepTheSelectionByKey() throws Exception
	{
		Desk d = new Desk();
		d.importCarol();
		// Aaron, untrusted, sorts first: rows move as untrusted keys come and go
		d.gpg("Key-Type: DSA\nKey-Length: 1024\nName-Real: Aaron\n%pubring " + d.file("aaron") + "\n%secring " + d.file("s") + "\n", "--quick-random", "--gen-key");
		d.gpg(null, "--import", d.file("aaron").getPath());
		String show = "show recipientsW", untrusted = "click Show untrusted keys", out = d.run("click Encrypt", "choose " + hello(d), "select usersT 1", untrusted, show,
			"select usersT 0 2", "key usersT space", "select recipientsT 1", untrusted, show, untrusted, show, "key usersT b", show,
			"click Key IDs", "click Creation dates", show, "click Key IDs", show, "divider split 10", "divider split 1000", "click Cancel", "quit");
		// Each printing shows the rows after untrusted keys are shown or hidden: * marks the
		// selected row and • an untrusted key. The selection stays on the same key even when its
		// row number changes.
		List<String> users = tables(out, "usersT"), recipients = tables(out, "recipientsT");
		assertEquals(List.of(U + "\n0: Alice | \n1: Bob | ", U + "\n0: Aaron | •\n1: Alice | \n2* Bob | \n3: Carol | •", U + "\n0* Alice | ",
			U + "\n0: Aaron | •\n1* Alice | \n2: Carol | •", U + "\n0: Aaron | •\n1: Alice | \n2* Carol | •"), users.subList(0, 5));
		assertEquals(List.of(R, R, R + "\n0* Bob | ", R + "\n0* Bob | ", R + "\n0* Bob | "), recipients.subList(0, 5));
		assertTrue(users.get(5).startsWith("(users | trustU | keyID | creationDate)\n0: Aaron | • | "));
		// The keyID column shows the last eight hex digits of Bob's long ID.
		assertTrue(recipients.get(5).startsWith("(recipients | trustR | keyID | creationDate)\n0* Bob |  | " + id(d, "b@").substring(8) + " | 20"));
		assertTrue(users.get(6).startsWith("(users | trustU | creationDate)\n") && recipients.get(6).startsWith("(recipients | trustR | creationDate)\n"));
		// Divider moves are clamped: 10 lands at 80 and 1000 at 220.
		assertTrue(out.contains("divider split at 80.0\n> divider split 1000\ndivider split at 220.0\n"), out);
	}

	@Test
	void severalKeysMoveAtOnceAndBothListsStaySorted() throws Exception
	{
		Desk d = new Desk();
		d.importCarol();
		// Alice and Carol move together and land sorted. Bob then joins them, and the first and
		// third recipients move back.
		String show = "show recipientsW", out = d.run("click Encrypt", "choose " + hello(d), "click Show untrusted keys", "select usersT 0 2",
			"key usersT space", show, "drag usersT 0 to recipientsT", show, "drag recipientsT 0 2 to usersT", show, "click Cancel", "quit");
		assertEquals(List.of(U + "\n0* Bob | ", U, U + "\n0: Alice | \n1: Carol | •"), tables(out, "usersT").subList(1, 4));
		assertEquals(List.of(R + "\n0: Alice | \n1: Carol | •", R + "\n0: Alice | \n1: Bob | \n2: Carol | •", R + "\n0: Bob | "),
			tables(out, "recipientsT").subList(1, 4));
	}

	@Test
	void signFileWithDefaultKeyAfterWrongPassphrase() throws Exception
	{
		Desk d = new Desk();
		String bob = id(d, "b@");
		// default-key preselects Bob in the passphrase popup, as the popup line shows.
		d.conf("default-key " + bob + "\n");
		File f = hello(d);
		// After the wrong passphrase the field is cleared, and pressing Enter in the field then
		// signs without a click.
		String out = d.run("click Sign", "choose " + f, "type signingPassPhrase wrong", "click Sign", "click OK", "show signingW",
			"type signingPassPhrase bob pass", "enter signingPassPhrase", "quit");
		assertTrue(out.contains("popup signingPassPhraseKey: Alice <a@example.org> | [Bob <b@example.org>]\n"), out);
		assertTrue(out.contains("alert: Incorrect Passphrase.\n"));
		assertTrue(out.split("> show signingW\n")[1].contains("secure signingPassPhrase \"\"\n"), out);
		// Signing alone writes a detached signature beside the file, with type code pgDS.
		File sig = d.file("f.txt.sig");
		assertTrue(d.gpg(null, "--status-fd", "1", "--verify", sig.getPath(), f.getPath()).contains("[GNUPG:] GOODSIG " + bob));
		assertEquals("pgDS", Desk.code(sig, "NSFileHFSTypeCode"));
	}

	@Test
	void encryptAndSignFile() throws Exception
	{
		Desk d = new Desk();
		// Double-clicking row 1 makes Bob the recipient, and Alice signs. Bob's passphrase
		// therefore opens the file, and the signature is Alice's.
		d.run("click Encrypt & Sign", "choose " + hello(d), "doubleclick usersT 1", "click OK", ALICE, "click Sign", "quit");
		opens(d, d.file("f.txt.pgp"), "bob pass", "\nhello\n");
	}

	@Test
	void conventionalEncryptionAsksForAPassphraseTwice() throws Exception
	{
		Desk d = new Desk();
		File f = hello(d);
		// First the two fields differ, and an alert follows. The shown window has both fields
		// cleared, and Enter on them gives Blank passphrase. A match then writes f.txt.pgp, and a
		// conventional Encrypt & Sign writes f 1.txt.pgp, signed by Alice.
		String out = d.run("click Encrypt", "click Conventional Encryption", "choose " + f, "type conventionalPass one",
			"type conventionalConfirm two", "click OK", "click OK", "show conventionalEncW", "enter conventionalConfirm", "click OK",
			"type conventionalPass secret", "type conventionalConfirm secret", "enter conventionalConfirm",
			"click Encrypt & Sign", "click Conventional Encryption", "choose " + f, "type conventionalPass s2",
			"type conventionalConfirm s2", "click OK", ALICE, "click Sign", "quit");
		assertTrue(out.contains("alert: Passphrases did not match.\n"), out);
		assertTrue(out.split("> show conventionalEncW\n")[1].contains("conventionalPass \"\"\n    secure conventionalConfirm \"\"\n"));
		assertTrue(out.contains("> enter conventionalConfirm\nalert: Blank passphrase.\n"));
		assertEquals("hello\n", d.decrypt(d.file("f.txt.pgp"), "secret"));
		opens(d, d.file("f 1.txt.pgp"), "s2", "\nhello\n");
	}

	@Test
	void clipboardTextIsReplacedByArmoredResult() throws Exception
	{
		Desk d = new Desk();
		File e = d.file("e.asc"), s = d.file("s.asc"), es = d.file("es.asc");
		// With the clipboard empty, Use Clipboard is refused for both Encrypt and Sign, and cancel
		// closes each chooser. Later rounds fill the clipboard first, and the result replaces it
		// with armored text.
		String use = "click Use Clipboard", out = d.run("click Encrypt", use, "cancel", "click Sign", use, "cancel", "clipboard secret text",
			"click Encrypt", use, "doubleclick usersT 1", "click OK", "paste > " + e, "clipboard signed text", "click Sign", use, ALICE, "click Sign",
			"paste > " + s, "quit");
		// Two refusals split the output into three pieces.
		assertEquals(3, out.split("refused: Use Clipboard is disabled\n").length, out);
		assertTrue(Desk.read(e).startsWith("-----BEGIN PGP MESSAGE-----\nComment: " + COMMENT + "\n"));
		assertEquals("secret text", d.decrypt(e, "bob pass"));
		assertTrue(Desk.read(s).startsWith("-----BEGIN PGP SIGNED MESSAGE-----\nHash: SHA1\n\nsigned text\n") && Desk.read(s).contains(COMMENT));
		assertTrue(d.gpg(null, "--status-fd", "1", "--verify", s.getPath()).contains("[GNUPG:] GOODSIG "));

		// A comment line in gpg.conf replaces the program's own comment header.
		d.conf("comment My own words\n");
		d.run("clipboard both text", "click Encrypt & Sign", use, "doubleclick usersT 1", "click OK", ALICE, "click Sign", "paste > " + es, "quit");
		assertTrue(Desk.read(es).startsWith("-----BEGIN PGP MESSAGE-----\nComment: My own words\n"));
		opens(d, es, "bob pass", "\nboth text");
	}

	/**
	 * The script logs its arguments to args and exits with INV_RECP when any argument contains
	 * "bad". Otherwise it echoes each line of the status file to standard error and reads one
	 * passphrase line from standard input at each READ. At the end it prints "armored".
	 */
	static final String FAKE = "#!/bin/bash\ncd \"${0%/gpg}\"\necho \"$*\" >> args\ncase \"$*\" in *bad*) echo '[GNUPG:] INV_RECP' >&2; exit 2;; esac\n"
		+ "while read -r l <&3; do if [ \"$l\" = READ ]; then read -r p; echo \"pass $p\" >> args; else echo \"$l\" >&2; fi; done 3< status\necho armored\n";
	/**
	 * The status lines of a passphrase request; READ makes the script take the passphrase at that
	 * point.
	 */
	static final String HINT = "[GNUPG:] USERID_HINT\n[GNUPG:] NEED_PASSPHRASE\n[GNUPG:] GET_HIDDEN\nREAD\n[GNUPG:] GOT_IT\n",
		COMMENT = "Generated by Gpg Tools - http://www.tools-maker.example/gpgtools";

	File dir;
	Gpg.Run run;

	/** Runs encode on the fake gpg, which prints these status lines; answers its arguments after the common ones, and passphrases. */
	String fake(String status, Supplier<Gpg.Run> encode) throws Exception
	{
		File args = new File(dir, "args");
		args.delete();
		Desk.write(new File(dir, "status"), status);
		run = encode.get();
		// Strips each log line up to the options common to every call, leaving only the chosen
		// arguments and any pass lines.
		return Desk.read(args).replaceAll(".*--status-fd 2 --no-tty ", "");
	}

	@Test
	void encodeChoosesArgumentsAndReadsStatusLines() throws Exception
	{
		dir = Files.createTempDirectory("fake").toFile();
		File fake = new File(dir, "gpg");
		Desk.write(fake, FAKE);
		fake.setExecutable(true);
		// Output is discarded, and gpgPath and gpgHome point the Gpg at the script's folder.
		Gpg g = new Gpg(new PrintStream(OutputStream.nullOutputStream()));
		g.gpgPath = fake.getPath();
		g.gpgHome = dir.getPath();
		Key a = new Key("A", new Vector(List.of("AA")), null, new Date(0), true, false, false), b = new Key("B", new Vector(List.of("BB")), null, new Date(0), true, false, false);
		String f = dir + "/f", o = f + ".pgp", bad = dir + "/bad";
		Desk.write(new File(f), "x");
		Desk.write(new File(bad), "x");
		IOSrc in = IOSrc.fileSource(f), out = IOSrc.fileDestination(o);
		NSPasteboard pb = NSPasteboard.generalPasteboard();

		// Signing to the pasteboard with no recipients clear-signs in armor with the comment, and
		// the script's output lands on the pasteboard.
		assertEquals("--armor --comment " + COMMENT + " --default-key 0xAA --clearsign " + f + "\npass secret\n", fake(HINT
			+ "[GNUPG:] GOOD_PASSPHRASE\n[GNUPG:] SIG_CREATED\n", () -> g.encode(in, PasteboardSrc.pasteboardDestination(pb), null, a, "secret")));
		assertTrue(run.getFlag(SIGNED));
		assertEquals("armored\n", pb.stringForType(NSPasteboard.StringPboardType));

		// Signing alone to a file makes a detached signature. BAD_PASSPHRASE leaves PASS_NEEDED
		// set and SIGNED clear.
		assertEquals("--output " + o + " --default-key 0xAA --detach-sign " + f + "\npass wrong\n",
			fake(HINT + "[GNUPG:] BAD_PASSPHRASE\n", () -> g.encode(in, out, null, a, "wrong")));
		assertTrue(run.getFlag(PASS_NEEDED) && !run.getFlag(SIGNED));

		// With recipients, --no-encrypt-to keeps gpg.conf's encrypt-to out, and each recipient is
		// named by 0x plus its first ID.
		assertEquals("--output " + o + " --default-key 0xAA --no-encrypt-to --recipient 0xAA --recipient 0xBB --encrypt --sign " + f + "\npass secret\n",
			fake(HINT + "[GNUPG:] GOOD_PASSPHRASE\n[GNUPG:] BEGIN_ENCRYPTION\n[GNUPG:] SIG_CREATED\n", () -> g.encode(in, out, new Vector(List.of(a, b)), a, "secret")));
		assertTrue(run.getFlag(SIGNED | ENCRYPTED));

		assertEquals("--output " + o + " --symmetric " + f + "\npass sym\n", fake("[GNUPG:] NEED_PASSPHRASE_SYM\n[GNUPG:] GET_HIDDEN\nREAD\n[GNUPG:] GOT_IT\n"
			+ "[GNUPG:] BEGIN_ENCRYPTION\n", () -> g.encodeConventional(in, out, "sym", null, null)));
		assertTrue(run.getFlag(ENCRYPTED_CONVENTIONALLY));

		// No status lines at all leaves status 0. A good passphrase alone sets neither SIGNED nor
		// ENCRYPTED.
		fake("", () -> g.encode(in, out, new Vector(List.of(b)), null, null));
		assertEquals(0, run.status, "gpg failed before any status line");
		fake(HINT + "[GNUPG:] GOOD_PASSPHRASE\n", () -> g.encode(in, out, new Vector(List.of(b)), a, "secret"));
		assertFalse(run.getFlag(SIGNED) || run.getFlag(ENCRYPTED), "and after the passphrase");

		// The middle path contains "bad", so the second call fails and the third is never started.
		IOSrc m = MultiSrc.multiFileSrc(new NSArray(new Object[] { f, bad, f }));
		String log = fake("[GNUPG:] BEGIN_ENCRYPTION\n", () -> g.encode(m, destForFileSrc(m, ENCRYPT), new Vector(List.of(b)), null, null));
		assertFalse(run.getFlag(ENCRYPTED));
		assertEquals(2, log.split("\n").length, "the third part is not run: " + log);
	}

	static String dest(String src, int what)
	{
		return destForFileSrc(IOSrc.fileSource(src), what).getString();
	}

	@Test
	void destinationsGetFreeNames() throws Exception
	{
		// Each named file exists, so every destination below must find the next free name.
		String p = Files.createTempDirectory("names") + "/";
		for (String f : new String[] { "a.tar.bz2", "a 1.tar.bz2", "a.txt", "a.txt.pgp", "b.txt", "s.sig", "n" }) Desk.write(new File(p + f), "");
		// Up to two extensions stay after the number, and an existing number is replaced rather
		// than extended.
		assertEquals(p + "a 2.tar.bz2", smartRename(p + "a.tar.bz2"), "up to two extensions stay at the end");
		assertEquals(p + "a 2.tar.bz2", smartRename(p + "a 1.tar.bz2"), "a number is renumbered, not added to");
		assertEquals(p + "n 1", smartRename(p + "n"));
		// A dot or blank in a folder's name must not be taken as part of the file's name.
		for (String q : new String[] { p + "v1.2/", p + "my docs.d/" })
		{
			new File(q).mkdir();
			for (String f : new String[] { "a.txt", "a.txt.pgp", "n", "n.pgp" }) Desk.write(new File(q + f), "");
			assertEquals(q + "a 1.txt", dest(q + "a.txt.pgp", DECRYPT), "a folder's dot or blank is not the name's");
			assertEquals(q + "n 1.pgp", dest(q + "n", ENCRYPT));
			assertEquals(q + "n 1", dest(q + "n.pgp", DECRYPT));
		}

		assertEquals(p + "a 1.txt", dest(p + "a.txt.pgp", DECRYPT));
		// A file without .pgp, asked for as DECRYPT, keeps its own name with a number added.
		assertEquals(p + "a 1.txt", dest(p + "a.txt", DECRYPT));
		// A detached signature decrypts to nothing, so it has no destination; neither does the
		// pasteboard source below.
		assertNull(destForFileSrc(IOSrc.fileSource(p + "s.sig"), DECRYPT));
		// SIGN adds .sig, and since no such file exists, no number is added.
		assertEquals(p + "a.txt.sig", dest(p + "a.txt", SIGN));
		assertEquals(p + "a 1.txt.pgp", dest(p + "a.txt", ENCRYPT));
		// A multi-file source gets a MultiSrc of per-file destinations.
		MultiSrc m = (MultiSrc)destForFileSrc(MultiSrc.multiFileSrc(new NSArray(new Object[] { p + "a.txt", p + "b.txt" })), SIGN);
		assertEquals(List.of(p + "a.txt.sig", p + "b.txt.sig"), List.of(m.get(0).getString(), m.get(1).getString()));
		assertNull(destForFileSrc(PasteboardSrc.pasteboardSource(NSPasteboard.generalPasteboard()), ENCRYPT));
	}

	@Test
	void fourCharCodePacksFourCharacters() throws Exception
	{
		// fourCharCode is private and static, hence the reflection and the null receiver. Four
		// characters pack into one int, and three give null.
		var m = GpgSession.class.getDeclaredMethod("fourCharCode", String.class);
		m.setAccessible(true);
		assertEquals(0x47706754, m.invoke(null, "GpgT"));
		assertNull(m.invoke(null, "pgE"));
	}
}
