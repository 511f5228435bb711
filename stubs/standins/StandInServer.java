package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in host for the two web services the app names, which are no longer online: the weather
 * service (WeatherService) and the feed-finding service (FeedFinderService). Both host names
 * resolve to 127.0.0.1 through stubs/hosts, so one server on port 80 answers both, by path.
 */
public class StandInServer {
	private final HttpServer server;

	private StandInServer(HttpServer server) {
		this.server = server;
	}

	public static StandInServer start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/ig/api", new WeatherService());
		server.createContext("/ajax/services/feed/find", new FeedFinderService());
		server.start();
		return new StandInServer(server);
	}

	public void stop() {
		server.stop(0);
	}

	/** The decoded parameters of the request's query. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1),
							StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	static void reply(HttpExchange exchange, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
