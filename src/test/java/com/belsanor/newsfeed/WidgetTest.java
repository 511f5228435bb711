/*
 * Drives the news widget through Robolectric's AppWidgetManager shadow. Each test stores feeds
 * with addFeed, places a widget, and reads the text views of the widget's inflated view, or clicks
 * them and idles the main looper so the widget provider's updates run. The tests cover what the
 * widget shows, its buttons, the minute alarm chain between TimeUpdateService and TimeReceiver,
 * and what boot starts depending on the autoStart preference.
 */
package com.belsanor.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.belsanor.newsfeed.rss.FeedActivity;
import com.belsanor.newsfeed.rss.RssReader;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.service.RssUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;


public class WidgetTest extends AppTestCase {

	private int placeWidget() {
		// Creating the widget makes the provider run its update; idling applies the posted work to
		// the view.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
				NewsFeedWidgetProvider.class, R.layout.widget);
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	private String text(int widgetId, int viewId) {
		// getViewFor returns the widget's current view, so text reads what the last update drew.
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		return ((TextView) widget.findViewById(viewId)).getText().toString();
	}

	private void click(int widgetId, int viewId) {
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(viewId)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placedWidgetShowsCurrentFeedAndItsNewestItems() {
		addFeed(0, "World", "Newest story", "Older story");
		int widget = placeWidget();

		assertEquals("World", text(widget, R.id.rss_title));
		assertEquals("Newest story", text(widget, R.id.rss_item_news_0));
		assertEquals("Older story", text(widget, R.id.rss_item_news_1));
		// Only two items were stored, so the third row is left empty.
		assertEquals("", text(widget, R.id.rss_item_news_2));
	}

	@Test
	public void buttonsMoveBetweenFeedsOpenTheFeedAndTheReader() {
		int first = addFeed(0, "First", "a");
		int second = addFeed(0, "Second", "b");
		addFeed(0, "Third", "c");
		int widget = placeWidget();
		// Each saved feed sends the widget an update at its id, so the last one is shown.
		assertEquals("Third", text(widget, R.id.rss_title));

		// From the last feed, next wraps to the first: Third → First.
		click(widget, R.id.rss_next);
		assertEquals("First", text(widget, R.id.rss_title));
		// The application records which feed the widget now shows.
		assertEquals(first, app.getFeedId());
		// Two steps back from First go First → Third → Second.
		click(widget, R.id.rss_prev);
		click(widget, R.id.rss_prev);
		assertEquals("Second", text(widget, R.id.rss_title));

		click(widget, R.id.rss_news);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(FeedActivity.class.getName(), open.getComponent().getClassName());
		// The widget id travels with the intent, so the opened feed screen knows which widget it
		// belongs to.
		assertEquals(second, open.getIntExtra(FeedActivity.KEY_FEED_ID, 0));
		assertEquals(widget, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		click(widget, R.id.rss_head);
		assertEquals(RssReader.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clockServiceSchedulesNextMinuteAndReceiverRedraws() throws Exception {
		int feed = addFeed(0, "Clock", "before");
		int widget = placeWidget();

		// Taken before the service runs, so the expected alarm is the next whole minute, e.g.
		// start 125000 ms gives (2 + 1) × 60000 = 180000.
		long start = System.currentTimeMillis();
		Robolectric.buildService(TimeUpdateService.class).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals((start / 60000 + 1) * 60000, alarm.getTriggerAtMs());
		assertEquals(TimeReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// A new item stored without an update event shows only on the next redraw.
		RssItem item = new RssItem();
		item.setTitle("after");
		item.setLink("http://news.example/Clock/after");
		// Inserted straight through the provider with no update event, so the widget keeps its old
		// text until a redraw.
		app.getContentResolver().insert(
				ContentUris.withAppendedId(FeedProvider.FEEDS_URI, feed), item.asContentValues());
		assertEquals("before", text(widget, R.id.rss_item_news_0));

		// Cleared so that the next started service is the one the receiver starts.
		shadowOf(app).clearStartedServices();
		// Fires the alarm's PendingIntent, which delivers the TimeReceiver broadcast that redraws
		// the widget and starts TimeUpdateService again.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("after", text(widget, R.id.rss_item_news_0));
		assertEquals(TimeUpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootStartsClockAndFeedUpdatesUnlessAutoStartIsOff() {
		// Services queued by startup are removed, so the boot broadcast's starts come first.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TimeUpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(RssUpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// commit writes at once, so the second boot broadcast already sees autoStart off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autoStart", false)
				.commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TimeUpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// With autoStart off, only the clock service starts; RssUpdateService is not queued.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
