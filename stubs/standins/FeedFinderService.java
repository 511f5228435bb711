package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the feed-finding web service that SearchActivity2 calls, which is no longer online.
 * GET /ajax/services/feed/find?v=1.0&q=keywords answers, in the JSON the app reads, the feeds of
 * the small catalogue below whose title or description holds every keyword, ignoring case.
 */
class FeedFinderService implements HttpHandler {

	/** Feed url, title, description. */
	private static final String[][] CATALOGUE = {
			{ "http://feeds.bbci.co.uk/news/technology/rss.xml", "BBC News - Technology",
					"Technology news from the BBC" },
			{ "http://feeds.bbci.co.uk/sport/rss.xml", "BBC Sport", "Sport news, results and fixtures" },
			{ "http://rss.cnn.com/rss/edition_world.rss", "CNN - World", "World news from CNN" },
			{ "http://feeds.arstechnica.com/arstechnica/index", "Ars Technica",
					"Technology news and analysis" },
			{ "http://www.nasa.gov/rss/dyn/breaking_news.rss", "NASA Breaking News",
					"Space and science news from NASA" },
			{ "http://www.espn.com/espn/rss/news", "ESPN Top Headlines", "Sport headlines" },
			{ "http://feeds.npr.org/1001/rss.xml", "NPR News", "World and national news from NPR" } };

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = StandInServer.query(exchange).getOrDefault("q", "");
		String[] words = query.toLowerCase(Locale.ENGLISH).trim().split("\\s+");
		StringBuilder entries = new StringBuilder();
		for (String[] feed : CATALOGUE) {
			String text = (feed[1] + " " + feed[2]).toLowerCase(Locale.ENGLISH);
			boolean all = true;
			for (String word : words) {
				all &= text.contains(word);
			}
			if (all) {
				entries.append(entries.length() == 0 ? "" : ",").append("{\"url\":").append(json(feed[0]))
						.append(",\"title\":").append(json(feed[1])).append(",\"contentSnippet\":")
						.append(json(feed[2])).append(",\"link\":").append(json(feed[0])).append('}');
			}
		}
		StandInServer.reply(exchange, "application/json", "{\"responseData\":{\"query\":" + json(query)
				+ ",\"entries\":[" + entries + "]},\"responseDetails\":null,\"responseStatus\":200}");
	}

	private static String json(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
