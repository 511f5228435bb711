/*
 * Draws each tracked home-screen widget into one RemoteViews built from the widget layout: a clock
 * made of digit images, a weather pane for the first city switched on for weather, and up to five
 * of the newest items of a feed marked on_widget. The nested WidgetDataManager keeps the tracked
 * widget ids in memory and in shared preferences, and it fans updateAllUI out to every widget. Two
 * static WidgetLocationManager instances cache the switched-on cities for the clock and weather
 * columns for the whole process. Pane clicks are pending intents that carry the widget id back to
 * NewsFeedWidgetProvider or the clock activity.
 */
package com.belsanor.newsfeed;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.belsanor.newsfeed.alarm.BelsanorClockActivity;
import com.belsanor.newsfeed.alarm.DigitalClock;
import com.belsanor.newsfeed.rss.dao.ImageStorage;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.rss.utils.RssItemHelper;
import com.belsanor.newsfeed.utils.ConnectivityUtil;
import com.belsanor.newsfeed.weather.Utils;
import com.belsanor.newsfeed.weather.webservice.GoogleForecast;
import com.belsanor.newsfeed.weather.webservice.GoogleForecastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One placed home-screen widget with its clock, weather and RSS panes.
 */
public class WidgetData {

	/**
	 * Matched by index with NEWS_VIEWS. updateRss loops over NEWS_VIEWS.length and indexes this
	 * array with the same i, so both must keep the same length.
	 */
	private static final int[] TIME_VIEWS = { R.id.rss_item_time_0, R.id.rss_item_time_1,
			R.id.rss_item_time_2, R.id.rss_item_time_3, R.id.rss_item_time_4 };
	private static final int[] NEWS_VIEWS = { R.id.rss_item_news_0, R.id.rss_item_news_1,
			R.id.rss_item_news_2, R.id.rss_item_news_3, R.id.rss_item_news_4 };

	/**
	 * Shared by every widget and by callers of getClockLocations, so a clear on it changes what
	 * every widget reads on its next draw.
	 */
	private static final WidgetLocationManager sClockLocations = new WidgetLocationManager(
			"city_on_clock");
	private static final WidgetLocationManager sWeatherLocations = new WidgetLocationManager(
			"city_on_weather");

	/**
	 * App-widget id. It is the target of updateAppWidget and the request code of every pending
	 * intent this widget builds.
	 */
	private final int mId;

	public WidgetData(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public static WidgetLocationManager getClockLocations() {
		return sClockLocations;
	}

	public static WidgetLocationManager getWeatherLocations() {
		return sWeatherLocations;
	}

	/**
	 * The tracked widget named by the intent's EXTRA_APPWIDGET_ID, or null.
	 */
	public static WidgetData getWidgetFromIntent(Context context, Intent intent) {
		// Loading first matters in a fresh process, where findById would otherwise search an empty
		// list. A missing extra gives INVALID_APPWIDGET_ID, which is looked up like any other id.
		WidgetDataManager.load(context);
		return WidgetDataManager.findById(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID));
	}

	/**
	 * Draws the widget at the feed stored on the application.
	 */
	public void updateUI(Context context) {
		updateUI(context, ((NewsFeedApplication) context.getApplicationContext()).getFeedId());
	}

	private void updateUI(Context context, int feedId) {
		// A new RemoteViews is built on every update and replaces the widget's whole view, so
		// every pane is set again each time.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		updateClock(context, views);
		updateWeather(context, views);
		updateRss(context, views, feedId);
		AppWidgetManager.getInstance(context).updateAppWidget(mId, views);
	}

	private void updateClock(Context context, RemoteViews views) {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		// The tens and units digits pick two images. For example, hour 21 gives COMMON_DIGITS[2]
		// and COMMON_DIGITS[1]. HOUR_OF_DAY runs from 0 to 23, so the tens index is at most 2.
		views.setImageViewResource(R.id.deskclock_hour_h, DigitalClock.COMMON_DIGITS[hour / 10]);
		views.setImageViewResource(R.id.deskclock_hour_l, DigitalClock.COMMON_DIGITS[hour % 10]);
		views.setImageViewResource(R.id.deskclock_min_h, DigitalClock.COMMON_DIGITS[minute / 10]);
		views.setImageViewResource(R.id.deskclock_min_l, DigitalClock.COMMON_DIGITS[minute % 10]);
		views.setTextViewText(R.id.date, DateFormat.getDateFormat(context).format(now.getTime()));

		Intent clock = new Intent(context, BelsanorClockActivity.class);
		clock.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mId);
		// The widget id as request code gives each widget its own PendingIntent.
		// FLAG_UPDATE_CURRENT refreshes the extra when one already exists.
		views.setOnClickPendingIntent(R.id.pane_clock, PendingIntent.getActivity(context, mId,
				clock, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Shows the stored forecast of the current weather city, or a status text when there is no
	 * city, no forecast yet, no network, or the service failed or did not know the city.
	 */
	private void updateWeather(Context context, RemoteViews views) {
		WidgetLocation loc = sWeatherLocations.getCurrentLocation(context);
		// With no city, the forecast lookup is skipped entirely.
		GoogleForecast gf = loc == null ? null : GoogleForecastManager.get().getForecast(context, loc);
		views.setTextViewText(R.id.weather_location, loc == null ? "" : loc.getCityLocale());
		// The status is chosen in this order: no city, then no network, then a forecast flagged as
		// a problem or an unavailable service. Only a missing forecast with network and service up
		// keeps widget_loading.
		if (gf == null || gf.isProblemCause()) {
			int status = R.string.widget_loading;
			if (loc == null) {
				status = R.string.no_any_city;
			} else if (!ConnectivityUtil.isConnected(context)) {
				status = R.string.widget_error_connection;
			} else if (gf != null || !GoogleForecastManager.get().isServiceAvailable()) {
				status = R.string.widget_error_service;
			}
			views.setTextViewText(R.id.weather_status, context.getString(status));
			views.setViewVisibility(R.id.weather_status, View.VISIBLE);
			views.setViewVisibility(R.id.forecast_current, View.GONE);
		} else {
			GoogleForecast.Condition condition = gf.getCondition();
			views.setImageViewResource(R.id.image, getWeatherIcon(condition.getIcon()));
			// Celsius value followed by a degree sign, for example 7 gives "7°".
			views.setTextViewText(R.id.temperature, condition.getTempC() + "\u00b0");
			views.setTextViewText(R.id.weather_details, condition.getCondition());
			views.setViewVisibility(R.id.weather_status, View.GONE);
			views.setViewVisibility(R.id.forecast_current, View.VISIBLE);
		}
	}

	/**
	 * Picks the picture by the name of the service's icon, e.g. "/ig/images/weather/rain.gif";
	 * clear and cloudy skies have a night picture too.
	 */
	private static int getWeatherIcon(String icon) {
		// Keeps the file name after the last slash. A name without a slash stays whole, because
		// lastIndexOf gives -1 and substring starts at 0. A null icon becomes "" and falls through
		// to the sunny picture.
		String name = icon == null ? "" : icon.substring(icon.lastIndexOf('/') + 1);
		// Day or night comes from the device clock and time zone, not from the city's GMT offset.
		boolean night = !Utils.isDaytime(System.currentTimeMillis());
		if (name.contains("storm")) {
			// "chance_of_storm" also contains "storm", so the prefix decides between the plain
			// storm picture and the chance picture.
			if (!name.startsWith("chance")) {
				return R.drawable.weather_storm;
			}
			return night ? R.drawable.weather_chance_of_storm_n : R.drawable.weather_chance_of_storm;
		} else if (name.contains("snow") || name.contains("sleet") || name.contains("icy")) {
			return R.drawable.weather_snow;
		} else if (name.contains("chance_of_rain") || name.contains("mist")) {
			return R.drawable.weather_lightrain;
		} else if (name.contains("rain")) {
			return R.drawable.weather_rain;
		} else if (name.contains("cloudy") || name.contains("fog") || name.contains("haze")) {
			return night ? R.drawable.weather_mostly_cloudy_n : R.drawable.weather_mostly_cloudy;
		}
		return night ? R.drawable.weather_sunny_n : R.drawable.weather_sunny;
	}

	/**
	 * Shows the given feed if it is on the widget, else the first feed on the widget, with its
	 * newest items. PREV and NEXT carry the neighbouring feeds' ids, wrapping at both ends.
	 */
	private void updateRss(Context context, RemoteViews views, int feedId) {
		// Only feeds whose on_widget is stored as 1, in the order ProviderHelper returns them.
		// PREV and NEXT step through that order.
		List<RssFeed> feeds = ProviderHelper.getFeeds(context, "on_widget = ?",
				new String[] { "1" });
		List<RssItem> items = new ArrayList<RssItem>();
		// Set even when no feed is on the widget. It carries the requested feedId, not the feed
		// that ends up shown.
		views.setOnClickPendingIntent(R.id.rss_head, broadcast(context,
				NewsFeedWidgetProvider.RSS, feedId));
		if (feeds.isEmpty()) {
			views.setTextViewText(R.id.rss_title, context.getString(R.string.rss_status_no_feeds));
			views.setImageViewResource(R.id.rss_icon, R.drawable.rss_default);
		} else {
			// Stays 0 when feedId matches no widget feed, so the first widget feed is shown
			// instead.
			int current = 0;
			for (int i = 0; i < feeds.size(); i++) {
				if (feeds.get(i).getId() == feedId) {
					current = i;
				}
			}
			RssFeed feed = feeds.get(current);
			int count = feeds.size();
			views.setTextViewText(R.id.rss_title, feed.getTitle());
			Bitmap icon = ImageStorage.getImage(feed.getImageUrl());
			if (icon != null) {
				views.setImageViewBitmap(R.id.rss_icon, icon);
			} else {
				views.setImageViewResource(R.id.rss_icon, R.drawable.rss_default);
			}
			views.setOnClickPendingIntent(R.id.rss_prev, broadcast(context,
					NewsFeedWidgetProvider.PREV, feeds.get((current + count - 1) % count).getId()));
			views.setOnClickPendingIntent(R.id.rss_next, broadcast(context,
					NewsFeedWidgetProvider.NEXT, feeds.get((current + 1) % count).getId()));
			views.setOnClickPendingIntent(R.id.rss_news, broadcast(context,
					NewsFeedWidgetProvider.OPEN, feed.getId()));

			Cursor c = context.getContentResolver().query(FeedProvider.RSS_ITEM_URI, null,
					"feed_id = ?", new String[] { String.valueOf(feed.getId()) },
					"updateTime desc limit " + NEWS_VIEWS.length);
			if (c != null) {
				while (c.moveToNext()) {
					items.add(RssItemHelper.readItemFromCursor(c, context));
				}
				c.close();
			}
		}
		java.text.DateFormat time = DateFormat.getTimeFormat(context);
		// Rows beyond the available items are blanked, so switching from a longer feed to a
		// shorter one leaves no stale text.
		for (int i = 0; i < NEWS_VIEWS.length; i++) {
			RssItem item = i < items.size() ? items.get(i) : null;
			views.setTextViewText(TIME_VIEWS[i], item == null ? "" : time.format(item.getDate()));
			views.setTextViewText(NEWS_VIEWS[i], item == null ? "" : item.getTitle());
		}
	}

	/**
	 * Broadcast to the widget provider; the widget id as request code keeps each widget's extras
	 * apart.
	 */
	private PendingIntent broadcast(Context context, String action, int itemId) {
		// PendingIntent matching ignores extras, so the intents of one widget are told apart only
		// by their actions. itemId carries the feed id chosen for that action.
		Intent intent = new Intent(action);
		intent.setClass(context, NewsFeedWidgetProvider.class);
		intent.putExtra("itemId", itemId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mId);
		return PendingIntent.getBroadcast(context, mId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The tracked widgets, stored as a comma separated id list in the application's preferences
	 * and mirrored in memory.
	 */
	public static class WidgetDataManager {
		private static final String PREF_WIDGETS = "WidgetIds";
		private static final ArrayList<WidgetData> sWidgets = new ArrayList<WidgetData>();
		/**
		 * Becomes true once memory reflects storage or a reset, and never returns to false.
		 */
		private static boolean sLoaded = false;

		/**
		 * Reads the tracked ids once per process.
		 */
		public static synchronized void load(Context context) {
			if (!sLoaded) {
				sLoaded = true;
				String ids = context.getSharedPreferences(Constants.PREFERENCES,
						Context.MODE_PRIVATE).getString(PREF_WIDGETS, "");
				// An empty stored string splits into no ids, so on a first run no widget is
				// tracked.
				for (String id : TextUtils.split(ids, ",")) {
					sWidgets.add(new WidgetData(Integer.parseInt(id)));
				}
			}
		}

		/**
		 * Writes the in-memory order, so after a reload getLatest still returns the last id added.
		 * Its callers already hold the class lock.
		 */
		private static void save(Context context) {
			List<Integer> ids = new ArrayList<Integer>();
			for (WidgetData widget : sWidgets) {
				ids.add(widget.getId());
			}
			context.getSharedPreferences(Constants.PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(PREF_WIDGETS, TextUtils.join(",", ids)).commit();
		}

		/**
		 * Replaces the tracked widgets with the given ids.
		 */
		public static synchronized void reset(Context context, List<Integer> ids) {
			// Marking the list loaded stops a later load from appending the stored ids on top of
			// the reset list.
			sLoaded = true;
			sWidgets.clear();
			for (Integer id : ids) {
				sWidgets.add(new WidgetData(id));
			}
			save(context);
		}

		/**
		 * Adds the ids not tracked yet, in the given order.
		 */
		public static synchronized void add(Context context, int[] ids) {
			// Loads first, so the stored ids are kept and not overwritten by save. An id that is
			// already tracked, or repeated within ids, is added once, because findById sees the
			// earlier additions.
			load(context);
			for (int id : ids) {
				if (findById(id) == null) {
					sWidgets.add(new WidgetData(id));
				}
			}
			save(context);
		}

		/**
		 * Looks only at the widgets already in memory, so a new process calls load first.
		 */
		public static synchronized WidgetData findById(int id) {
			for (WidgetData widget : sWidgets) {
				if (widget.getId() == id) {
					return widget;
				}
			}
			return null;
		}

		/**
		 * The widget added last, or null when none is tracked.
		 */
		public static synchronized WidgetData getLatest(Context context) {
			load(context);
			return sWidgets.isEmpty() ? null : sWidgets.get(sWidgets.size() - 1);
		}

		private static synchronized List<WidgetData> getAll(Context context) {
			load(context);
			// The copy lets updateUI run outside the lock while other calls change the list.
			return new ArrayList<WidgetData>(sWidgets);
		}

		/**
		 * Each widget draws the feed id currently stored on the application.
		 */
		public static void updateAllUI(Context context) {
			for (WidgetData widget : getAll(context)) {
				widget.updateUI(context);
			}
		}

		/**
		 * Every widget is asked to show feedId, or its own first widget feed when feedId is not on
		 * the widget.
		 */
		public static void updateAllUI(Context context, int feedId) {
			for (WidgetData widget : getAll(context)) {
				widget.updateUI(context, feedId);
			}
		}
	}

	/**
	 * One city of LocationProvider with its country. The locale names come from the localized
	 * columns and fall back to the English ones.
	 */
	public static class WidgetLocation {
		private final long id;
		private final String city;
		private final String country;
		private final String cityLocale;
		private final String countryLocale;
		private final String countryIso;
		private final int timeZone;

		/**
		 * Reads by column name, so the cursor must carry every name used here;
		 * getColumnIndexOrThrow throws when one is missing.
		 */
		WidgetLocation(Cursor c) {
			id = c.getLong(c.getColumnIndexOrThrow("_id"));
			city = c.getString(c.getColumnIndexOrThrow("city_name"));
			country = c.getString(c.getColumnIndexOrThrow("country_name"));
			String local = c.getString(c.getColumnIndexOrThrow("city_name_rus"));
			// A null or empty localized name falls back to the plain one, for example a null
			// city_name_rus gives city_name.
			cityLocale = TextUtils.isEmpty(local) ? city : local;
			local = c.getString(c.getColumnIndexOrThrow("country_name_rus"));
			countryLocale = TextUtils.isEmpty(local) ? country : local;
			countryIso = c.getString(c.getColumnIndexOrThrow("country_iso"));
			timeZone = c.getInt(c.getColumnIndexOrThrow("city_gmt_offset"));
		}

		public long getId() {
			return id;
		}

		public String getCity() {
			return city;
		}

		public String getCountry() {
			return country;
		}

		public String getCityLocale() {
			return cityLocale;
		}

		public String getCountryLocale() {
			return countryLocale;
		}

		public String getCountryIso() {
			return countryIso;
		}

		/**
		 * GMT offset in whole hours.
		 */
		public int getTimeZone() {
			return timeZone;
		}

		public String dump() {
			return id + ": " + city + ", " + country + " (" + cityLocale + ", " + countryLocale
					+ ", " + countryIso + ", GMT " + timeZone + ")";
		}
	}

	/**
	 * The cities switched on in one column (city_on_clock or city_on_weather), in that column's
	 * order. The list is read once and kept until clear or loadFromDb.
	 */
	public static class WidgetLocationManager {
		private static final String[] COLUMNS = { "cities._id", "city_name", "city_name_rus",
				"country_name", "country_name_rus", "country_iso", "city_gmt_offset" };
		private final String mColumn;
		/**
		 * Null until the first read or after clear, and getLocations then reloads it lazily. An
		 * empty list is cached like any other.
		 */
		private ArrayList<WidgetLocation> mLocations;

		public WidgetLocationManager(String column) {
			mColumn = column;
		}

		public synchronized ArrayList<WidgetLocation> getLocations(Context context) {
			if (mLocations == null) {
				loadFromDb(context);
			}
			return mLocations;
		}

		public synchronized void clear(Context context) {
			mLocations = null;
		}

		public synchronized void loadFromDb(Context context) {
			ArrayList<WidgetLocation> locations = new ArrayList<WidgetLocation>();
			Cursor c = context.getContentResolver().query(LocationProvider.Cities.CONTENT_URI,
					COLUMNS, mColumn + " != ?", new String[] { "0" }, mColumn + ", cities._id");
			if (c != null) {
				while (c.moveToNext()) {
					locations.add(new WidgetLocation(c));
				}
				c.close();
			}
			Log.d("NewsFeed", "WidgetLocationManager(" + mColumn + "): " + locations.size());
			// Assigned only after the whole read, so getLocations never hands out a partly filled
			// list.
			mLocations = locations;
		}

		/**
		 * The first city of the list, or null when none is switched on.
		 */
		public WidgetLocation getCurrentLocation(Context context) {
			ArrayList<WidgetLocation> locations = getLocations(context);
			return locations.isEmpty() ? null : locations.get(0);
		}
	}
}
