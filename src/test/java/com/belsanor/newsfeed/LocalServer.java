/*
 * Serves fixed pages over HTTP on a free loopback port, so feed downloads can be tested without
 * outside hosts. serve maps a path to a body and returns the URL to fetch. The handler runs on the
 * server's own thread and reads the same map, so the map is concurrent. rss builds a small RSS 2.0
 * document to serve.
 */
package com.belsanor.newsfeed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves RSS feeds from this machine on a free port of 127.0.0.1; paths not set give 404.
 */
public class LocalServer {
	private final HttpServer server;
	private final Map<String, byte[]> pages = new ConcurrentHashMap<String, byte[]>();

	public LocalServer() throws IOException {
		// Port 0 lets the OS pick a free port; backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] page = pages.get(exchange.getRequestURI().getPath());
			byte[] body = page == null ? new byte[0] : page;
			// An unknown path gets 404; an empty body is sent with length -1, which HttpServer
			// treats as no body, so an empty page set with serve still returns 200.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public String serve(String path, String page) {
		return serve(path, page.getBytes(StandardCharsets.UTF_8));
	}

	public String serve(String path, byte[] body) {
		pages.put(path, body);
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		// A delay of 0 stops at once without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * An RSS 2.0 feed whose items are dated one hour apart, the first at newest.
	 */
	public static String rss(String title, long newest, String... items) {
		// English names are forced, so pubDate reads like "Mon, 1 Jan …" whatever the JVM locale
		// is.
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\"><channel><title>" + title + "</title>");
		for (int i = 0; i < items.length; i++) {
			// Spaces become underscores, e.g. title "World News" and item "one" give
			// /World_News/one; titles and items go into the XML as they are, so they must not
			// contain markup characters.
			String link = "http://news.example/" + title.replace(' ', '_') + "/" + items[i].replace(' ', '_');
			sb.append("<item><title>").append(items[i]).append("</title><link>").append(link)
					.append("</link><description>About ").append(items[i])
					.append("</description><pubDate>").append(format.format(new Date(newest - i * 3600000L)))
					.append("</pubDate></item>");
		}
		return sb.append("</channel></rss>").toString();
	}
}
