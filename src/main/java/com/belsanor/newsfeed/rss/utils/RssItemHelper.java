/*
 * Maps provider cursor rows to model objects by column name and turns a date into a short age
 * suffix for list rows.
 */
package com.belsanor.newsfeed.rss.utils;

import android.content.Context;
import android.database.Cursor;

import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;

import java.util.Date;

/**
 * Builds feeds and items from provider rows and formats their age.
 */
public class RssItemHelper {

	/**
	 * Reads one row of the feeds table. Flags are true only when stored as 1; item_order 1 means
	 * newest first.
	 */
	public static RssFeed readFeedFromCursor(Cursor c) {
		RssFeed feed = new RssFeed();
		// Every lookup throws IllegalArgumentException when its column is missing, so the cursor
		// must come from a query that returns all these columns.
		feed.setId(c.getInt(c.getColumnIndexOrThrow("_id")));
		feed.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
		feed.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
		feed.setImageUrl(c.getString(c.getColumnIndexOrThrow("imgUrl")));
		// updateTime is read as epoch milliseconds.
		feed.setUpdateTime(new Date(c.getLong(c.getColumnIndexOrThrow("updateTime"))));
		feed.setCategoryId(c.getInt(c.getColumnIndexOrThrow("category_id")));
		feed.setOrder(c.getInt(c.getColumnIndexOrThrow("feed_order")));
		feed.setOnWidget(c.getInt(c.getColumnIndexOrThrow("on_widget")) == 1);
		feed.setDescOrder(c.getInt(c.getColumnIndexOrThrow("item_order")) == 1);
		feed.seteTag(c.getString(c.getColumnIndexOrThrow("ETag")));
		feed.setLastModified(c.getString(c.getColumnIndexOrThrow("LastModified")));
		return feed;
	}

	public static RssItem readItemFromCursor(Cursor c, Context context) {
		// RssItem's cursor constructor reads the item from the cursor's current row.
		return new RssItem(c);
	}

	/**
	 * Text shown after a date: " (now)" within a minute, then minutes, hours and days, e.g.
	 * " (5 min)", " (3 h)", " (2 d)". A date in the future or null gives "".
	 */
	public static String getDateDif(Date date) {
		if (date == null) {
			return "";
		}
		// Integer division truncates toward zero. 119 seconds gives 1 minute, and a date less than
		// a minute in the future still gives 0 and " (now)".
		long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
		if (minutes < 0) {
			return "";
		} else if (minutes == 0) {
			return " (now)";
		} else if (minutes < 60) {
			return " (" + minutes + " min)";
		} else if (minutes < 24 * 60) {
			// Whole units, rounded down: 150 minutes gives " (2 h)" and 3000 minutes gives " (2
			// d)".
			return " (" + minutes / 60 + " h)";
		}
		return " (" + minutes / (24 * 60) + " d)";
	}
}
