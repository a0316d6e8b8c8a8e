package com.galretro.gpg;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A user's desk for the tests: a home holding two key pairs made by gpg1 (Alice, passphrase
 * "alice pass", and Bob, "bob pass"), the gpg stand-in as gpgPath, and the program run as a user
 * would, from Main with typed commands.
 */
class Desk
{
	static final String STUB = new File("stubs/gpg/gpg").getAbsolutePath();
	static final File KEYS = new File("target/test-keys");

	final File home;
	String exitCode;

	Desk() throws Exception
	{
		this(true);
	}

	/** A home with the keys, and gpgPath set to the stand-in where that is asked for. */
	Desk(boolean withGpgPath) throws Exception
	{
		home = Files.createTempDirectory("desk").toFile();
		makeKeys();
		File gnupg = new File(home, ".gnupg");
		gnupg.mkdirs();
		for (String f : new String[] { "pubring.gpg", "secring.gpg", "trustdb.gpg" })
		{
			Files.copy(new File(KEYS, f).toPath(), new File(gnupg, f).toPath());
		}
		if (withGpgPath) defaults("<key>gpgPath</key><string>" + STUB + "</string>");
	}

	static synchronized void makeKeys() throws Exception
	{
		if (new File(KEYS, "secring.gpg").exists()) return;
		File tmp = new File(KEYS.getPath() + ".tmp");
		new File(tmp, ".gnupg").mkdirs();
		String params = "";
		for (String name : new String[] { "Alice", "Bob" })
		{
			params += "Key-Type: DSA\nKey-Length: 1024\nSubkey-Type: ELG-E\nSubkey-Length: 1024\nName-Real: " + name
				+ "\nName-Email: " + name.toLowerCase().charAt(0) + "@example.org\nExpire-Date: 0\nPassphrase: "
				+ name.toLowerCase() + " pass\n%commit\n";
		}
		Process p = gpgProcess(tmp, "--batch", "--quick-random", "--gen-key");
		feed(p, params.getBytes());
		p.waitFor();
		// Carol, in a home of her own: her public key is imported where a test wants it, untrusted.
		File carol = new File(tmp, ".gnupg/carol");
		new File(carol, ".gnupg").mkdirs();
		p = gpgProcess(carol, "--batch", "--quick-random", "--gen-key");
		feed(p, params.replace("Alice", "Carol").replace("a@", "c@").replace("alice", "carol").split("%commit")[0].getBytes());
		p.waitFor();
		Files.write(new File(carol, "carol.asc").toPath(), gpgProcess(carol, "--armor", "--export").getInputStream().readAllBytes());
		new File(tmp, ".gnupg").renameTo(KEYS);
	}

	/** Runs gpg1 in Carol's home (passphrase "carol pass"). */
	static String carol(String input, String... args) throws Exception
	{
		return gpgIn(new File(KEYS, "carol"), input, args);
	}

	void importCarol() throws Exception
	{
		gpg(null, "--import", new File(KEYS, "carol/carol.asc").getPath());
	}

	void defaults(String plistBody) throws IOException
	{
		File prefs = new File(home, "Library/Preferences/com.galretro.gpg.plist");
		prefs.getParentFile().mkdirs();
		write(prefs, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" + plistBody + "</dict></plist>\n");
	}

	String defaults() throws IOException
	{
		return read(new File(home, "Library/Preferences/com.galretro.gpg.plist"));
	}

	File file(String name)
	{
		return new File(home, name);
	}

	/** Writes gpg.conf. */
	void conf(String text) throws IOException
	{
		write(new File(home, ".gnupg/gpg.conf"), text);
	}

	/** Runs the program with these typed lines, and answers what it printed. */
	String run(String... lines) throws Exception
	{
		return runWith(new String[0], new String[0], lines);
	}

	String runWith(String[] jvmOptions, String[] args, String... lines) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of("java", "-Duser.home=" + home, "-cp", "target/classes"));
		cmd.addAll(Arrays.asList(jvmOptions));
		cmd.add("com.galretro.gpg.Main");
		cmd.addAll(Arrays.asList(args));
		return launch(cmd, lines.length == 0 ? "" : String.join("\n", lines) + "\n");
	}

	String launch(List<String> cmd, String input) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(new File(home, "stderr.txt"));
		pb.environment().put("HOME", home.getPath());
		Process p = pb.start();
		feed(p, input.getBytes(StandardCharsets.UTF_8));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
		exitCode = String.valueOf(p.exitValue());
		return out;
	}

	/** Runs gpg1 in this home; answers its standard output, or null where it fails. */
	String gpg(String input, String... args) throws Exception
	{
		return gpgIn(home, input, args);
	}

	static String gpgIn(File home, String input, String... args) throws Exception
	{
		Process p = gpgProcess(home, args);
		feed(p, input == null ? new byte[0] : input.getBytes(StandardCharsets.ISO_8859_1));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		return p.waitFor() == 0 ? out : null;
	}

	private static Process gpgProcess(File home, String... args) throws IOException
	{
		List<String> cmd = new ArrayList<>(List.of("gpg1", "--batch", "--no-tty"));
		cmd.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD);
		pb.environment().put("HOME", home.getPath());
		return pb.start();
	}

	private static void feed(Process p, byte[] input) throws IOException
	{
		try (OutputStream o = p.getOutputStream())
		{
			o.write(input);
		}
		catch (IOException e)
		{
			// the program quit before it read all of its input
		}
	}

	/** Decrypts a file in this home with the passphrase, through gpg1. */
	String decrypt(File f, String pass) throws Exception
	{
		return gpg(pass + "\n", "--passphrase-fd", "0", "--decrypt", f.getPath());
	}

	static String read(File f) throws IOException
	{
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, String text) throws IOException
	{
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** An HFS code kept as a user extended attribute. */
	static String code(File f, String name) throws IOException
	{
		java.nio.file.attribute.UserDefinedFileAttributeView v = Files.getFileAttributeView(f.toPath(), java.nio.file.attribute.UserDefinedFileAttributeView.class);
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(4);
		v.read(name, b);
		return new String(b.array(), StandardCharsets.US_ASCII);
	}
}
