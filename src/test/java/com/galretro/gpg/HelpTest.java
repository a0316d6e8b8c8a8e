/*
 * Checks the Help menu by matching the URL-open lines and alerts in the transcript. The version
 * check runs against a local WebServer child process, which the program uses as its HTTP proxy.
 * The site's version file is therefore served from a folder under the Desk, and its contents
 * decide which alert appears.
 */
package com.galretro.gpg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** The Help menu's home page, email and version check. */
class HelpTest
{
	static final String HOME = "open URL: http://www.maker.example/tools/\n";
	static final String ERROR = "alert: An error occurred while retrieving version information.\n";

	@Test
	void homePageAndEmailOpenTheirUrls() throws Exception
	{
		String out = new Desk().run("click Home Page", "click Email", "quit");
		assertTrue(out.contains("> click Home Page\n" + HOME + "> click Email\nopen URL: mailto:support@maker.example\n> quit"), out);
	}

	@Test
	void checkForNewVersionComparesTheSitesBuildNumber() throws Exception
	{
		Desk d = new Desk();
		File version = d.file("site/tools/version.txt");
		version.getParentFile().mkdirs();
		int port;
		// Binding port 0 on loopback picks a free port, and the socket is closed again so the
		// server can take it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = s.getLocalPort();
		}
		Process server = new ProcessBuilder("java", "-cp", "target/classes", "WebServer", "" + port, d.file("site").getPath())
			.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// These are passed to the program as JVM options, so every plain HTTP request goes to the
		// local server whatever host it names.
		String[] proxy = { "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + port };
		String[] none = {};
		try
		{
			// Reading the first seven bytes blocks until the server prints its banner, so the
			// program never runs before the server is listening.
			assertEquals("Serving", new String(server.getInputStream().readNBytes(7)), "the server is up");
			// The first line is the build number that gets compared, and the second is the version
			// shown in the Go prompt.
			Desk.write(version, "101\n1.0.1\n");
			String out = d.runWith(proxy, none, "click Check for New Version", "click Cancel", "show mainW",
				"click Check for New Version", "click Check", "click Go", "quit");
			assertTrue(out.contains(" website for a newer version?\n  This requires an active internet connection.\n  buttons: [Check] [Cancel]\n"
				+ "> click Cancel\n> show mainW\nwindow mainW"), out);
			assertTrue(out.contains("alert: A newer version is available.\n"), out);
			assertTrue(out.contains(" home page for version 1.0.1?\n  buttons: [Go] [Cancel]\n> click Go\n" + HOME), out);

			// Build 100 is not newer, so it gives "up to date". A non-numeric build number gives
			// the error alert.
			for (String v : new String[] { "100\n1.0\n", "one hundred and one\n1.0.1\n" })
			{
				Desk.write(version, v);
				out = d.runWith(proxy, none, "click Check for New Version", "click Check", "quit");
				String alert = v.startsWith("one") ? ERROR : "alert: No new version is available.\n  This version is up to date.\n";
				assertTrue(out.contains("> click Check\n" + alert), v + out);
			}
		}
		finally
		{
			server.destroy();
			// Waiting for the process to exit makes sure the port is closed before the run below,
			// which must then fail to reach any server.
			server.waitFor();
		}
		String out = d.runWith(proxy, none, "click Check for New Version", "click Check", "quit");
		assertTrue(out.contains("> click Check\n" + ERROR), "no server: " + out);
	}
}
