/*
 * Handles widget lifecycle broadcasts and the custom actions sent by widget controls. onUpdate
 * records widget ids in WidgetData.WidgetDataManager, redraws every widget and starts a weather
 * update. NEXT, PREV and UPDATE store the item id in the application and redraw the widgets at
 * that item. OPEN starts FeedActivity for one item, and RSS opens the reader. Other broadcasts go
 * to AppWidgetProvider's own dispatch.
 */
package com.belsanor.newsfeed;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belsanor.newsfeed.rss.FeedActivity;
import com.belsanor.newsfeed.rss.RssReader;
import com.belsanor.newsfeed.weather.WeatherUpdateService;

import java.util.ArrayList;

public class NewsFeedWidgetProvider extends AppWidgetProvider {

	/**
	 * Action strings that onReceive matches against; each one is handled separately from the
	 * framework's widget actions.
	 */
	public static final String RSS = "com.belsanor.newsfeed.rss.RSS";
	public static final String OPEN = "com.belsanor.newsfeed.rss.OPEN";
	public static final String PREV = "com.belsanor.newsfeed.rss.PREV";
	public static final String NEXT = "com.belsanor.newsfeed.rss.NEXT";
	public static final String UPDATE = "com.belsanor.newsfeed.rss.UPDATE";

	private static final String TAG = NewsFeedWidgetProvider.class
			.getSimpleName();

	@Override
	public void onUpdate(final Context context,
			final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		Log.d("NewsFeed", TAG + ".onUpdate");
		// With no ids given, the ids of both provider classes are collected and replace the stored
		// set; otherwise the given ids are added to it.
		if (appWidgetIds == null) {
			final ArrayList<Integer> list = new ArrayList<Integer>();

			final Class<?>[] classes = { NewsFeedWidgetProvider.class,
					NewsFeedWidgetProviderB.class };
			for (final Class<?> cls : classes) {
				final int[] ids = appWidgetManager
						.getAppWidgetIds(new ComponentName(context, cls));
				for (final int id : ids) {
					list.add(Integer.valueOf(id));
				}
			}

			WidgetData.WidgetDataManager.reset(context, list);
		} else {
			WidgetData.WidgetDataManager.add(context, appWidgetIds);
		}

		WidgetData.WidgetDataManager.updateAllUI(context);
		WeatherUpdateService.startUpdate(context);

	}

	@Override
	public void onEnabled(final Context context) {
		Log.d("NewsFeed", TAG + ".onEnabled");
		WeatherUpdateService.startUpdate(context);
		TimeUpdateService.startUpdate(context);
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(final Context context) {
		Log.d("NewsFeed", TAG + ".onDisabled");
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		Log.d("NewsFeed", TAG + ".onDeleted");
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.d("NewsFeed", TAG + ".onReceive(" + intent + ")");
		final String action = intent.getAction();
		// NEXT and PREV do the same thing here: the sender already puts the target item in
		// "itemId", and this code only shows it. A missing extra gives item 0.
		if (NEXT.equals(action)) {
			final int itemId = intent.getIntExtra("itemId", 0);
			updateRssWidget(context, itemId);
		} else if (PREV.equals(action)) {
			final int itemId = intent.getIntExtra("itemId", 0);
			updateRssWidget(context, itemId);
		} else if (OPEN.equals(action)) {
			final int id = intent.getIntExtra("itemId", 0);
			final int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			final Intent feedIntent = FeedActivity.buildIntent(context, id);
			feedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Needed because the activity is started from a broadcast receiver context rather than
			// from an activity.
			feedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(feedIntent);
		} else if (RSS.equals(action)) {
			final Intent readerIntent = new Intent(context, RssReader.class);
			readerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(readerIntent);
		} else if (UPDATE.equals(intent.getAction())) {
			final int itemId = intent.getIntExtra("itemId", 0);
			updateRssWidget(context, itemId);
		} else {
			// Lets AppWidgetProvider route standard widget broadcasts to onUpdate, onEnabled,
			// onDisabled and onDeleted.
			super.onReceive(context, intent);
		}
	}

	/**
	 * Keeps the id in the application so DeskclockActivity can send it again through getFeedId.
	 * The cast requires the application class to be NewsFeedApplication.
	 */
	private void updateRssWidget(final Context context, final int itemId) {
		((NewsFeedApplication) context.getApplicationContext())
				.setFeedId(itemId);
		WidgetData.WidgetDataManager.updateAllUI(context, itemId);
	}
}
