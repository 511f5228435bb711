/*
 * SQLiteOpenHelper for the feeds database, which creates three tables: feeds, their rss_items, and
 * the medias attached to items. Column names are public constants for queries elsewhere. Any
 * version change drops all three tables and recreates them empty, so stored feeds, items and media
 * are lost on upgrade.
 */
package com.belsanor.newsfeed.rss.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DataBaseManager  extends SQLiteOpenHelper {	
	private static final String DATABASE_NAME = "com.belsanor.newsfeed.rss.feeds";	
	/**
	 * Raising this value makes onUpgrade run on existing installs and wipe the three tables.
	 */
	private static final int DATABASE_VERSION = 18;
	
	public static final String FEEDS_TABLE = "feeds";
	
	// Feeds table column names
	public static final String FEED_ID = BaseColumns._ID;
	public static final String FEED_TITLE = "title";
	public static final String FEED_URL = "url";
	public static final String FEED_ETAG = "ETag";
	public static final String FEED_LAST_MODIFIED = "LastModified";
	public static final String FEED_IMG_URL = "imgUrl";
	public static final String FEED_UPDATE_TIME = "updateTime";
	public static final String FEED_CATEGORY = "category_id";
	public static final String FEED_ORDER = "feed_order";
	public static final String FEED_SHOW_ON_WIDGET = "on_widget";
	public static final String FEED_ITEM_ORDER = "item_order";

	public static final String RSS_ITEM_TABLE = "rss_items";
	/**
	 * _id follows BaseColumns, the column name Android's cursor adapters expect.
	 */
	public static final String RSS_ITEM_ID = BaseColumns._ID;
	public static final String RSS_ITEM_TITLE = "title";
	public static final String RSS_ITEM_UPDATE_TIME = "updateTime";
	public static final String RSS_ITEM_LINK = "link";
	public static final String RSS_ITEM_DESC = "desc";
	public static final String RSS_ITEM_PARENT = "feed_id";
	public static final String RSS_ITEM_READ = "read";
	public static final String RSS_ITEM_FAV = "fav";
	public static final String RSS_ITEM_EXPANDED = "expanded";
	public static final String RSS_ITEM_AUTHOR = "author";
	public static final String RSS_ITEM_GUID = "guid";

	public static final String MEDIA_TABLE = "medias";
	public static final String MEDIA_TYPE = "type";
	public static final String MEDIA_URL = "url";
	public static final String MEDIA_ITEM_ID = "item_id";

	
	public DataBaseManager(Context context) { 
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because url is UNIQUE ON CONFLICT IGNORE, a second insert with an existing URL is
		// dropped without error, so each feed URL appears only once.
		db.execSQL("CREATE TABLE " + 
					FEEDS_TABLE + 
					" ("+FEED_ID+" INTEGER PRIMARY KEY," +
					FEED_TITLE+" TEXT COLLATE LOCALIZED," +
					FEED_UPDATE_TIME+" INTEGER, "+
					FEED_URL+" TEXT UNIQUE ON CONFLICT IGNORE," +
					FEED_ETAG+" TEXT," +
					FEED_LAST_MODIFIED+" TEXT," +
					FEED_IMG_URL+" TEXT," +
					FEED_CATEGORY+" INTEGER," +
					FEED_ORDER+" INTEGER," +
					FEED_SHOW_ON_WIDGET + " BOOLEAN," +
					FEED_ITEM_ORDER+" BOOLEAN" +
					");");		
		// Items are deduplicated on two columns: an insert whose link or guid matches an existing
		// row is dropped without error.
		db.execSQL("CREATE TABLE " + 
				RSS_ITEM_TABLE + 
				" ("+RSS_ITEM_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
				RSS_ITEM_TITLE+" TEXT COLLATE LOCALIZED," +
				RSS_ITEM_UPDATE_TIME+" INTEGER," +
				RSS_ITEM_LINK+" TEXT UNIQUE ON CONFLICT IGNORE," +
				RSS_ITEM_DESC+" TEXT COLLATE LOCALIZED," +
				RSS_ITEM_PARENT+" INTEGER, "+
				RSS_ITEM_READ+" BOOLEAN, "+
				RSS_ITEM_FAV+" BOOLEAN, "+
				RSS_ITEM_EXPANDED+" BOOLEAN, "+
				RSS_ITEM_AUTHOR+" TEXT,"+
				RSS_ITEM_GUID+" TEXT UNIQUE ON CONFLICT IGNORE"+
				");");		
		// Media URLs are unique in the same way, and each media row points to its item by id, with
		// a cascade delete declared on that reference.
		db.execSQL("CREATE TABLE " + 
				MEDIA_TABLE + 
				" ("+BaseColumns._ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
				MEDIA_URL+" TEXT UNIQUE ON CONFLICT IGNORE," +
				MEDIA_TYPE+" TEXT," +
				MEDIA_ITEM_ID+" INTEGER REFERENCES "+RSS_ITEM_TABLE+" ON DELETE CASCADE"+
				");");		
	}	
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Old versions are not migrated; whatever oldVersion is, the tables are rebuilt from
		// scratch.
		db.execSQL("DROP TABLE IF EXISTS " + FEEDS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + RSS_ITEM_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + MEDIA_TABLE);
		onCreate(db);
	}
}
