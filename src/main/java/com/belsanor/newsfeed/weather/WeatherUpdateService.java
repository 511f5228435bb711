/*
 * Refreshes the weather shown by the home-screen widgets and also seeds the RSS feeds on first
 * run. Widget ids wait in a static queue that every caller shares, guarded by sLock. onStart adds
 * ids (all widgets of both providers for ACTION_UPDATE_ALL) and starts one worker thread unless
 * one is already running. run empties the queue, fetching the forecast for the current location
 * and redrawing each widget, then books an alarm that sends ACTION_UPDATE_ALL again and stops the
 * service. The static RSS methods create one category, hand its feeds to RssAddService and record
 * the done flag in shared preferences.
 */
package com.belsanor.newsfeed.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belsanor.newsfeed.NewsFeedWidgetProvider;
import com.belsanor.newsfeed.NewsFeedWidgetProviderB;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.downloader.DownloadManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.service.RssAddService;
import com.belsanor.newsfeed.weather.webservice.GoogleForecast;
import com.belsanor.newsfeed.weather.webservice.GoogleForecastManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class WeatherUpdateService extends Service implements Runnable {

	/**
	 * The action onStart checks to queue every widget; the alarm booked in run sends it too.
	 */
	public final static String ACTION_UPDATE_ALL = "com.belsanor.newsfeed.weather.UPDATE_ALL";
	private static final String TAG = WeatherUpdateService.class
			.getSimpleName();

	/**
	 * Used by run as the delay when the forecast service reports itself unavailable.
	 */
	private static final long ONLINE_UPDATE_INTERVAL = 30 * 60 * 1000; // 30 min.
	private static final long OFFLINE_UPDATE_INTERVAL = 60 * 60 * 1000; // 60 min.

	public static final String SP_IS_LOCATIONS_CONFIGURED = "IsWeatherConfigured";
	/**
	 * Key in the "com.belsanor.newsfeed" preferences, written true only after
	 * initRssOnFirstStartup has seeded the feeds.
	 */
	public static final String SP_IS_RSS_CONFIGURED = "IsRssConfigured";

	/**
	 * Guards both sAppWidgetIds and sThreadRunning, so the queue and the running flag always
	 * change together.
	 */
	private static Object sLock = new Object();
	/**
	 * True from the moment onStart launches a worker until hasMoreUpdates finds the queue empty.
	 */
	private static boolean sThreadRunning = false;

	private static Boolean sRssInitRunning = false;

	/**
	 * FIFO of pending widget ids; duplicates are kept, so an id queued twice is updated twice.
	 */
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();

	public static void startUpdate(Context context) {
		Intent intent = new Intent(ACTION_UPDATE_ALL);
		intent.setClass(context, WeatherUpdateService.class);
		context.startService(intent);
	}

	/**
	 * Only enqueues; nothing runs until onStart starts or finds a worker thread.
	 */
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	public static void requestUpdate(int appWidgetId) {
		synchronized (sLock) {
			sAppWidgetIds.add(appWidgetId);
		}
	}

	/**
	 * Clearing sThreadRunning under the same lock as the emptiness check means an onStart arriving
	 * just after this sees the flag false and starts a new worker, so its ids are never left in
	 * the queue.
	 */
	private static boolean hasMoreUpdates() {
		boolean hasMore = false;
		synchronized (sLock) {
			hasMore = !sAppWidgetIds.isEmpty();
			if (!hasMore) {
				sThreadRunning = false;
			}
			return hasMore;
		}
	}

	private static int getNextUpdate() {
		synchronized (sLock) {
			// Returns 0 rather than throwing when the queue is empty.
			return sAppWidgetIds.peek() == null ? 0 : sAppWidgetIds.poll();
		}
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("NewsFeed", TAG + ".onStart(" + intent + ", " + startId + ")");

		// A null intent skips the enqueue step but still reaches the worker start below.
		if (intent != null && ACTION_UPDATE_ALL.equals(intent.getAction())) {
			Log.d("NewsFeed", TAG + ": Requested UPDATE_ALL action");

			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			requestUpdate(manager
					.getAppWidgetIds(new ComponentName(this,
							NewsFeedWidgetProvider.class)));
			requestUpdate(manager
					.getAppWidgetIds(new ComponentName(this,
							NewsFeedWidgetProviderB.class)));
		}

		// At most one worker runs at a time; a worker already running picks up the ids just added.
		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	public void run() {
		Log.d("NewsFeed", TAG + ": Processing thread started");

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

		// Gives this worker thread a message queue for code it calls that needs a Looper; each
		// call runs on a fresh Thread, so prepare is never called twice on one thread.
		Looper.prepare();

		// Taken before the loop, so the next alarm counts from the start of this pass, not its
		// end.
		long now = System.currentTimeMillis();

		GoogleForecastManager gfm = GoogleForecastManager.get();
		// The alarm may start a new process, where nothing has read the tracked widgets yet.
		WidgetData.WidgetDataManager.load(this);

		while (hasMoreUpdates()) {
			int appWidgetId = getNextUpdate();

			WidgetData widget = WidgetData.WidgetDataManager
					.findById(appWidgetId);

			if (widget == null) {
				Log.w("NewsFeed", TAG
						+ ": Unable to find widget with id - "
						+ String.valueOf(appWidgetId));
				continue;
			}
			// The location comes from the shared weather locations, not from the widget found
			// above.
			WidgetData.WidgetLocation location = WidgetData.getWeatherLocations()
					.getCurrentLocation(this);
			if (location == null) {
				Log.w("NewsFeed", TAG
						+ ": Widget has no current location");
				continue;
			}

			Log.d("NewsFeed", TAG + ": receiving google forecast.");

			GoogleForecast gf = gfm.receiveForecast(this, location);
			Log.d("NewsFeed", (TAG + ": receiving google forecast is ")
					+ ((gf == null) ? "null" : "not null"));

			// Runs whether or not a forecast was received, so a null result still redraws the
			// widget.
			widget.updateUI(this);

		}

		Intent intent = new Intent(ACTION_UPDATE_ALL);
		intent.setClass(this, WeatherUpdateService.class);
		// Request code 0 and the same intent give an equal PendingIntent each pass, so
		// AlarmManager.set replaces the earlier alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);

		// With the service unavailable the delay is 30 min, otherwise 60 min; RTC_WAKEUP wakes the
		// device when it fires.
		long next = OFFLINE_UPDATE_INTERVAL;
		
		if(!gfm.isServiceAvailable()){
			next = ONLINE_UPDATE_INTERVAL;
		}
		
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		manager.set(AlarmManager.RTC_WAKEUP, now + next, pendingIntent);

		Log.d("NewsFeed", TAG + ": stop service");
		stopSelf();
	}

	/**
	 * Initialize RSS plugin and default feeds on first application run
	 * 
	 * @param context
	 *            Application context
	 */
	public static void initRssOnFirstStartup(Context context) {
		Log.d("NewsFeed", TAG + ": init RSS on first startup");
		// The flag is set once per process and never reset, so later calls in the same process do
		// nothing; the preference is written only after seeding returns.
		synchronized (sRssInitRunning) {
			if (!sRssInitRunning) {
				sRssInitRunning = true;

				CategoryManager.init(context);
				DownloadManager.init(context);
				initRssDatabase(context);

				SharedPreferences sp = context.getSharedPreferences(
						"com.belsanor.newsfeed",
						Context.MODE_PRIVATE);
				sp.edit().putBoolean(SP_IS_RSS_CONFIGURED, true).commit();
			}
		}
	}

	/**
	 * Does RSS plugin configured correctly?
	 * 
	 * @param context
	 *            Application context
	 * @return <code>True</code> if so, <code>False</code> otherwise
	 */
	public static boolean isRssConfigured(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				"com.belsanor.newsfeed", Context.MODE_PRIVATE);
		// Defaults to false, so a fresh install reports unconfigured until initRssOnFirstStartup
		// has run.
		return sp.getBoolean(SP_IS_RSS_CONFIGURED, false);
	}

	/**
	 * Initialize RSS plugin database
	 * 
	 * @param context
	 *            Application context
	 */
	public static void initRssDatabase(Context context) {

		initRssDatabaseCategory(context, R.string.rss_category_prestigio,
				R.array.rss_feeds_prestigio, context.getResources().getColor(
						R.color.green));

	}

	private static void initRssDatabaseCategory(Context context,
			int title_res, int feeds_res, int color) {
		// Each entry is either a URL alone or "url\nname"; for example "feedUrl\nTop News" splits
		// at the newline into url "feedUrl" and name "Top News".
		String[] feeds = context.getResources().getStringArray(feeds_res);
		// An empty array creates no category and queues no feeds.
		if (feeds != null && feeds.length > 0) {

			CategoryManager cm = CategoryManager.init(context);
			String catName = context.getString(title_res);
			
			Log.d (TAG, "Categories is " + catName);
			int catId = findCategory(cm, catName);
			
			
			// An existing category with the same title is reused, so repeated seeding adds feeds
			// to it instead of creating a second category.
			if (catId == -1) {
				catId = cm.addCategory(catName, color);
			}

			for (String item : feeds) {
				int splitPos = item.indexOf('\n');
				if (splitPos == -1) {
					// With no newline the feed title is null.
					insertNewFeed(context, item, null, catId);
				} else {
					String url = item.substring(0, splitPos);
					String name = item.substring(splitPos + 1);

					insertNewFeed(context, url, name, catId);
				}

			}

		}
	}

	private static int findCategory(CategoryManager cm, String catName) {
		List<Category> cats = cm.getCategories();
		for (Category	 cat : cats) {
			// The match is exact and case-sensitive, and the first match wins.
			if(cat.getTitle().equals(catName)){
				return cat.getId();
			}
		}
			
		return -1;
	}

	private static void insertNewFeed(Context context, String url,
			String title, int catId) {
		RssFeed feed = new RssFeed(url);
		feed.setTitle(title);
		feed.setCategoryId(catId);

		// The feed is stored by RssAddService later, not before this method returns.
		context.startService(RssAddService.buildIntent(context, feed));
	}
	

}
