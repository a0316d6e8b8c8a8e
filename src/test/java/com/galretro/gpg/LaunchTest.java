/*
 * Starts the program on a fresh Desk and checks what it shows and logs at launch. It also covers
 * what happens when gpg or its settings folder cannot be found, when the key listings cannot be
 * read, and the ways the program can quit. A choice made in a panel is stored in the defaults and
 * used on the next launch. The last test runs Gpg's own main in a separate JVM.
 */
package com.galretro.gpg;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The program starts with its keys loaded, or tells why it can't, and quits. */
class LaunchTest
{
	/**
	 * The log path is relative to the Desk's home folder.
	 */
	static final String LOG = "Library/Logs/Gpg Tools log.txt";

	@Test
	void launchReadsVersionAndBothKeyListings() throws Exception
	{
		Desk d = new Desk();
		String out = d.run("quit");
		assertTrue(out.contains("window mainW: Security (key)"), out);
		for (String b : new String[] { "\"Encrypt\" tag 4", "\"Sign\" tag 16", "\"Encrypt & Sign\" tag 20", "\"Decrypt/Verify\"" })
		{
			assertTrue(out.contains(b), b);
		}
		String log = Desk.read(d.file(LOG));
		assertTrue(log.startsWith("Security 1.0\n"), log);
		assertTrue(log.contains("gpg (GnuPG) 1.4.23"));
		assertTrue(log.contains("pub  1024D/"), log);
		assertTrue(log.contains("sec  1024D/"), log);
		for (String key : new String[] { "Alice <a@example.org>", "Bob <b@example.org>" })
		{
			// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
			// number of times the name occurs. Four means both rings, each in both listings.
			assertEquals(4, log.split(key, -1).length - 1, "in both listings of both rings: " + key);
		}
	}

	@Test
	void noGpgFoundAsksForItAndKeepsTheChoice() throws Exception
	{
		// The test needs gpg not to be found, so it is skipped when a gpg exists at this path.
		assumeFalse(new File("/usr/local/bin/gpg").exists());
		Desk d = new Desk(false);
		String out = d.run("click Quit", "show");
		assertTrue(out.contains("alert: Cannot locate GPG.\n"), out);
		assertTrue(out.contains("buttons: [Quit] [Find GPG...]"));
		// The trailing "show" prints nothing, so the program had already ended on Quit.
		assertTrue(out.endsWith("> click Quit\n"), out);

		// Cancelling the first panel brings the alert back, which is why it is counted twice.
		// Choosing the stub then opens the main window and stores the path.
		out = d.run("click Find GPG...", "cancel", "click Find GPG...", "choose " + Desk.STUB, "quit");
		assertEquals(2, out.split("alert: Cannot locate GPG.").length - 1, out);
		assertTrue(out.contains("open panel: Please locate the gpg executable"));
		assertTrue(out.contains("window mainW"));
		assertTrue(d.defaults().contains("<string>" + Desk.STUB + "</string>"));

		out = d.run("quit");
		// The stored path is used on the next launch, so no alert appears.
		assertFalse(out.contains("alert:"), out);
	}

	@Test
	void noSettingsFolderAsksForOne() throws Exception
	{
		Desk d = new Desk();
		File settings = d.file("moved");
		assertTrue(d.file(".gnupg").renameTo(settings));
		// The first choice is refused because the original .gnupg folder was renamed, so the file
		// in it no longer exists.
		String out = d.run("click Find GPG settings...", "choose " + d.file(".gnupg/pubring.gpg"), "choose " + settings, "quit");
		assertTrue(out.contains("alert: Cannot locate GPG's configuration settings."), out);
		assertTrue(out.contains("refused: " + d.file(".gnupg/pubring.gpg") + " does not exist"), out);
		assertTrue(out.contains("window mainW"), out);
		assertTrue(d.defaults().contains("<key>gpgHomePath</key>"));
		assertTrue(Desk.read(d.file(LOG)).contains("--homedir " + settings), "gpg is run on the chosen settings");
	}

	@Test
	void keyringThatCannotBeReadEndsTheProgram() throws Exception
	{
		Desk d = new Desk();
		// A gpg whose plain public listing leaves out Alice's stanza, so the two listings disagree.
		File bad = d.file("bad/gpg");
		bad.getParentFile().mkdirs();
		// Padding $* with spaces lets each pattern match an option anywhere among the arguments.
		// Only the other calls go through sed.
		Desk.write(bad, "#!/bin/bash\ncase \" $* \" in *--with-colons*|*--version*|*secret*) exec " + Desk.STUB + " \"$@\";; esac\n"
			+ Desk.STUB + " \"$@\" | sed '/Alice/,/^sub/d'\n");
		bad.setExecutable(true);
		d.defaults("<key>gpgPath</key><string>" + bad + "</string>");
		String out = d.run("click Quit", "show");
		assertTrue(out.contains("alert: Gpg Tools could not read your keyring.\n  com.galretro.gpg.Gpg$KeyInitialisationException: Key listings do not match.\n"), out);
		assertTrue(out.endsWith("> click Quit\n"), out);

		// Empty output from gpg makes initialization fail with this index error.
		Desk.write(bad, "#!/bin/sh\nexit 0\n");
		out = d.run("click Quit");
		assertTrue(out.contains("alert: An error occurred during initialization.\n  java.lang.ArrayIndexOutOfBoundsException"), out);

		// Without execute permission the program cannot start gpg at all.
		bad.setExecutable(false);
		out = d.run("click Quit");
		assertTrue(out.contains("alert: An error occurred during initialization.\n  java.lang.IllegalStateException: Cannot run program \"" + bad), out);
	}

	@Test
	void quitEndOfInputAndLastWindowClosedEndTheProgram() throws Exception
	{
		Desk d = new Desk();
		assertTrue(d.run("quit", "show").endsWith("> quit\n"));
		assertEquals("0", d.exitCode);
		assertTrue(d.run("close mainW", "show").endsWith("> close mainW\n"));
		// With no commands at all, end of input quits. The last output line is then the final
		// button of the main window dump.
		assertTrue(d.run().endsWith("    button decrypt \"Decrypt/Verify\"\n"), "end of input quits");
		assertEquals("0", d.exitCode);
	}

	@Test
	void gpgMainListsTheDefaultHomesKeys() throws Exception
	{
		File link = new File("/usr/local/bin/gpg");
		boolean made = !link.exists();
		if (made) Files.createSymbolicLink(link.toPath(), new File(Desk.STUB).toPath());
		try
		{
			Desk d = new Desk(false);
			// Setting user.home to the Desk home makes Gpg's default settings folder the Desk's
			// .gnupg.
			String out = d.launch(List.of("java", "-Duser.home=" + d.home, "-cp", "target/classes", "com.galretro.gpg.Gpg"), "");
			// (?s) lets ".*" span lines. The pattern requires a public-key line with an
			// eight-digit hex short ID and a date before Alice's name.
			assertTrue(out.matches("(?s).*\npub  1024D/[0-9A-F]{8} \\d{4}-\\d\\d-\\d\\d Alice <a@example.org>\n.*"), out);
			assertTrue(out.contains("Bob <b@example.org>"));
			assertTrue(out.contains("\nsec  1024D/"));
		}
		finally
		{
			if (made) link.delete();
		}
	}
}
