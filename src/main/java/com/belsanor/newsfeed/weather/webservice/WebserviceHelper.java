/*
 * Wraps HTTP GET requests to the weather service. prepareUserAgent must run once first to fill the
 * shared user-agent string. queryApiStream then opens each URL with that header and turns every
 * failure into Forecast.ParseException, so callers handle a single exception type.
 */
package com.belsanor.newsfeed.weather.webservice;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.weather.webservice.GoogleForecast.Forecast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP access to the weather web service, sent with this application's user agent.
 */
public class WebserviceHelper {

	/**
	 * Stays null when prepareUserAgent never ran or the package lookup failed.
	 */
	private static String sUserAgent = null;

	/**
	 * Fills template_user_agent with the package name and version name.
	 */
	public static void prepareUserAgent(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			sUserAgent = String.format(context.getString(R.string.template_user_agent),
					info.packageName, info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("NewsFeed", "Couldn't find package information", e);
		}
	}

	/**
	 * Returns the body of a GET request. Any status but 200 and any I/O failure throw, so callers
	 * can tell an unreachable service from an empty answer.
	 */
	public static InputStream queryApiStream(String url) throws Forecast.ParseException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", sUserAgent);
			// getResponseCode sends the request and waits for the status line, so network failures
			// surface here as IOException.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new Forecast.ParseException("Invalid response from server: " + status, null);
			}
			// The caller receives the open stream and is responsible for closing it.
			return connection.getInputStream();
		} catch (IOException e) {
			throw new Forecast.ParseException("Problem communicating with API", e);
		}
	}
}
