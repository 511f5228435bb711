/*
 * Tests the weather update service through a placed home-screen widget. Placing the widget starts
 * the update and runStartedServices runs it; results are then read from LocationProvider, from the
 * widget's views and from the AlarmManager schedule. Tests that expect a forecast start
 * StandInServer first and stop it in finally; without it the update reports a service error and
 * retries sooner. The widget field is set by placeWidgetAndUpdate and read by widgetText, so that
 * call must come first.
 */
package com.belsanor.newsfeed.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.belsanor.newsfeed.AppTestCase;
import com.belsanor.newsfeed.LocationProvider;
import com.belsanor.newsfeed.NewsFeedWidgetProvider;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.TestUtil;
import com.belsanor.newsfeed.WidgetData;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import standins.StandInServer;

public class WeatherTest extends AppTestCase {

	private int widget;

	/** Places a widget, which asks for a weather update, and runs that update. */
	private long placeWidgetAndUpdate() throws Exception {
		// The time is taken before the widget exists, so the alarm delay is measured from before
		// the update ran.
		long start = System.currentTimeMillis();
		widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(
				NewsFeedWidgetProvider.class, R.layout.widget);
		TestUtil.runStartedServices(app);
		return start;
	}

	private String widgetText(int id) {
		// Reads the views last applied to the placed widget.
		View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Minutes from start to the next weather update the service scheduled. */
	private long minutesToNextUpdate(long start) {
		// Alarms are matched by the class named in their PendingIntent's saved intent.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
				(AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (WeatherUpdateService.class.getName().equals(shadowOf(alarm.operation)
					.getSavedIntent().getComponent().getClassName())) {
				// Rounds to whole minutes, e.g. an alarm 3,600,400 ms after start gives 60.0067,
				// so 60; the method returns -1 when no alarm targets WeatherUpdateService.
				return Math.round((alarm.triggerAtTime - start) / 60000.0);
			}
		}
		return -1;
	}

	/**
	 * Number of stored forecast rows.
	 */
	private int storedForecasts() {
		Cursor c = app.getContentResolver().query(LocationProvider.Forecasts.CONTENT_URI, null,
				null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void updateStoresForecastOfCurrentCityAndRedrawsWidget() throws Exception {
		StandInServer standIns = StandInServer.start();
		try {
			long start = placeWidgetAndUpdate();
			Cursor c = app.getContentResolver().query(LocationProvider.Forecasts.CONTENT_URI,
					new String[] { "city_name", "weather_tempc", "weather_icon", "forecast4_temphigh" },
					null, null, null);
			assertTrue(c.moveToFirst());
			// A single row for Minsk, with -2 now and the icon path kept as given.
			assertEquals("Minsk", c.getString(0));
			assertEquals(-2, c.getInt(1));
			assertEquals("/ig/images/weather/snow.gif", c.getString(2));
			// The English reply gives 37 F for day 4; the app stores it in Celsius.
			assertEquals(3, c.getInt(3));
			assertEquals(1, c.getCount());
			c.close();
			// The forecast's and the country's own rows are found by their item URIs.
			c = app.getContentResolver().query(LocationProvider.Forecasts.CONTENT_URI,
					new String[] { "forecasts._id", "city_country_id" }, null, null, null);
			c.moveToFirst();
			// The forecast id and its country id from c are each appended to their table's URI,
			// and the single row found must name Minsk and Belarus.
			Cursor row = app.getContentResolver().query(ContentUris.withAppendedId(
					LocationProvider.Forecasts.CONTENT_URI, c.getLong(0)), new String[] { "city_name" },
					null, null, null);
			assertTrue(row.moveToFirst());
			assertEquals("Minsk", row.getString(0));
			row.close();
			row = app.getContentResolver().query(ContentUris.withAppendedId(
					LocationProvider.Countries.CONTENT_URI, c.getLong(1)), new String[] { "country_name" },
					null, null, null);
			assertTrue(row.moveToFirst());
			assertEquals("Belarus", row.getString(0));
			row.close();
			c.close();
			// The widget shows the temperature with a degree sign and the condition Snow; after a
			// successful update, the next one is 60 minutes away.
			assertEquals("-2\u00b0", widgetText(R.id.temperature));
			assertEquals("Snow", widgetText(R.id.weather_details));
			assertEquals(60, minutesToNextUpdate(start));
		} finally {
			standIns.stop();
		}
	}

	@Test
	public void refreshInANewProcessWritesOverTheStoredRow() throws Exception {
		StandInServer standIns = StandInServer.start();
		try {
			placeWidgetAndUpdate();
			// Backdates the stored row by 4 hours and sets 30 degrees, so an overwritten row can
			// be told apart from a kept one.
			ContentValues old = new ContentValues();
			old.put("weather_date", System.currentTimeMillis() - 4 * 3600000L);
			old.put("weather_tempc", 30);
			app.getContentResolver().update(LocationProvider.Forecasts.CONTENT_URI, old, null, null);

			// After endProcess, a fresh update must replace the one row rather than add one: -2, a
			// date within the last hour, and a redrawn widget.
			endProcess();
			WeatherUpdateService.startUpdate(app);
			TestUtil.runStartedServices(app);
			assertEquals(1, storedForecasts());
			Cursor c = app.getContentResolver().query(LocationProvider.Forecasts.CONTENT_URI,
					new String[] { "weather_tempc", "weather_date" }, null, null, null);
			c.moveToFirst();
			assertEquals(-2, c.getInt(0));
			assertTrue(System.currentTimeMillis() - c.getLong(1) < 3600000L);
			c.close();
			assertEquals("-2\u00b0", widgetText(R.id.temperature));
		} finally {
			standIns.stop();
		}
	}

	@Test
	public void unreachableServiceRetriesSoonerAndUnknownCityStoresNothing() throws Exception {
		// With no server running, nothing is stored, the retry is 30 minutes away and the widget
		// shows the service error.
		long start = placeWidgetAndUpdate();
		assertEquals(0, storedForecasts());
		assertEquals(30, minutesToNextUpdate(start));
		assertEquals(app.getString(R.string.widget_error_service), widgetText(R.id.weather_status));

		// All cities are turned off and then only Tokyo is turned on; the widget's weather
		// locations are cleared before the next update.
		ContentValues off = new ContentValues();
		off.put("city_on_weather", 0);
		app.getContentResolver().update(LocationProvider.Cities.CONTENT_URI, off, null, null);
		LocationProvider.setCityOnWeather(app.getContentResolver(),
				LocationProvider.getCityId(app.getContentResolver(), "Japan", "Tokyo"), true);
		WidgetData.getWeatherLocations().clear(app);
		StandInServer standIns = StandInServer.start();
		try {
			start = System.currentTimeMillis();
			// With the server up, Tokyo stores no forecast, yet the next update is back to 60
			// minutes; the widget names Tokyo and shows the service error.
			WeatherUpdateService.startUpdate(app);
			TestUtil.runStartedServices(app);
			assertEquals(0, storedForecasts());
			assertEquals(60, minutesToNextUpdate(start));
			assertEquals("Tokyo", widgetText(R.id.weather_location));
			assertEquals(app.getString(R.string.widget_error_service), widgetText(R.id.weather_status));
		} finally {
			standIns.stop();
		}
	}
}
