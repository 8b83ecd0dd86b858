package com.renvetor.phx;

import com.renvetor.util.Base64;
import com.renvetor.util.GZip;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The web app of src/main/webapp, copied to a temporary folder so that its logs and admin users
 * file stay out of the tree, in an embedded Jetty on 127.0.0.1 shared by all tests.
 */
public class WebApp
{
	/**
	 * Started once and never stopped, so every test class in the JVM shares one server, its queue
	 * and its admin password.
	 */
	private static Server server;

	public static synchronized int port() throws Exception
	{
		// Synchronized with this null check, so tests calling at once still start only one server.
		if (server == null)
		{
			Path webapp = Files.createTempDirectory("webapp");
			try (Stream<Path> files = Files.walk(Paths.get("src/main/webapp")))
			{
				for (Path from : (Iterable<Path>) files::iterator)
				{
					// The walk yields the source root first, which maps to the temporary folder
					// itself; createDirectories accepts an existing folder.
					Path to = webapp.resolve(Paths.get("src/main/webapp").relativize(from).toString());
					if (Files.isDirectory(from))
						Files.createDirectories(to);
					else
						Files.copy(from, to);
				}
			}
			// Port 0 lets the system pick a free port; port() reads the bound one from the
			// connector.
			server = new Server(new InetSocketAddress("127.0.0.1", 0));
			server.setHandler(new WebAppContext(webapp.toString(), "/phoenix"));
			server.start();
		}
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** Closes the port for that long, as a server that is down, then opens the same port again. */
	public static void outage(long millis) throws Exception
	{
		// Needs a started server; called before port(), server is null.
		ServerConnector connector = (ServerConnector) server.getConnectors()[0];
		// Pins the bound port before stopping, since with port 0 the restart would bind a
		// different one and the runner's configured port would stay closed.
		connector.setPort(connector.getLocalPort());
		connector.stop();
		Thread.sleep(millis);
		connector.start();
	}

	public static HttpClient browser()
	{
		// Each client gets its own CookieManager, so a login holds only for that browser.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	/** POSTs a phoenixMessage to the queue servlet and answers its reply. */
	public static String post(String xml) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + "/phoenix/phoenixjob"))
				.POST(HttpRequest.BodyPublishers.ofString(xml)).build();
		// A fresh client per post: no session cookie is carried from one message to the next.
		return browser().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	/** GETs the job viewer with the given query. */
	public static String viewer(HttpClient browser, String query) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + "/phoenix/PhoenixJobViewer?" + query)).build();
		return browser.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	public static String command(String jobId, String command)
	{
		// jobId and command go in unescaped, so they must hold no quote or '<'.
		return "<phoenixMessage jobId=\"" + jobId + "\"><request command=\"" + command + "\"/></phoenixMessage>";
	}

	public static String execute(String jobId, String type, String executable, String elements) throws Exception
	{
		return post("<phoenixMessage jobId=\"" + jobId + "\" processType=\"" + type + "\"><request command=\"execute\" executable=\""
				+ executable + "\" user=\"u\" userMachine=\"localhost\" jpsMachine=\"m\">" + elements + "</request></phoenixMessage>");
	}

	/** A job file: the bytes gzipped, then Base64. */
	public static String fileElement(String name, String subDir, String text) throws Exception
	{
		return "<file fileName=\"" + name + "\" subDir=\"" + subDir + "\">"
				+ Base64.encode(GZip.compress(new ByteArrayInputStream(text.getBytes())), 0) + "</file>";
	}

	/** The file element of that name in a message, or null. */
	public static Element file(String xml, String name) throws Exception
	{
		NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("file");
		// The first file element with that name wins; fileText throws NullPointerException when
		// none is found.
		for (int i = 0; i < files.getLength(); i++)
			if (((Element) files.item(i)).getAttribute("fileName").equals(name))
				return (Element) files.item(i);
		return null;
	}

	/** The decoded text of the file element of that name. */
	public static String fileText(String xml, String name) throws Exception
	{
		return GZip.decompress(Base64.decode(file(xml, name).getTextContent()).stream);
	}
}
