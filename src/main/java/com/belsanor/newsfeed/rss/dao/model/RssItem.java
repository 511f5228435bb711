/*
 * Represents one feed entry, filled either through setters while parsing or from a database cursor
 * row, and converted back to content values for storage. The title is kept as a Spanned built from
 * HTML; the raw HTML is kept only when loaded from a cursor. Equality and hashing use only id,
 * which stays -1 until it is set or loaded. getGuid derives an identifier from the link when none
 * is stored.
 */
package com.belsanor.newsfeed.rss.dao.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.belsanor.newsfeed.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RssItem {

	private String titleHtml;
	private Spanned title;
	private String link;
	private String description;
	private final List<Media> medias =  new ArrayList<Media>();
	private Date date;
	private String author;
	private boolean read;
	private boolean fav;
	private boolean expanded;
	private String guid;

	
	
	/**
	 * If no guid is stored, makeGuid derives one; with no link either, the stored value (null or
	 * empty) is returned.
	 */
	public String getGuid() {
		if (guid == null || guid.length() == 0) {
			makeGuid();
		}
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	private void makeGuid() {
		if (link == null || link.length() <= 0){
			//its bad situation
		} else if (titleHtml == null || titleHtml.length() <= 0) {
			guid = link;
		} else {
			guid = link + description;
		}
		
	}

	/**
	 * -1 marks an item without a database row.
	 */
	private long id = -1;

	public RssItem() {

	}

	public Spanned getTitle() {
		return title;
	}

	public void setTitle(String title) {
		// Converts the HTML to styled text; titleHtml is not updated.
		this.title = Html.fromHtml(title);
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}
	
	public Spanned getDescriptionSpanned(final Context context) {
		if (description != null) {
			// Every embedded image is replaced by R.drawable.empty, so no image is fetched while
			// rendering.
			return Html.fromHtml(description, new Html.ImageGetter() {
				
				@Override
				public Drawable getDrawable(String source) {
					return context.getResources().getDrawable(R.drawable.empty);
				}
			}, null);
		}
		return null;
	}

	public void setDescription(String description, Context context) {
		this.description = description;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Folds the 64-bit id into an int by XOR of its halves. For id -1 the fold gives 0 and the
	 * result is 31, so all unsaved items share one hash and compare equal.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RssItem other = (RssItem) obj;
		if (id != other.id)
			return false;
		return true;
	}
	
	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isRead() {
		return read; 
	}

	public boolean isFav() {
		return fav;
	}

	public void setFav(boolean fav) {
		this.fav = fav;
	}

	/**
	 * Every listed column must exist, or getColumnIndexOrThrow throws. Flags are stored as ints,
	 * where 1 means true, and updateTime holds epoch milliseconds.
	 */
	public RssItem(Cursor c) {
		id = c.getLong(c.getColumnIndexOrThrow("_id"));

		titleHtml = c.getString(c.getColumnIndexOrThrow("title"));

		title = Html.fromHtml(titleHtml);
		link = c.getString(c.getColumnIndexOrThrow("link"));
		description = c.getString(c.getColumnIndexOrThrow("desc"));
		date = new Date(c.getLong(c.getColumnIndexOrThrow("updateTime")));
		read = c.getInt(c.getColumnIndexOrThrow("read")) == 1;
		fav = c.getInt(c.getColumnIndexOrThrow("fav")) == 1;
		expanded = c.getInt(c.getColumnIndexOrThrow("expanded"))== 1;
		author = c.getString(c.getColumnIndexOrThrow("author"));
		guid =  c.getString(c.getColumnIndexOrThrow("guid"));
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}
	
	public void addMedia(Media media) {
		// Null arguments are ignored rather than added.
		if (media != null)
			medias.add(media);
	}
	
	public void addMedia(List<Media> media) {
		if (media != null)
			medias.addAll(media);
	}
	
	/**
	 * Returns the live list, so callers' changes affect this item.
	 */
	public List<Media> getMedias() {
		return medias;
	}
	
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
	public boolean isExpanded() {
		return expanded;
	}
	
	
	/**
	 * A null date is stored as the current time, an empty title falls back to the link, and a null
	 * description becomes "". fav, expanded, author and id are not written, and getGuid may
	 * generate the guid here.
	 */
	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();
		values.put("updateTime", date == null ? System
				.currentTimeMillis() : date.getTime());
		values.put("title", TextUtils.isEmpty(title)?link:title.toString());
		values.put("desc",description==null?"":description);
		values.put("link", link);
		values.put("read", read);
		values.put("guid",getGuid());
		return values;
	}
	
	

}
