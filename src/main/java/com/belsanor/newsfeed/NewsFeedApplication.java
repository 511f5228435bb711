/*
 * Prepares process-wide state when the app starts. It sets the webservice user agent, records the
 * system language, and on first run fills the locations database and RSS feeds before starting an
 * RSS update. It then starts the time updates and registers a receiver for configuration and
 * connectivity broadcasts. The language is stored in the "com.belsanor.newsfeed" preferences; when
 * it later differs from the system language, TranslateService is started. The class also keeps the
 * last widget item id in memory and can append timestamped lines to a log file on external
 * storage.
 */
package com.belsanor.newsfeed;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.newsfeed.rss.service.RssUpdateService;
import com.belsanor.newsfeed.rss.service.TranslateService;
import com.belsanor.newsfeed.utils.ConnectivityUtil;
import com.belsanor.newsfeed.weather.WeatherUpdateService;
import com.belsanor.newsfeed.weather.webservice.WebserviceHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NewsFeedApplication extends Application {

	/**
	 * Timestamp prefix for each line that writeLog appends.
	 */
	private static final SimpleDateFormat TIME_STAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Stays -1 until a widget navigation action calls setFeedId; it lives only in memory, so a new
	 * process starts again at -1.
	 */
	private int feedId = -1;

	/**
	 * Static, so it reaches preferences and services only through the Context it is given;
	 * onCreate registers it for exactly the two actions handled here.
	 */
	private static final class StateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d("NewsFeed", TAG + ".onReceive(" + intent + ")");
			if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
				// A configuration change may carry a new locale, so the stored language is
				// compared again and a translation started if it moved.
				saveLanguage(context);
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				final NetworkInfo info = (NetworkInfo) intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Only a Wi-Fi network that is actually connected triggers RSS and weather
				// updates; mobile networks and disconnects do nothing.
				if (info.getType() == ConnectivityManager.TYPE_WIFI
						&& ConnectivityUtil.isConnected(context)) {
					RssUpdateService.startUpdate(context);
					WeatherUpdateService.startUpdate(context);
				}
			}
		}
	}

	private BroadcastReceiver stateReceiver = new StateReceiver();

	private static final String TAG = "NewsFeedApplication";

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("NewsFeed", "NewsFeedApplication.onCreate()");

		WebserviceHelper.prepareUserAgent(this);

		// Runs on every start, so the stored language is always set before any first-run work
		// reads it.
		saveLanguage(this);

		try {

			// The flag is written only after init() returns, so an exception in init leaves it
			// false and the setup is tried again on the next start.
			if (!isLocationsConfigured(this)) {
				Log.d("NewsFeed",
						TAG
								+ ": init Locations database on first startup");
				final LocationInitializer initializer = new LocationInitializer(
						this);
				initializer.init();
				SharedPreferences p = getSharedPreferences("com.belsanor.newsfeed",
						Context.MODE_PRIVATE);
				p.edit().putBoolean("IsWeatherConfigured", true).commit();
			}

			if (!WeatherUpdateService.isRssConfigured(this)) {
				WeatherUpdateService.initRssOnFirstStartup(this);
				// Fills the freshly created feeds at once instead of waiting for the next
				// scheduled update.
				RssUpdateService.startUpdate(this);
			}

		} catch (final Exception e) {
			// The failure is only logged, so the time updates and the receiver below are still set
			// up.
			Log.e("NewsFeed", e.getMessage(), e);
		}

		TimeUpdateService.startUpdate(this);

		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(stateReceiver, filter);
	}

	/**
	 * Appends one line, "<timestamp> <data>", to "<package name>.txt" in the external storage
	 * root; any failure is printed and never reaches the caller.
	 */
	public void writeLog(String data) {
		final StringBuilder sb = new StringBuilder(TIME_STAMP_FORMAT.format(System.currentTimeMillis()));
		sb.append(" ").append(data).append(System.getProperty("line.separator"));
		FileWriter fw = null;
		try {
			String fileName = getPackageName() + ".txt";
			File f = new File(Environment.getExternalStorageDirectory(), fileName);
			fw = new FileWriter(f, true);
			BufferedWriter bos = new BufferedWriter(fw);
			bos.write(sb.toString());
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes the underlying writer again for the case where writing threw before
				// bos.close() ran.
				if (fw != null) fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setFeedId(int feedId) {
		this.feedId = feedId;
	}

	public int getFeedId() {
		return feedId;
	}

	/**
	 * Reads the flag that onCreate sets once location setup has succeeded; false on a fresh
	 * install.
	 */
	public static boolean isLocationsConfigured(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.belsanor.newsfeed", Context.MODE_PRIVATE);
		return preferences.getBoolean("IsWeatherConfigured", false);
	}

	private static final String PREF_LANGUAGE = "language";

	private static String getLanguageConfigured(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.belsanor.newsfeed", Context.MODE_PRIVATE);
		return preferences.getString(PREF_LANGUAGE, null);
	}

	private static void setLanguageConfigured(final Context context,
			final String languageCode) {
		final SharedPreferences preferences = context.getSharedPreferences(
				"com.belsanor.newsfeed", Context.MODE_PRIVATE);
		preferences.edit().putString(PREF_LANGUAGE, languageCode).commit();
	}

	/**
	 * With no stored language, the system language is saved without translating. If it differs
	 * ignoring case, for example saved "en" and system "de", "de" is saved and TranslateService
	 * starts. An equal value changes nothing.
	 */
	private static void saveLanguage(final Context context) {
		final String saved = getLanguageConfigured(context);
		final String system = Locale.getDefault().getLanguage();
		Log.d("NewsFeed", TAG + ".translate() saved: " + saved + " system: "
				+ system);
		if (TextUtils.isEmpty(saved)) {
			setLanguageConfigured(context, system);
		} else if (!system.equalsIgnoreCase(saved)) {
			setLanguageConfigured(context, system);
			context.startService(new Intent(context, TranslateService.class));
		}
	}
}
