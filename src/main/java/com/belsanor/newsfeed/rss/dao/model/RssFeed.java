/*
 * Holds one feed's metadata and its parsed items in memory, and converts part of that metadata
 * into FeedProvider columns. lookup finds a stored feed by its url through ProviderHelper. save
 * updates the row whose _id equals this object's id, writing only the fields produced by
 * asContentValues.
 */
package com.belsanor.newsfeed.rss.dao.model;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class RssFeed {
	private String title;
	private String url;
	private String eTag;
	private String imageUrl;
	private Date updateTime;
	private String lastModified;
	private int id;
	private int categoryId;
	private int order;
	/**
	 * New feeds default to being shown on the widget and to descending order.
	 */
	private boolean onWidget = true;
	private boolean isDescOrder = true;


	/**
	 * getItems returns this same list, and addItem and addItems append to it without any duplicate
	 * check.
	 */
	private final List<RssItem> items = new LinkedList<RssItem>();

	public RssFeed() {
	}

	public RssFeed(String url) {
		if (TextUtils.isEmpty(url) || isHttp(url)) {
			this.url = url;
		} else {
			this.url = new StringBuffer("http://").append(url).toString();
		}
	}

	/**
	 * Unlike the one-argument constructor, this stores url without adding a scheme.
	 */
	public RssFeed(String url, String title, Date updateTime) {
		this.url = url;
		this.title = title;
		this.updateTime = updateTime;
	}

	private boolean isHttp(String url) {
		return url.startsWith("http://", 0)
				|| url.startsWith("https://", 0);
	}

	public String getTitle() {
		return title;
	}

	public List<RssItem> getItems() {
		return items;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void addItem(RssItem item) {
		items.add(item);
	}

	public String getUrl() {
		return url;
	}

	public int getId() {
		return id;
	}

	public String geteTag() {
		return eTag;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void addItems(List<RssItem> itemsList) {
		items.addAll(itemsList);
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setCategoryId(int id) {
		categoryId = id;
	}
	
	public int getCategoryId(){
		return categoryId;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Returns the title, which is null until one is set.
	 */
	public String toString() {
		return title;
	}

	public boolean isOnWidget() {
		return onWidget;
	}

	public void setOnWidget(boolean onWidget) {
		this.onWidget = onWidget;
	}
	
	public boolean isDescOrder() {
		return isDescOrder;
	}
	
	public void setDescOrder(boolean isDescOrder) {
		this.isDescOrder = isDescOrder;
	}
	
	/**
	 * Only updateTime, ETag, LastModified, on_widget, title and imgUrl are written. url,
	 * categoryId, order and isDescOrder are left out, so save never changes them. A null
	 * updateTime is stored as 0.
	 */
	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();
		values.put("updateTime",
				updateTime == null ? 0L : updateTime.getTime());
		values.put("ETag", eTag);
		values.put("LastModified", lastModified);
		values.put("on_widget", onWidget);
		values.put("title", title);
		values.put("imgUrl", imageUrl);
		return values;
	}
	
	public static RssFeed lookup(Context context, String url) {
		String where = "url = ?";
		String[] selectionArgs = new String[] { url };
		return  ProviderHelper.lookup(context, where, selectionArgs);
	
	}
	
	
	/**
	 * id defaults to 0, so calling this before setId targets the row with _id 0.
	 */
	public void save(Context context) {
		String where = "_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(id) };
		context.getContentResolver().update(FeedProvider.FEEDS_URI,
				asContentValues(), where, selectionArgs);
	}

}
