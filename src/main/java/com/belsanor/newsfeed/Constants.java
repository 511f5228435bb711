/*
 * App-wide log tag, a verbose logging switch, and shared preference file and key names.
 */
package com.belsanor.newsfeed;

public class Constants {
	public static final String TAG = "NewsFeed";
	public static final boolean LOGV = true;
	public static final String PREFERENCES = "com.belsanor.newsfeed";
	public static final String PREFERENCE_LANGUAGE = "language";
}
