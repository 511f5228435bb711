/*
 * Logging helpers that write under the tag "NewsFeed" and put "AlarmClock" in front of each
 * message, optionally with an exception's stack trace.
 */
package com.belsanor.newsfeed.alarm;

import android.util.Log;

class AlarmLog {
	static final boolean LOGV = false;

	public static final String LOG_TAG = "AlarmClock";

	static void v(String logMe) {
		Log.v("NewsFeed", LOG_TAG + " " + logMe);
	}

	static void e(String logMe) {
		Log.e("NewsFeed", LOG_TAG + " " + logMe);
	}

	static void e(String logMe, Exception ex) {
		Log.e("NewsFeed", LOG_TAG + " " + logMe, ex);
	}

}
