package com.belsanor.newsfeed;

import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.downloader.DownloadManager;
import com.belsanor.newsfeed.weather.WeatherUpdateService;
import com.belsanor.newsfeed.weather.webservice.GoogleForecastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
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
		app = (NewsFeedApplication) RuntimeEnvironment.getApplication();
		TestUtil.finishBackgroundWork();
	}

	@After
	public void endProcess() throws Exception {
		TestUtil.finishBackgroundWork();
		set(CategoryManager.class, "instance", null);
		set(DownloadManager.class, "instance", null);
		set(GoogleForecastManager.class, "_instance", null);
		set(WeatherUpdateService.class, "sRssInitRunning", false);
		set(WeatherUpdateService.class, "sThreadRunning", false);
		set(WidgetData.WidgetDataManager.class, "sLoaded", false);
		((List<?>) field(WidgetData.WidgetDataManager.class, "sWidgets").get(null)).clear();
		WidgetData.getClockLocations().clear(app);
		WidgetData.getWeatherLocations().clear(app);
	}

	private static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void set(Class<?> cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}
}
