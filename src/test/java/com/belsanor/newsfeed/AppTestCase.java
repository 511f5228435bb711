/*
 * Base class for the Robolectric tests of the app. Before each test it takes the application
 * Robolectric built and waits for the background work started at startup, so seeded data is in
 * place. After each test it waits again and then resets static state by reflection, so the next
 * test starts like a new process. The helpers addFeed and itemIds write and read feeds through the
 * app's own provider, so subclasses can set up news without the network.
 */
package com.belsanor.newsfeed;

import android.database.Cursor;

import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.downloader.DownloadManager;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.weather.WeatherUpdateService;
import com.belsanor.newsfeed.weather.webservice.GoogleForecastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each test gets the application fresh from the manifest. Robolectric keeps the app's classes
 * between tests, so the process-wide singletons are dropped after each one, as a new process
 * would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected NewsFeedApplication app;

	@Before
	public void startApp() throws Exception {
		// The application is the one declared in the manifest; the cast holds only while that
		// class is NewsFeedApplication.
		app = (NewsFeedApplication) RuntimeEnvironment.getApplication();
		// Lets startup AsyncTasks and the main-thread work they post finish, so tests see the
		// seeded cities and categories.
		TestUtil.finishBackgroundWork();
	}

	/**
	 * Stores a feed in a category with its items, one minute apart, the first newest, as a feed
	 * read from the network is stored.
	 */
	protected int addFeed(int categoryId, String title, String... items) {
		// The URL is built from the title, so two feeds in one test need different titles to get
		// different URLs.
		int id = ProviderHelper.createFeed(app, title, "http://news.example/" + title, null,
				categoryId);
		// Reloads the stored feed's headers so the items below are attached to the row that was
		// just created.
		RssFeed feed = ProviderHelper.getFeedHeaders(app, id);
		long now = System.currentTimeMillis();
		for (int i = 0; i < items.length; i++) {
			RssItem item = new RssItem();
			item.setTitle(items[i]);
			item.setLink("http://news.example/" + title + "/" + i);
			// Item i is dated i minutes before now, e.g. items "a","b" give now and now-60000 ms,
			// so the first is newest.
			item.setDate(new Date(now - i * 60000L));
			feed.addItem(item);
		}
		ProviderHelper.saveFeed(app, feed);
		return id;
	}

	/** Ids of a feed's items, newest first. */
	protected List<Long> itemIds(int feedId) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = app.getContentResolver().query(FeedProvider.RSS_ITEM_URI, new String[] { "_id" },
				"feed_id = ?", new String[] { String.valueOf(feedId) }, "updateTime desc");
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		c.close();
		return ids;
	}

	@After
	public void endProcess() throws Exception {
		// Waits for running tasks first, so none can rebuild a singleton after it has been cleared
		// below.
		TestUtil.finishBackgroundWork();
		set(CategoryManager.class, "instance", null);
		set(DownloadManager.class, "instance", null);
		set(GoogleForecastManager.class, "_instance", null);
		set(WeatherUpdateService.class, "sRssInitRunning", false);
		set(WeatherUpdateService.class, "sThreadRunning", false);
		set(WidgetData.WidgetDataManager.class, "sLoaded", false);
		((List<?>) field(WidgetData.WidgetDataManager.class, "sWidgets").get(null)).clear();
		// These also take the app, so the saved clock and weather lists are cleared along with the
		// in-memory ones.
		WidgetData.getClockLocations().clear(app);
		WidgetData.getWeatherLocations().clear(app);
	}

	/**
	 * getDeclaredField finds only fields declared on that exact class, and it throws if a field is
	 * renamed, which fails the test in teardown.
	 */
	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		// The target is null because every field reset here is static.
		field(cls, name).set(null, value);
	}
}
