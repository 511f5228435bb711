/*
 * Exposes the app's SQLite news store to content resolvers, mapping each content URI to the feeds,
 * rss_items or medias table, or to grouped per-feed counts. A static UriMatcher turns every
 * incoming URI into one of seven codes, and each operation switches on that code, throwing
 * IllegalArgumentException for anything it does not handle. All database access goes through the
 * DataBaseManager created in onCreate, so that call must happen before any other operation. Writes
 * to single feeds and items notify observers on the affected URIs, and cursors from the plain
 * feeds and items queries are registered for those notifications.
 */
package com.belsanor.newsfeed.rss.dao.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.belsanor.newsfeed.rss.dao.DataBaseManager;

public class FeedProvider extends ContentProvider {
	/**
	 * Must match the authority used in every URI below and in the matcher; a URI with another
	 * authority falls through to the "Unknown URI" branch.
	 */
	private static String AUTHORITY = "com.belsanor.newsfeed.rss.providers.rss";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	private static String PATH_FEEDS = "feeds";
	private static String PATH_ITEMS = "items";
	private static String PATH_UNREAD = "unread";
	private static String PATH_MEDIA = "media";
	private static String PATH_STAT_BY_FEEDS = "statsByFeeds";

	public static final Uri FEEDS_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_FEEDS);
	public static final Uri RSS_ITEM_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_ITEMS);
	public static final Uri UNREAD_STAT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_UNREAD);
	public static final Uri STAT_BY_FEED_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_STAT_BY_FEEDS);
	public static final Uri MEDIA_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH_MEDIA);

	/**
	 * Match codes returned by uriMatcher; the values only need to be distinct, since they are
	 * compared in the switch statements and never stored.
	 */
	private static final int CODE_FEEDS = 1;
	private static final int CODE_FEED_ID = 2;
	private static final int CODE_ITEMS = 3;
	private static final int CODE_UNREAD = 4;
	private static final int CODE_ITEM = 5;
	private static final int CODE_MEDIAS = 6;
	private static final int STATS_BY_FEEDS = 7;

	/**
	 * Paths ending in "/#" match only a numeric last segment, so "feeds/12" gives CODE_FEED_ID
	 * while "feeds/abc" gives NO_MATCH and ends in an exception.
	 */
	private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, PATH_FEEDS, CODE_FEEDS);
		uriMatcher.addURI(AUTHORITY, PATH_FEEDS + "/#", CODE_FEED_ID);

		uriMatcher.addURI(AUTHORITY, PATH_ITEMS, CODE_ITEMS);
		uriMatcher.addURI(AUTHORITY, PATH_ITEMS + "/#", CODE_ITEM);

		uriMatcher.addURI(AUTHORITY, PATH_UNREAD, CODE_UNREAD);

		uriMatcher.addURI(AUTHORITY, PATH_MEDIA, CODE_MEDIAS);

		uriMatcher.addURI(AUTHORITY, PATH_STAT_BY_FEEDS, STATS_BY_FEEDS);
	}

	private DataBaseManager dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deleteRes = 0;
		switch (uriMatcher.match(uri)) {
		case CODE_FEED_ID:
			int id;
			// A feed is deleted only when no selection is passed; with a selection nothing is
			// removed and 0 is returned.
			if (selection == null) {
				id = Integer.valueOf(uri.getLastPathSegment());
				deleteRes = deleteFeed(id);
			}
			break;
		case CODE_ITEMS:
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			deleteRes = db.delete("rss_items", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return deleteRes;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CODE_FEEDS:
			return "vnd.android.cursor.dir/vnd.feeds";
		case CODE_FEED_ID:
			return "vnd.android.cursor.item/vnd.feed";
		case CODE_ITEMS:
			return "vnd.android.cursor.dir/vnd.item";
		case CODE_MEDIAS:
			return "vnd.android.cursor.dir/vnd.media";
		case CODE_ITEM:
			return "vnd.android.cursor.item/vnd.item";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case CODE_FEED_ID:
			// Segment 1 is the id, e.g. "feeds/12" has segments ["feeds", "12"], so every item is
			// tied to feed 12 whatever feed_id it carried.
			long feedId = Long.valueOf(uri.getPathSegments().get(1));
			db.beginTransaction();
			try {
				int numValues = values.length;
				for (int i = 0; i < numValues; i++) {
					values[i].put("feed_id", feedId);
					// Returning here skips setTransactionSuccessful, so the finally block ends the
					// transaction and rolls back the rows already inserted.
					if (db.insert("rss_items", null, values[i]) < 0)
						return 0;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// Only reached after a commit, so observers of the feed URI hear about the new items
			// once per batch.
			getContext().getContentResolver().notifyChange(uri, null);
			return values.length;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri res = null;
		switch (uriMatcher.match(uri)) {
		case CODE_FEEDS:
			res = insertFeedHeader(values);
			break;
		case CODE_FEED_ID:
			long id = Long.valueOf(uri.getPathSegments().get(1));
			res = insertFeedItem(id, values);
			break;
		case CODE_MEDIAS:
			res = insertMedia(values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return res;
	}

	private Uri insertMedia(ContentValues values) {
		Uri resulturi = null;
		if (values != null) {
			long rowId = dbHelper.getWritableDatabase().insert("medias", null, values);
			// SQLiteDatabase.insert returns -1 on failure, in which case null is returned instead
			// of an item URI.
			if (rowId > 0) {
				resulturi = ContentUris.withAppendedId(MEDIA_URI, rowId);
			}
		}
		return resulturi;
	}

	/**
	 * Removes the feed row and then all its items; the count returned covers the feed row only,
	 * not the items removed.
	 */
	private int deleteFeed(int id) {
		Uri result = null;
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
		int count = dataBase.delete("feeds", "_id = ?", new String[] { String.valueOf(id) });
		dataBase.delete("rss_items", "feed_id = ?", new String[] { String.valueOf(id) });
		result = ContentUris.withAppendedId(FEEDS_URI, id);
		getContext().getContentResolver().notifyChange(result, null);
		return count;
	}

	private Uri insertFeedHeader(ContentValues values) {
		Uri result = null;
		if (values == null)
			return null;
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
		// SQLite REPLACE inserts the row, or deletes a row that breaks a uniqueness constraint and
		// inserts this one in its place, which gives it a new row id.
		long rowId = dataBase.replace("feeds", null, values);
		if (rowId > 0) {
			result = ContentUris.withAppendedId(FEEDS_URI, rowId);
			getContext().getContentResolver().notifyChange(result, null);
		}

		return result;
	}

	/**
	 * The feed id from the URI overwrites any feed_id in the values, and both the new item URI and
	 * the owning feed URI are notified.
	 */
	private Uri insertFeedItem(long id, ContentValues values) {
		Uri result = null;
		if (values == null)
			return null;

		values.put("feed_id", id);
		long rowId = dbHelper.getWritableDatabase().insert("rss_items", null, values);
		if (rowId > 0) {
			result = ContentUris.withAppendedId(RSS_ITEM_URI, rowId);
			getContext().getContentResolver().notifyChange(result, null);
			Uri feedUri = ContentUris.withAppendedId(FEEDS_URI, id);
			getContext().getContentResolver().notifyChange(feedUri, null);
		}

		return result;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DataBaseManager(getContext());
		return true;
	}

	public void deleteAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("rss_items", null, null);
		db.delete("feeds", null, null);
		db.close();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
		case CODE_FEEDS:
			qb.setTables("feeds");
			break;
		case CODE_FEED_ID:
			// The single-feed query ignores the caller's projection, selection and sort order and
			// returns every column of that feed row.
			int feedId = Integer.valueOf(uri.getLastPathSegment());
			SQLiteDatabase dataBase = dbHelper.getReadableDatabase();
			return dataBase.query("feeds", null, "_id = ?", new String[] { String.valueOf(feedId) }, null, null,
					null);
		case CODE_ITEMS:
			qb.setTables("rss_items");
			break;
		case CODE_UNREAD:
			return getUnread();
		case CODE_MEDIAS:
			return getMedia(selection, selectionArgs);
		case STATS_BY_FEEDS:
			return getStatsByFeeds();
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// Only the builder-based cursors are registered here, so the single-feed, unread, media
		// and stats cursors are not refreshed by change notifications.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Returns one row per feed that has items: column 0 is its total item count, column 1 its
	 * feed_id.
	 */
	private Cursor getStatsByFeeds() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("rss_items", new String[] { "count(_id)", "feed_id" }, null, null,
				"feed_id", null, null);
		return c;
	}

	private Cursor getMedia(String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("medias", null, selection, selectionArgs, null, null, null);
		return c;
	}

	private Cursor getUnread() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Same grouping as the per-feed stats but counting only items with read = 0, so feeds
		// without unread items produce no row.
		Cursor c = db.query("rss_items", new String[] { "count(_id)", "feed_id" },
				"read = 0", null, "feed_id", null, null);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int updateRes = 0;
		int itemId;
		switch (uriMatcher.match(uri)) {
		case CODE_FEEDS:
			updateRes = dbHelper.getWritableDatabase().update("feeds", values, selection, selectionArgs);
			break;
		case CODE_ITEM:
			itemId = Integer.valueOf(uri.getLastPathSegment());
			SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
			updateRes = dataBase.update("rss_items", values, "_id = ? ", new String[] { String.valueOf(itemId) });
			break;
		case CODE_ITEMS:
			updateRes = dbHelper.getWritableDatabase().update("rss_items", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(RSS_ITEM_URI, null);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return updateRes;
	}

}
