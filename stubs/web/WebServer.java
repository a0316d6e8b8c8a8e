/*
 * Stand-in for the maker's web site, which no machine here reaches: a small HTTP server on this
 * machine that serves the files of a folder by the path of the request. Started as
 *   java -cp target/classes WebServer PORT FOLDER
 * and reached through the program's HTTP proxy setting (http.proxyHost, http.proxyPort), so a
 * request for http://HOST/PATH reads FOLDER/PATH whatever the host.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class WebServer
{
	public static void main(String[] args) throws Exception
	{
		final File root = new File(args[1]).getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			File f = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean found = f.isFile() && f.getPath().startsWith(root.getPath());
			byte[] body = found ? Files.readAllBytes(f.toPath()) : "Not found\n".getBytes();
			exchange.getResponseHeaders().set("Content-Type", found ? contentType(f) : "text/plain");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.out.println("Serving " + root + " on port " + args[0]);
	}

	static String contentType(File f) throws java.io.IOException
	{
		String type = Files.probeContentType(f.toPath());
		return type == null ? "application/octet-stream" : type;
	}
}
