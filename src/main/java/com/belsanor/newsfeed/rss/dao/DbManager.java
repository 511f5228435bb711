/*
 * Creates and versions the SQLite database behind two tables: categories (title, order, color,
 * primary flag) and a download list (feed url, file name, update time). The column names are
 * public constants, so other code can query the same schema. onUpgrade reuses onCreate, so the
 * schema and the seed row are defined in one place.
 */
package com.belsanor.newsfeed.rss.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.provider.BaseColumns;

import com.belsanor.newsfeed.R;

public class DbManager extends SQLiteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run on existing installs, and that wipes both tables.
	 */
	private static final int DATABASE_VERSION = 10;
	private static final String DATABASE_NAME = "com.belsanor.newsfeed.rss.categories";
	public static final String CATEGORY_TABLE = "category";
	public static final String CATEGORY_ID = BaseColumns._ID;
	public static final String CATEGORY_TITLE = "title";
	public static final String CATEGORY_ORDER = "cat_order";
	public static final String CATEGORY_COLOR = "color";
	public static final String CATEGORY_PRIMARY = "is_primary";
	
	public static final String DOWNLOAD_TABLE = "download_list";
	public static final String DOWNLOAD_ID = BaseColumns._ID;
	public static final String DOWNLOAD_FEED_URL = "url";
	public static final String DOWNLOAD_FILE_NAME = "fileName";
	public static final String DOWNLOAD_UPDATE_TIME = "updateTime";
	
	/**
	 * Kept only so onCreate, including the call from onUpgrade, can read the default category
	 * title from resources.
	 */
	private Context context;

	public DbManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(CATEGORY_TABLE).append(" (");
		// AUTOINCREMENT keeps deleted category ids from being handed out again. After the seed row
		// with id 0, the next insert gets id 1.
		sb.append(CATEGORY_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
		// LOCALIZED is Android's locale-aware collation, so sorting or comparing by title follows
		// the device language.
		sb.append(CATEGORY_TITLE).append(" TEXT COLLATE LOCALIZED,");
		sb.append(CATEGORY_ORDER).append(" INTEGER,");
		sb.append(CATEGORY_COLOR).append(" INTEGER,");
		sb.append(CATEGORY_PRIMARY).append(" INTEGER NOT NULL DEFAULT 0)");

		db.execSQL(sb.toString());
		
		sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(DOWNLOAD_TABLE).append(" (");
		// A plain INTEGER PRIMARY KEY aliases the rowid, so unlike in the category table, a freed
		// id can be given to a later row.
		sb.append(DOWNLOAD_ID).append(" INTEGER PRIMARY KEY,");
		sb.append(DOWNLOAD_FILE_NAME).append(" TEXT,");
		sb.append(DOWNLOAD_FEED_URL).append(" TEXT, ");
		sb.append(DOWNLOAD_UPDATE_TIME).append(" INTEGER)");

		db.execSQL(sb.toString());
		
		// Every new database starts with one primary category, id 0, gray, at order 0. Its title
		// is read from resources once, in the locale current at creation.
		ContentValues values = new ContentValues();
		values.put(CATEGORY_ID, 0);
		values.put(CATEGORY_TITLE, context.getString(R.string.uncategorized_title));
		values.put(CATEGORY_COLOR, Color.GRAY);
		values.put(CATEGORY_ORDER, 0);
		values.put(CATEGORY_PRIMARY, 1);
		
		db.insert(CATEGORY_TABLE, null, values);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each version change discards all categories and download entries instead of migrating
		// them. onCreate then rebuilds both tables and the default category.
		db.execSQL("DROP TABLE IF EXISTS " + CATEGORY_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + DOWNLOAD_TABLE);
		onCreate(db);
	}

}
