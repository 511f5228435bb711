/*
 * Gives the rest of the app static helpers that read and write feeds and news items by building
 * ContentValues and selections and passing them to the content resolver with FeedProvider's URIs.
 * Query helpers walk the returned cursor from first to last row, turn each row into an RssFeed or
 * RssItem, and close the cursor in a finally block, so they return empty results rather than
 * failing when the cursor is null or empty. Write helpers return the provider's row counts, and
 * several of them send change notifications themselves because single-item updates in the provider
 * do not. Statistics helpers combine the provider's grouped count queries into UnreadStat objects.
 */
package com.belsanor.newsfeed.rss.dao.providers;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belsanor.newsfeed.NewsFeedWidgetProvider;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.utils.RssItemHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProviderHelper {

	public static void saveFeed(Context context, RssFeed feed) {
		ContentValues values = new ContentValues();
		// A feed without an update time is stamped with the current time, stored as milliseconds
		// since the epoch.
		values.put("updateTime", (feed.getUpdateTime() == null ? new Date() : feed.getUpdateTime()).getTime());
		values.put("ETag", feed.geteTag());
		values.put("LastModified", feed.getLastModified());
		values.put("on_widget", feed.isOnWidget());
		values.put("title", feed.getTitle());
		values.put("imgUrl", feed.getImageUrl());
		context.getContentResolver().update(FeedProvider.FEEDS_URI, values, "_id = ?", new String[] { String.valueOf(feed.getId()) });
		// Items are bulk inserted only when the list is non-empty; the update broadcast is sent in
		// either case.
		if (feed.getItems() == null || feed.getItems().size() == 0) {
		} else
			saveItems(context, feed.getId(), feed.getItems());
		sendUpdateEvent(context, feed.getId());
	}

	/**
	 * Broadcasts an UPDATE action with the feed id to the widget provider. Because the request
	 * code is fixed at 0 and FLAG_UPDATE_CURRENT is used, each call reuses the same PendingIntent
	 * with its extras replaced by the latest id before it is sent.
	 */
	public static void sendUpdateEvent(Context context, int id) {
		Intent i = new Intent();
		i.setAction("com.belsanor.newsfeed.rss.UPDATE");
		i.setClass(context, NewsFeedWidgetProvider.class);
		i.putExtra("itemId", id);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0 /* no requestCode */, i, PendingIntent.FLAG_UPDATE_CURRENT);

		try {
			pi.send();
		} catch (PendingIntent.CanceledException e) {
			Log.e("NewsFeed", e.getMessage(), e);
		}
	}

	public static int updateFeedHeader(Context context, RssFeed feed) {
		ContentValues values = new ContentValues();
		values.put("title", feed.getTitle());
		values.put("category_id", feed.getCategoryId());
		return context.getContentResolver().update(FeedProvider.FEEDS_URI, values, "_id = ?", new String[] { String.valueOf(feed.getId()) });
	}

	public static int setItemOrders(Context context, int id, boolean value) {
		ContentValues values = new ContentValues();
		values.put("item_order", value);
		return context.getContentResolver().update(FeedProvider.FEEDS_URI, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	public static int updateFeedWidget(Context context, int id, boolean value) {
		ContentValues values = new ContentValues();
		values.put("on_widget", value);
		return context.getContentResolver().update(FeedProvider.FEEDS_URI, values, "_id = ?", new String[] { String.valueOf(id) });
	}

	public static int createFeed(Context context, String title, String url, String img, int catId) {
		ContentValues values = new ContentValues();
		// A feed with no title takes its URL as the title; new feeds start with item_order 1 and
		// appear on the widget.
		values.put("title", title != null ? title : url);
		values.put("url", url);
		values.put("imgUrl", img);
		values.put("category_id", catId);
		values.put("item_order", 1);
		values.put("updateTime", System.currentTimeMillis());
		values.put("on_widget", true);
		Uri result = context.getContentResolver().insert(FeedProvider.FEEDS_URI, values);
		// The id is read from the URI the provider returns, e.g. ".../feeds/7" gives 7.
		return Integer.valueOf(result.getLastPathSegment());
	}

	/**
	 * Converts every item to ContentValues and sends them as one batch to the feed's URI, where
	 * the provider assigns feed_id and inserts them in one transaction.
	 */
	private static void saveItems(Context context, long id, List<RssItem> items) {
		int len = items.size();
		ContentValues[] itemsValues = new ContentValues[len];
		for (int i = 0; i < len; i++) {
			itemsValues[i] = items.get(i).asContentValues();
		}
		Uri result = ContentUris.withAppendedId(FeedProvider.FEEDS_URI, id);
		context.getContentResolver().bulkInsert(result, itemsValues);
	}

	public static void delete(Context context, RssFeed feed) {
		context.getContentResolver().delete(ContentUris.withAppendedId(FeedProvider.FEEDS_URI, feed.getId()), null, null);
	}

	/**
	 * Looks up every feed in the category and deletes each through the provider, which also
	 * removes that feed's items.
	 */
	public static void deleteFeedByCategoryId(Context context, int id) {
		ContentValues values = new ContentValues();
		values.put("category_id", id);
		List<RssFeed> delFeeds = ProviderHelper.getFeeds(context, "category_id = ?", new String[] { String.valueOf(id) });
		for (RssFeed rssFeed : delFeeds) {
			ProviderHelper.delete(context, rssFeed);
		}
	}

	public static List<RssFeed> getAllFeeds(Context context) {
		return getFeeds(context, null, null);
	}

	public static List<RssFeed> getFeeds(Context context, String selection, String[] selectionArgs) {
		List<RssFeed> feeds = new LinkedList<RssFeed>();
		Cursor c = context.getContentResolver().query(FeedProvider.FEEDS_URI, null, selection, selectionArgs, null);
		try {
			if (c != null) {
				// moveToFirst is false on an empty cursor, so the loop body never runs and an
				// empty list is returned.
				boolean isLast = !c.moveToFirst();
				while (!isLast) {
					feeds.add(RssItemHelper.readFeedFromCursor(c));
					isLast = !c.moveToNext();
				}
			}
		} finally {
			if (c != null)
				c.close();
		}
		return feeds;
	}

	/**
	 * Returns the first feed matching the selection, or null when none match; the cursor is closed
	 * by the finally block even on the early return.
	 */
	public static RssFeed lookup(Context context, String selection, String[] selectionArgs) {
		RssFeed result = null;
		Cursor c = context.getContentResolver().query(FeedProvider.FEEDS_URI, null, selection, selectionArgs, null);
		try {
			if (c != null) {
				boolean isLast = !c.moveToFirst();
				if (!isLast) {
					return RssItemHelper.readFeedFromCursor(c);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public static List<RssItem> search(Context context, String text) {
		List<RssItem> result = new ArrayList<RssItem>();
		// the search text is bound as an argument, not spliced into the SQL
		String pattern = "%" + text + "%";
		Cursor c = context.getContentResolver().query(FeedProvider.RSS_ITEM_URI, null,
				"title like ? or desc like ?", new String[] { pattern, pattern },
				"updateTime desc");
		try {
			if (c != null) {
				boolean isLast = !c.moveToFirst();
				while (!isLast) {
					result.add(RssItemHelper.readItemFromCursor(c, context));
					isLast = !c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	public static List<RssItem> searchByGuid(Context context, String guid, int feedId) {
		List<RssItem> result = new ArrayList<RssItem>();
		String query = "guid = ?";
		// A feedId of -1 searches items in all feeds; any other value restricts the match to that
		// feed.
		if (feedId != -1)
			query += " and " + "feed_id" + " = " + String.valueOf(feedId);
		Cursor c = context.getContentResolver().query(FeedProvider.RSS_ITEM_URI, null, query, new String[] { String.valueOf(guid) }, "updateTime desc");
		try {
			if (c != null) {
				boolean isLast = !c.moveToFirst();
				while (!isLast) {
					// Rows are read through the RssItem cursor constructor rather than
					// RssItemHelper, which needs no context.
					result.add(new RssItem(c));
					isLast = !c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * Each row of the unread query is one feed with unread items, so the row count is the number
	 * of such feeds and the summed column 0 is the total unread count, e.g. rows (3, feed 1) and
	 * (2, feed 4) give UnreadStat(2, 5).
	 */
	public static UnreadStat getUnreadMessages(Context context) {
		Cursor c = context.getContentResolver().query(FeedProvider.UNREAD_STAT_URI, null, null, null, null);
		int all = 0;
		int feeds = 0;
		try {
			if (c != null) {
				boolean isLast = !c.moveToFirst();
				while (!isLast) {
					all += c.getInt(0);
					isLast = !c.moveToNext();
				}
				feeds = c.getCount();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return new UnreadStat(feeds, all);
	}

	/**
	 * Builds per-feed statistics in two passes: first the total item count per feed, then the
	 * unread count laid over it. For a feed with 10 items of which 3 are unread the map holds id
	 * to UnreadStat(10, 3); feeds without items are absent, and feeds with no unread items keep 0.
	 */
	public static Map<Integer, UnreadStat> getStatsByFeeds(Context context) {
		Map<Integer, UnreadStat> perFeedMap = new HashMap<Integer, UnreadStat>();
		Cursor c = context.getContentResolver().query(FeedProvider.STAT_BY_FEED_URI, null, null, null, null);

		try {
			if (c != null) {
				boolean isLast = !c.moveToFirst();
				while (!isLast) {
					int count = c.getInt(0);
					int id = c.getInt(1);
					// In this map totalFeeds holds the feed's total item count, not a number of
					// feeds.
					perFeedMap.put(id, new UnreadStat(count, 0));
					isLast = !c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		c = context.getContentResolver().query(FeedProvider.UNREAD_STAT_URI, null, null, null, null);
		try {
			if (c != null) {
				boolean isLast = !c.moveToFirst();
				while (!isLast) {
					int count = c.getInt(0);
					int id = c.getInt(1);
					UnreadStat st = perFeedMap.get(id);
					// Only feeds already seen in the first pass are updated; an unread row for an
					// unknown feed id is skipped.
					if (st != null)
						st.totalUnread = count;

					isLast = !c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return perFeedMap;
	}

	/**
	 * Item updates by id send no notification from the provider, so this helper and the two that
	 * follow notify the item collection URI themselves when a row changed.
	 */
	public static int makeFav(Context context, long id, boolean b) {
		ContentValues values = new ContentValues();
		values.put("fav", b);
		int result = context.getContentResolver().update(ContentUris.withAppendedId(FeedProvider.RSS_ITEM_URI, id), values, null, null);
		if (result > 0) {
			context.getContentResolver().notifyChange(FeedProvider.RSS_ITEM_URI, null);
		}

		return result;
	}

	public static int makeRead(Context context, long id, boolean b) {
		ContentValues values = new ContentValues();
		values.put("read", b);
		int result = context.getContentResolver().update(ContentUris.withAppendedId(FeedProvider.RSS_ITEM_URI, id), values, null, null);
		if (result > 0) {
			context.getContentResolver().notifyChange(FeedProvider.RSS_ITEM_URI, null);
		}

		return result;
	}

	public static int makeExpanded(Context context, long id, boolean b) {
		ContentValues values = new ContentValues();
		values.put("expanded", b);
		int result = context.getContentResolver().update(ContentUris.withAppendedId(FeedProvider.RSS_ITEM_URI, id), values, null, null);
		if (result > 0) {
			context.getContentResolver().notifyChange(FeedProvider.RSS_ITEM_URI, null);
		}

		return result;
	}

	public static RssFeed getFeedHeaders(Context context, int feedId) {
		RssFeed feed = null;
		Uri feedUri = ContentUris.withAppendedId(FeedProvider.FEEDS_URI, feedId);
		Cursor c = null;
		try {
			// Uses the single-feed URI, which returns all columns of that feed; any exception is
			// printed and null is returned, as it is when no row matches.
			c = context.getContentResolver().query(feedUri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				feed = RssItemHelper.readFeedFromCursor(c);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (c != null)
				c.close();
		}
		return feed;
	}

	public static void markRead(Context context, int feed, boolean b) {
		ContentValues values = new ContentValues();
		values.put("read", b);
		// Marks every item of the given feed read or unread through the item collection URI.
		int result = context.getContentResolver().update(FeedProvider.RSS_ITEM_URI, values, "feed_id = ? ", new String[] { String.valueOf(feed) });
		if (result > 0) {
			context.getContentResolver().notifyChange(FeedProvider.RSS_ITEM_URI, null);
		}
	}

	public static void updateFeedCategory(Context context, RssFeed f, int cat) {
		ContentValues values = new ContentValues();
		values.put("category_id", cat);
		context.getContentResolver().update(FeedProvider.FEEDS_URI, values, "_id = ?", new String[] { String.valueOf(f.getId()) });
	}

	public static List<RssItem> get2LastNews(Context context) {
		// The provider passes the sort order after ORDER BY, so the appended "limit 2" caps the
		// result at the two most recent items.
		Cursor c = context.getContentResolver().query(FeedProvider.RSS_ITEM_URI, null, null, null, "updateTime desc limit 2");
		List<RssItem> result = new ArrayList<RssItem>();
		try {
			if (c != null) {
				boolean isLast = !c.moveToFirst();
				while (!isLast) {
					result.add(RssItemHelper.readItemFromCursor(c, context));
					isLast = !c.moveToNext();
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}
	
	/**
	 * Deletes items that are read, not marked favourite and older than the configured number of
	 * hours.
	 */
	public static void removeOldNews(Context context){
		int hours = 8;
		try{
			// The interval is stored as a string preference; a missing or unparsable value leaves
			// the default of 8 hours.
			hours = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("deleteNewsInterval", "8"));
		}catch (Exception e) {
		}
		String where = "updateTime < ? AND read = 1 AND (fav = 0 OR fav IS NULL)";
		// With 8 hours the cutoff is the current time minus 28,800,000 milliseconds.
		String[] args = new String[]{String.valueOf(System.currentTimeMillis() - 3600000L*hours)};
		context.getContentResolver().delete(FeedProvider.RSS_ITEM_URI, where, args);
		
	}

	/**
	 * Pair of counts whose meaning depends on the caller: the number of feeds with unread items
	 * and their total, or one feed's item count and its unread count.
	 */
	public static class UnreadStat {
		public int totalFeeds;
		public int totalUnread;

		public UnreadStat(int totalFeeds, int totalUnread) {
			this.totalFeeds = totalFeeds;
			this.totalUnread = totalUnread;
		}

	}
}
