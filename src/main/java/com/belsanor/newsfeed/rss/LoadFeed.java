/*
 * Queries the item provider for one feed on a background thread and turns each row into an
 * RssItem. On the UI thread it then replaces the adapter's contents with the result before
 * notifying the handler, so by the time the message arrives the adapter is already refilled.
 */
package com.belsanor.newsfeed.rss;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.belsanor.newsfeed.rss.adapter.RssAdapter;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.utils.RssItemHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads one feed's items off the UI thread. Parameters are the feed id and 1 for newest first or
 * 0 for oldest first. The adapter is refilled, then msgWhat is sent to the handler.
 */
public class LoadFeed extends AsyncTask<Integer, Void, List<RssItem>> {
	private final RssAdapter adapter;
	private final Handler handler;
	private final int msgWhat;

	public LoadFeed(RssAdapter adapter, Handler handler, int msgWhat) {
		this.adapter = adapter;
		this.handler = handler;
		this.msgWhat = msgWhat;
	}

	@Override
	protected List<RssItem> doInBackground(Integer... params) {
		// Any value other than 1 sorts oldest first. execute must be given two values, or
		// params[1] throws.
		String order = params[1] == 1 ? "updateTime desc" : "updateTime asc";
		List<RssItem> items = new ArrayList<RssItem>();
		Cursor c = adapter.getContext().getContentResolver().query(FeedProvider.RSS_ITEM_URI,
				null, "feed_id = ?", new String[] { String.valueOf(params[0]) }, order);
		if (c != null) {
			while (c.moveToNext()) {
				items.add(RssItemHelper.readItemFromCursor(c, adapter.getContext()));
			}
			c.close();
		}
		return items;
	}

	@Override
	protected void onPostExecute(List<RssItem> items) {
		// Clearing first drops the items of an earlier load, so the adapter holds exactly this
		// feed's rows, and none when the result is empty.
		adapter.clear();
		adapter.addAll(items);
		handler.sendEmptyMessage(msgWhat);
	}
}
