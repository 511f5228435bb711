/*
 * Stores per-feed HTTP caching headers, the last-modified value and the entity tag, in one private
 * SharedPreferences file. Each entry is keyed by the feed id as a decimal string and packed as
 * "lastModified;eTag".
 */
package com.belsanor.newsfeed.rss.dao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class FeedPreferense {

	private SharedPreferences preferences;
	
	private static FeedPreferense instance;
	
	/**
	 * The first caller's context fixes the preferences file for the whole process, and later
	 * contexts are ignored.
	 */
	public static FeedPreferense getInstance(Context context) {
		if (instance == null) {
			instance = new FeedPreferense(context);
		}
		return instance;
	}
	
	private FeedPreferense(Context context) {
		preferences = context.getSharedPreferences("FeetPref0.1", Activity.MODE_PRIVATE);
	}
	
	public void updateFeedHeaders(int feedId, String lastModified, String eTag) {
		preferences.edit().putString(String.valueOf(feedId), lastModified + ";" + eTag).commit();
	}

	public FeedPref getPref(int feedId) {
		FeedPref pref = null;
		String prefStr = preferences.getString(String.valueOf(feedId), null);
		if (prefStr != null) {
			// split drops trailing empty strings. "X;" yields one part and an empty eTag, while
			// ";" yields no parts, so getPref returns null.
			String[] ar = prefStr.split(";");
			if (ar.length > 1) {
				pref = new FeedPref(ar[0], ar[1]);
			} else if (ar.length == 1) {
				pref = new FeedPref(ar[0], "");
			}
		}
		return pref;
	}
	
	public static class FeedPref {
		public String lastModified;
		public String eTag;
		
		public FeedPref(String lastModified, String eTag) {
			this.lastModified = lastModified;
			this.eTag = eTag;
		}
	}
}
