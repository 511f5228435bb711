/*
 * Tests the single-feed screen, the starred list and the article web view, and also feed fetching
 * through RssAddService against a LocalServer. Feeds are either inserted directly with addFeed or
 * fetched by starting RssAddService and running it with TestUtil.runStartedServices.
 * TestUtil.finishBackgroundWork follows each step that starts background work, before any list is
 * read. Item flags are read back from FeedProvider by flag and itemTitles, so each assert proves
 * the change was stored. noMobileRadioAndWifiOff changes connectivity for the rest of the test
 * that calls it.
 */
package com.belsanor.newsfeed.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.belsanor.newsfeed.AppTestCase;
import com.belsanor.newsfeed.LocalServer;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.TestUtil;
import com.belsanor.newsfeed.rss.dao.ContentStorage;
import com.belsanor.newsfeed.rss.dao.RssChanelReader;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.rss.service.RssAddService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class FeedTest extends AppTestCase {

	/**
	 * Reads one integer column, such as read or fav, of one item straight from FeedProvider. It
	 * assumes the item exists, since the result of moveToFirst is not checked.
	 */
	private int flag(long itemId, String column) {
		Cursor c = app.getContentResolver().query(FeedProvider.RSS_ITEM_URI,
				new String[] { column }, "_id = ?", new String[] { String.valueOf(itemId) }, null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	/**
	 * Title of the RssItem at an adapter position, converted with toString.
	 */
	private static String title(ListView list, int position) {
		return ((RssItem) list.getAdapter().getItem(position)).getTitle().toString();
	}

	@Test
	public void feedListsItemsNewestFirstMarksReadStarsAndFlipsTheOrder() throws Exception {
		// The feed is placed in category 1 with the items "new" and "old"; itemIds(feed).get(0) is
		// the item listed first, "new".
		int feed = addFeed(1, "World", "new", "old");
		long newest = itemIds(feed).get(0);
		ActivityController<FeedActivity> screen = Robolectric.buildActivity(FeedActivity.class,
				FeedActivity.buildIntent(app, feed)).setup();
		FeedActivity activity = screen.get();
		TestUtil.finishBackgroundWork();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		assertEquals("new", title(list, 0));
		assertEquals("old", title(list, 1));

		// Clicking with the item id marks the item read in the provider and expands it in place.
		list.performItemClick(null, 0, newest);
		assertEquals(1, flag(newest, "read"));
		assertTrue(((RssItem) list.getAdapter().getItem(0)).isExpanded());

		// Each getView call builds a fresh row, so the star is toggled twice through separate
		// views; the stored fav flag goes to 1, then back to 0.
		list.getAdapter().getView(0, null, list).findViewById(R.id.fav).performClick();
		assertEquals(1, flag(newest, "fav"));
		list.getAdapter().getView(0, null, list).findViewById(R.id.fav).performClick();
		assertEquals(0, flag(newest, "fav"));

		// Menu item 7 flips the order to oldest first, both on screen and in the feed's stored
		// isDescOrder.
		shadowOf(activity).clickMenuItem(7);
		TestUtil.finishBackgroundWork();
		assertEquals("old", title(list, 0));
		assertFalse(ProviderHelper.getFeedHeaders(app, feed).isDescOrder());

		// Menu item 4 must also mark read the other item, itemIds(feed).get(1), which the click
		// above did not open.
		shadowOf(activity).clickMenuItem(4);
		assertEquals(1, flag(itemIds(feed).get(1), "read"));

		// A long press starts an ACTION_VIEW intent. After the flip, position 0 is "old", the
		// second item given to addFeed, whose link ends in /World/1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://news.example/World/1", view.getDataString());

		// With no mobile radio and Wi-Fi off, the link opens too.
		noMobileRadioAndWifiOff();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		assertEquals("http://news.example/World/0", shadowOf(activity).getNextStartedActivity().getDataString());

		// Destroyed without finishing, as on a rotation, the screen stops its two-minute redraw.
		assertTrue(TestUtil.redrawScheduled(activity));
		screen.pause().stop().destroy();
		assertFalse(TestUtil.redrawScheduled(activity));
	}

	private void noMobileRadioAndWifiOff() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(title(list, i));
		}
		return titles;
	}

	@Test
	public void updateWhileOpenListsEachItemOnceInTheFeedsOrder() throws Exception {
		LocalServer server = new LocalServer();
		try {
			// Drops the milliseconds, e.g. 1700000000123 becomes 1700000000000. The served channel
			// dates are 4 h, 2 h and 0 h before it, so each served version is newer than the last.
			long now = System.currentTimeMillis() / 1000 * 1000;
			String url = server.serve("/sky.xml", LocalServer.rss("Sky", now - 4 * 3600000, "Jupiter", "Orion"));
			// The service gets only the URL. runStartedServices runs it, so the feed and its two
			// items are stored before the screen opens; RssFeed.lookup finds the feed by that URL.
			app.startService(RssAddService.buildIntent(app, null, url, null, 0));
			TestUtil.runStartedServices(app);
			FeedActivity activity = Robolectric.buildActivity(FeedActivity.class,
					FeedActivity.buildIntent(app, RssFeed.lookup(app, url).getId())).setup().get();
			TestUtil.finishBackgroundWork();
			ListView list = (ListView) activity.findViewById(R.id.listView);

			// Two new items in one update keep their order.
			server.serve("/sky.xml", LocalServer.rss("Sky", now - 2 * 3600000, "Mars", "Venus", "Jupiter", "Orion"));
			// Menu item 1 refreshes. The list must show newest first with each title once, even
			// though Jupiter and Orion are served again.
			shadowOf(activity).clickMenuItem(1);
			TestUtil.finishBackgroundWork();
			assertEquals(Arrays.asList("Mars", "Venus", "Jupiter", "Orion"), titles(list));

			// After the flip to oldest first, the next refresh adds Neptune and Saturn. The
			// asserted order is the full reverse of the served one, with no title repeated.
			shadowOf(activity).clickMenuItem(7);
			TestUtil.finishBackgroundWork();
			server.serve("/sky.xml", LocalServer.rss("Sky", now, "Neptune", "Saturn", "Mars", "Venus", "Jupiter", "Orion"));
			shadowOf(activity).clickMenuItem(1);
			TestUtil.finishBackgroundWork();
			assertEquals(Arrays.asList("Orion", "Jupiter", "Venus", "Mars", "Saturn", "Neptune"), titles(list));
		} finally {
			server.stop();
		}
	}

	/**
	 * All stored titles of the feed at a URL, in the cursor's order, selected from FeedProvider by
	 * feed_id.
	 */
	private List<String> itemTitles(String url) {
		List<String> titles = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(FeedProvider.RSS_ITEM_URI, new String[] { "title" },
				"feed_id = ?", new String[] { String.valueOf(RssFeed.lookup(app, url).getId()) }, null);
		while (c.moveToNext()) {
			titles.add(c.getString(0));
		}
		c.close();
		return titles;
	}

	@Test
	public void feedsWithEmptyElementsOrInWindows1251AreRead() throws Exception {
		LocalServer server = new LocalServer();
		try {
			// An empty image url and an empty pubDate must not stop the item from being stored.
			String plain = server.serve("/plain.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<rss version=\"2.0\"><channel><title>Plain</title><image><url></url></image>"
					+ "<item><title>Undated</title><link>http://plain.example/1</link><pubDate></pubDate>"
					+ "</item></channel></rss>");
			// The text is encoded to windows-1251 bytes to match the XML declaration, so the
			// stored title equals the Java string only if the declared charset is used to decode
			// it.
			String cyrillic = server.serve("/ru.xml", ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>"
					+ "<rss version=\"2.0\"><channel><title>\u041d\u043e\u0432\u043e\u0441\u0442\u0438</title>"
					+ "<item><title>\u041f\u043e\u0433\u043e\u0434\u0430</title><link>http://ru.example/1</link>"
					+ "<pubDate>Mon, 14 Dec 2026 10:00:00 +0000</pubDate></item></channel></rss>").getBytes("windows-1251"));
			// Both adds are started before runStartedServices runs them together.
			app.startService(RssAddService.buildIntent(app, null, plain, null, 0));
			app.startService(RssAddService.buildIntent(app, null, cyrillic, null, 0));
			TestUtil.runStartedServices(app);
			assertEquals(Arrays.asList("Undated"), itemTitles(plain));
			assertEquals(Arrays.asList("\u041f\u043e\u0433\u043e\u0434\u0430"), itemTitles(cyrillic));

			// The channel reader with its own handler gives the channel title to the feed.
			RssFeed read = RssChanelReader.getFeeds(app, new RssFeed(plain));
			assertEquals("Plain", read.getTitle());
			assertEquals("Undated", read.getItems().get(0).getTitle().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void starredItemsOfAllFeedsAreListed() throws Exception {
		// Both feeds are in category 1; the second World item and the only Sport item are starred.
		int world = addFeed(1, "World", "w1", "w2");
		int sport = addFeed(1, "Sport", "s1");
		ProviderHelper.makeFav(app, itemIds(world).get(1), true);
		ProviderHelper.makeFav(app, itemIds(sport).get(0), true);
		// commit writes updateOnOpen synchronously, before the screen is built.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("updateOnOpen", true).commit();
		// Completed tasks on AsyncTask's shared pool are counted before and after opening the
		// screen, so only the tasks the screen started are compared.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long tasks = pool.getCompletedTaskCount();
		ActivityController<StarredFeedActivity2> screen = Robolectric.buildActivity(
				StarredFeedActivity2.class).setup();
		StarredFeedActivity2 starred = screen.get();
		TestUtil.finishBackgroundWork();
		// Read on open, then once more for the update-on-open setting, and no more.
		assertEquals(2, pool.getCompletedTaskCount() - tasks);
		ListView list = (ListView) starred.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		// Starred items of both feeds appear, with s1 before w2.
		assertEquals("s1", title(list, 0));
		assertEquals("w2", title(list, 1));

		// Opened online: the link opens and the item is read.
		list.performItemClick(null, 0, 0);
		assertEquals("http://news.example/Sport/0", shadowOf(starred).getNextStartedActivity().getDataString());
		assertEquals(1, flag(itemIds(sport).get(0), "read"));
		// Offline, the item still opens its link and is still marked read.
		noMobileRadioAndWifiOff();
		list.performItemClick(null, 1, 0);
		assertEquals("http://news.example/World/1", shadowOf(starred).getNextStartedActivity().getDataString());
		assertEquals(1, flag(itemIds(world).get(1), "read"));

		// The same redraw check as on the single-feed screen: scheduled while the screen is open,
		// gone after a destroy without finish.
		assertTrue(TestUtil.redrawScheduled(starred));
		screen.pause().stop().destroy();
		assertFalse(TestUtil.redrawScheduled(starred));
	}

	@Test
	public void storedArticleIsShownInTheWebView() {
		// External storage is reported mounted before saving. The file is named by the item id
		// plus HTML_EXT, the same id passed as the itemId extra.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String html = "<html><body><h1>Stored article</h1>\n<pre>line one\nline two</pre></body></html>\n";
		ContentStorage.saveContent("42" + ContentStorage.HTML_EXT, html);
		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent(app, WebActivity.class).putExtra("itemId", "42")).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		// The exact string, newlines included, must reach loadDataWithBaseURL, so the stored page
		// is shown without being rewritten.
		assertEquals(html, shadowOf(view).getLastLoadDataWithBaseURL().data);
	}
}
