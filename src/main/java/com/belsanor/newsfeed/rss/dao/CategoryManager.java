/*
 * Reads and writes category rows and a download_list table through one shared instance that owns a
 * DbManager. init must run with a Context before getInstance returns anything but null; later init
 * calls return the first instance. Deletion skips the row marked is_primary, and
 * removeAllCategories also deletes the feeds of each category it actually removed, then refreshes
 * all widgets.
 */
package com.belsanor.newsfeed.rss.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CategoryManager {
	private DbManager dbHelper;
	private static CategoryManager instance;
	
	private CategoryManager(Context context) {
		dbHelper = new DbManager(context);
	}
	
	public static synchronized CategoryManager init(Context context) {
		if (instance == null) {
			instance = new CategoryManager(context);
		}
		return instance;
	}
	
	public static synchronized CategoryManager getInstance() {
		return instance;
	}

	/**
	 * Categories come back by descending cat_order, highest first; the cursor is closed before
	 * returning.
	 */
	public List<Category> getCategories() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("category");
		Cursor c = qb.query(db, 
							new String[]{
									"_id", 
									"title",
									"color",
									"cat_order"
							}, 
							null, null, null, null, 
							"cat_order desc");
		List<Category> result = new ArrayList<Category>();
		while (c.moveToNext()) {
			result.add(
					new Category(
									c.getInt(0), 
									c.getString(1), 
									c.getInt(2),
									c.getInt(3)
							)
					);
		}
		c.close();
		return result;
	}

	public int addCategory(String title, int color) {
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("color", color);
		// New categories start at order 0, so the descending sort puts them after any with a
		// positive order.
		values.put("cat_order", 0);
		// insert's row id is narrowed to int; SQLite reports a failed insert as -1.
		int catId = (int)dataBase.insert("category",
							null,
							values);
		return catId;
	}
	
	public void editCategory(Category c) {
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", c.getTitle());
		values.put("color", c.getColor());
		values.put("cat_order", c.getOrder());
		dataBase.update("category",
						values,
						"_id = ?", 
						new String[] { String.valueOf(c.getId()) });
	}
	
	/**
	 * Only cat_order is written, using one ContentValues cleared for each row; a category whose id
	 * is not in the table changes nothing.
	 */
	public void updateOrder(List<Category> categories) {
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		for ( Category c : categories) {
			values.clear();
			values.put("cat_order", c.getOrder());
			dataBase.update("category",
						values,
						"_id = ?", 
						new String[] { String.valueOf(c.getId()) });
		}		
	}

	/**
	 * The is_primary = 0 condition keeps the primary category; the result is the number of rows
	 * removed, 0 for the primary category or an unknown id.
	 */
	public int removeCategory(Context context, int id) {
	    int result = 0;
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
		String[] whereArgs = {String.valueOf(id)};
		result = dataBase.delete("category", 
						  "_id = ? AND is_primary = 0", 
						  whereArgs);
        return result;
	}

	public void renamePrimaryCategory(Context context) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("title", context.getString(R.string.uncategorized_title));
		// Every row with is_primary = 1 gets the localized uncategorized title.
		db.update("category",
				values, "is_primary = 1", null);
	}
	
	public void removeAllCategories(Context context) {
		List<Category> categories = getCategories();
		for ( Category category : categories) {
			int result = removeCategory(context, category.getId());
			// Feeds are deleted only when their category row was removed, so the primary category
			// keeps its feeds.
			if ( result > 0) {
				ProviderHelper.deleteFeedByCategoryId(context, category.getId());
			}
		}
		WidgetData.WidgetDataManager.updateAllUI(context);
	}

	
	public void addDownload(String feedId, String url) {
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// The feed id goes into the fileName column, and completeDownload deletes by that same
		// value.
		values.put("fileName", feedId); 
		values.put("url", url);
		// Milliseconds since the epoch.
		values.put("updateTime", new Date().getTime());
		dataBase.insert("download_list",
						null,
						values);		
	}
	
	public void completeDownload(String fileName) {
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
		dataBase.delete("download_list",
						"fileName = ? ",
						new String[] {fileName});		
	}
	
	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getDownloadList() {
		SQLiteDatabase dataBase = dbHelper.getWritableDatabase();
		Cursor c = dataBase.query("download_list",
				new String[] {
					"fileName",
					"url"
				}
				, null, null, null, null, null);
		return c;
	}
}
