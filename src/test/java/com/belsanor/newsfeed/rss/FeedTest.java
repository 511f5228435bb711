package com.belsanor.newsfeed.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;

import com.belsanor.newsfeed.AppTestCase;
import com.belsanor.newsfeed.LocalServer;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.TestUtil;
import com.belsanor.newsfeed.rss.dao.ContentStorage;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.rss.service.RssAddService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedTest extends AppTestCase {

	private int flag(long itemId, String column) {
		Cursor c = app.getContentResolver().query(FeedProvider.RSS_ITEM_URI,
				new String[] { column }, "_id = ?", new String[] { String.valueOf(itemId) }, null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	private static String title(ListView list, int position) {
		return ((RssItem) list.getAdapter().getItem(position)).getTitle().toString();
	}

	@Test
	public void feedListsItemsNewestFirstMarksReadStarsAndFlipsTheOrder() throws Exception {
		int feed = addFeed(1, "World", "new", "old");
		long newest = itemIds(feed).get(0);
		FeedActivity activity = Robolectric.buildActivity(FeedActivity.class,
				FeedActivity.buildIntent(app, feed)).setup().get();
		TestUtil.finishBackgroundWork();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		assertEquals("new", title(list, 0));
		assertEquals("old", title(list, 1));

		list.performItemClick(null, 0, newest);
		assertEquals(1, flag(newest, "read"));
		assertTrue(((RssItem) list.getAdapter().getItem(0)).isExpanded());

		list.getAdapter().getView(0, null, list).findViewById(R.id.fav).performClick();
		assertEquals(1, flag(newest, "fav"));
		list.getAdapter().getView(0, null, list).findViewById(R.id.fav).performClick();
		assertEquals(0, flag(newest, "fav"));

		shadowOf(activity).clickMenuItem(7);
		TestUtil.finishBackgroundWork();
		assertEquals("old", title(list, 0));
		assertFalse(ProviderHelper.getFeedHeaders(app, feed).isDescOrder());

		shadowOf(activity).clickMenuItem(4);
		assertEquals(1, flag(itemIds(feed).get(1), "read"));

		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://news.example/World/1", view.getDataString());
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
			long now = System.currentTimeMillis() / 1000 * 1000;
			String url = server.serve("/sky.xml", LocalServer.rss("Sky", now - 7200000, "Jupiter", "Orion"));
			app.startService(RssAddService.buildIntent(app, null, url, null, 0));
			TestUtil.runStartedServices(app);
			FeedActivity activity = Robolectric.buildActivity(FeedActivity.class,
					FeedActivity.buildIntent(app, RssFeed.lookup(app, url).getId())).setup().get();
			TestUtil.finishBackgroundWork();
			ListView list = (ListView) activity.findViewById(R.id.listView);

			server.serve("/sky.xml", LocalServer.rss("Sky", now - 3600000, "Venus", "Jupiter", "Orion"));
			shadowOf(activity).clickMenuItem(1);
			TestUtil.finishBackgroundWork();
			assertEquals(Arrays.asList("Venus", "Jupiter", "Orion"), titles(list));

			shadowOf(activity).clickMenuItem(7);
			TestUtil.finishBackgroundWork();
			server.serve("/sky.xml", LocalServer.rss("Sky", now, "Saturn", "Venus", "Jupiter", "Orion"));
			shadowOf(activity).clickMenuItem(1);
			TestUtil.finishBackgroundWork();
			assertEquals(Arrays.asList("Orion", "Jupiter", "Venus", "Saturn"), titles(list));
		} finally {
			server.stop();
		}
	}

	@Test
	public void starredItemsOfAllFeedsAreListed() throws Exception {
		int world = addFeed(1, "World", "w1", "w2");
		int sport = addFeed(1, "Sport", "s1");
		ProviderHelper.makeFav(app, itemIds(world).get(1), true);
		ProviderHelper.makeFav(app, itemIds(sport).get(0), true);
		StarredFeedActivity2 starred = Robolectric.buildActivity(StarredFeedActivity2.class)
				.setup().get();
		TestUtil.finishBackgroundWork();
		ListView list = (ListView) starred.findViewById(R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("s1", title(list, 0));
		assertEquals("w2", title(list, 1));
	}

	@Test
	public void storedArticleIsShownInTheWebView() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String html = "<html><body><h1>Stored article</h1></body></html>";
		ContentStorage.saveContent("42" + ContentStorage.HTML_EXT, html);
		WebActivity web = Robolectric.buildActivity(WebActivity.class,
				new Intent(app, WebActivity.class).putExtra("itemId", "42")).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		assertEquals(html, shadowOf(view).getLastLoadDataWithBaseURL().data);
	}
}
