/*
 * Shows the stored items of one feed in a list and keeps that list in step with the content
 * provider. onCreate reads the feed id from the launching intent and loads the feed headers. It
 * then fills the adapter through LoadFeed and registers an observer on the feed's URI. When rows
 * change, the observer queries the newer items and hands them to the main-thread handler, which
 * places them according to the feed's sort order. The same handler shows and hides the progress
 * view, and the first hide may start an update-on-open. A second handler redraws the rows every
 * two minutes, while menu actions reload, re-sort, mark items read or unread, or re-read the feed
 * through RunUpdateFeed.
 */
package com.belsanor.newsfeed.rss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.rss.adapter.RssAdapter;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.ContentStorage;
import com.belsanor.newsfeed.rss.dao.RssChanelReader;
import com.belsanor.newsfeed.rss.dao.downloader.DownloadManager;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.rss.utils.RssItemHelper;
import com.belsanor.newsfeed.utils.ConnectivityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FeedActivity extends Activity {
	/**
	 * Runs the feed re-read off the main thread; it touches no list row itself and only closes the
	 * progress dialog when done.
	 */
	private class RunUpdateFeed extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Only feedId is kept between calls, so the headers are fetched again here; if the
			// feed row is gone, nothing is read.
			RssFeed feed = ProviderHelper.getFeedHeaders(FeedActivity.this, feedId);
			if (feed != null)
				RssChanelReader.readNews(FeedActivity.this, feed);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// _progressDlg is still null when no dialog was ever shown, as when the task is
			// started by checkUpdateOnOpen.
			if (_progressDlg != null)
				_progressDlg.dismiss();

			super.onPostExecute(result);
		}
	
	}
	/**
	 * Read in onCreate; written by buildIntent and by the shortcut intent built in setupShortcut.
	 */
	public static final String KEY_FEED_ID = "feedId";

	public static Intent buildIntent(Context context, int feedId) {
		Intent intent = new Intent(context, FeedActivity.class);
		intent.putExtra(KEY_FEED_ID, feedId);
		return intent;
	}

	/**
	 * These share the handler's what codes with ACTION_ADD_FEED (0) and ACTION_ADD_ITEM (1), so
	 * all four values must stay distinct. ACTION_HIDE_PROGRESS is handed to LoadFeed as an
	 * argument.
	 */
	public static final int ACTION_HIDE_PROGRESS = 2;
	public static final int ACTION_SHOW_PROGRESS = 3;

	/**
	 * It is built with the main-thread handler, so onChange, including its query, runs on that
	 * thread.
	 */
	private class ItemsContentObserver extends ContentObserver {

		public ItemsContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// The highest id in the list is the cutoff: with rows 5, 9 and 7 listed, the query
			// asks for _id > 9.
			long maxId = 0;
			for (int i = 0; i < adapter.getCount(); i++)
				maxId = Math.max(maxId, adapter.getItem(i).getId());
			String lastId = String.valueOf(maxId);
			
			// Fetches only rows stored after every listed item, oldest first. With an empty list
			// it passes "0", which brings in every item of the feed.
			Cursor cursor = FeedActivity.this.getContentResolver().query(
					FeedProvider.RSS_ITEM_URI, null, "feed_id = ? and _id > ? ",
					new String[] { String.valueOf(feedId), lastId }, "updateTime asc");
			List<RssItem> items = new ArrayList<RssItem>(cursor.getCount());
			while (cursor.moveToNext()) {
				RssItem item = RssItemHelper.readItemFromCursor(cursor, FeedActivity.this);
				items.add(item);
			}
			cursor.close();
			// The items reach the adapter through the handler, in a later turn of the message
			// loop.
			Message msg = new Message();
			msg.what = ACTION_ADD_ITEM;
			msg.obj = items;
			handler.sendMessage(msg);
		}
	
	}

	private static final int ACTION_ADD_FEED = 0;
	private static final int ACTION_ADD_ITEM = 1;
	private static final int MENU_FEEDS = 0;
	private static final int MENU_UPDATE = 1;
	private static final int MENU_CREATE_SHORTCUT = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_MARK_AS_READ = 4;
	private static final int MENU_MARK_AS_UNREAD = 5;
	private static final int MENU_SHOW_ALL = 6;
	private static final int MENU_SORT_BY_OLDEST = 7;
	private static final int MENU_SORT_BY_NEWEST = 8;

	private static final String PROGRESS_DIALOG_SHOWING = "com.belsanor.newsfeed.FeedActivity:ProgressDialogShowing";
	private RssAdapter adapter;
	private RssFeed feed = null;
	private int feedId;
	private ListView listView;
	private ProgressDialog _progressDlg = null;
	private ItemsContentObserver observer;

	/**
	 * The value is in milliseconds and is shared by the first post in onCreate and each re-post.
	 */
	private final int UPDATE_TIME = 2 * 60 * 1000;

	/**
	 * Re-posts itself every UPDATE_TIME ms (2 * 60 * 1000 = 120000, two minutes) and redraws the
	 * rows each time. The cycle ends once the activity is finishing or destroyed.
	 */
	private Handler updateTimeHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (!isFinishing()) {
				if (adapter != null) {
					adapter.notifyDataSetInvalidated();
				}
				// The next post is made only while the activity is not finishing. onDestroy also
				// removes any pending message 0, so the chain cannot outlive the activity.
				updateTimeHandler.sendEmptyMessageDelayed(0, UPDATE_TIME);
			}
		};
	};

	/**
	 * used to update adapter from thread
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			Log.d("NewsFeed", "handleMessage: " + feedId);
			if (msg.what == ACTION_ADD_FEED) {
				// nothing to do
			} else if (msg.what == ACTION_ADD_ITEM) {
				findViewById(R.id.progress).setVisibility(View.GONE);
				List<RssItem> items = (List<RssItem>) msg.obj;
				// Items come oldest first: newest first puts each on top, oldest first adds each at
				// the bottom.
				for (RssItem item : items) {
					if (feed.isDescOrder())
						adapter.insert(item, 0);
					else
						adapter.add(item);
				}
				findViewById(R.id.progress).setVisibility(View.GONE);
			} else if (msg.what == ACTION_HIDE_PROGRESS) {
				findViewById(R.id.progress).setVisibility(View.GONE);
				// The first ACTION_HIDE_PROGRESS, whoever sends it, clears onstart, so
				// checkUpdateOnOpen runs at most once per activity instance. Later hides, such as
				// those after re-sorting, only hide the progress view.
				if (onstart) {
					onstart = false;
					checkUpdateOnOpen();
				}
			} else if (msg.what == ACTION_SHOW_PROGRESS) {
				findViewById(R.id.progress).setVisibility(View.VISIBLE);
			}
		};
	};
	private boolean onstart = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_feed_view);
		CategoryManager.init(this);
		DownloadManager.init(this);
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getExtras() != null) {
				if (intent.getExtras().containsKey(KEY_FEED_ID))
					feedId = intent.getExtras().getInt(KEY_FEED_ID);
			}
		}
		// With no extra, feedId keeps its default of 0, which is treated as no feed.
		if (feedId == 0) {
			finish();
		} else {
			feed = ProviderHelper.getFeedHeaders(this, feedId);
			// finish() does not return early, so the setup stays in the else branch. When
			// finishing, adapter stays null, which the redraw handler checks for.
			if (feed == null) {
				finish();
			} else {
				adapter = new RssAdapter(this, R.layout.rss_item);
				establishListView();
				// notifyForDescendants is true, so changes to any URI under this feed's URI also
				// fire onChange.
				this.getContentResolver().registerContentObserver(
						ContentUris.withAppendedId(FeedProvider.FEEDS_URI,
								feedId), true,
						observer = new ItemsContentObserver(handler));
				// The second argument encodes the order: 1 for newest first, 0 for oldest first.
				new LoadFeed(adapter, handler, ACTION_HIDE_PROGRESS).execute(
						feedId, feed.isDescOrder() ? 1 : 0);
				updateTimeHandler
						.sendEmptyMessageDelayed(0, UPDATE_TIME);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only records whether the dialog was visible; the dialog itself is not saved.
		outState.putBoolean(PROGRESS_DIALOG_SHOWING, ((_progressDlg != null) && _progressDlg.isShowing()));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		boolean showingProgress = savedInstanceState
				.getBoolean(PROGRESS_DIALOG_SHOWING);
		if (showingProgress) {
			// In a recreated activity the field starts as null, so the dialog reappears only if
			// this instance has already created one.
			if (_progressDlg != null)
				_progressDlg.show();
		}
	}

	@Override
	protected void onDestroy() {
		// observer is null when onCreate finished early, so there is nothing to unregister.
		if (observer != null)
			this.getContentResolver().unregisterContentObserver(observer);
		updateTimeHandler.removeMessages(0);

		super.onDestroy();
	}

	/**
	 * Menu creation
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_FEEDS, 0, getString(R.string.menu_feeds))
				.setIcon(R.drawable.rss_menu_star);
		menu.add(0, MENU_UPDATE, 0, getString(R.string.menu_update)).setIcon(
				R.drawable.rss_menu_refresh);
		menu.add(0, MENU_CREATE_SHORTCUT, 0,
				getString(R.string.menu_create_shortcuts))
				.setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(0, MENU_SEARCH, 0, getString(R.string.menu_search)).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0, MENU_MARK_AS_READ, 0, getString(R.string.menu_mark_as_read)).setIcon(
				android.R.drawable.ic_menu_agenda);
		menu.add(0, MENU_MARK_AS_UNREAD, 0, getString(R.string.menu_mark_as_unread));
		menu.add(0, MENU_SORT_BY_OLDEST , 0, getString(R.string.menu_sort_by_oldest));
		menu.add(0, MENU_SORT_BY_NEWEST , 0, getString(R.string.menu_sort_by_newest));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// With no feed, both sort entries are hidden and super is skipped.
		if (feed == null) {
			menu.findItem(MENU_SORT_BY_NEWEST).setVisible(false);
			menu.findItem(MENU_SORT_BY_OLDEST).setVisible(false);
		}
		else {
			// Only the order not in use is offered: a newest-first feed shows only "sort by
			// oldest".
			if (feed.isDescOrder()) {
				menu.findItem(MENU_SORT_BY_NEWEST).setVisible(false);
				menu.findItem(MENU_SORT_BY_OLDEST).setVisible(true);
			} else {
				menu.findItem(MENU_SORT_BY_NEWEST).setVisible(true);
				menu.findItem(MENU_SORT_BY_OLDEST).setVisible(false);
			}
			return super.onPrepareOptionsMenu(menu);
		}
		return true;
	}
	
	/**
	 * Menu item selection event processing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_FEEDS:
			showFeeds();
			break;
		case MENU_UPDATE:
			updateFeeds();
			break;
		case MENU_CREATE_SHORTCUT:
			setupShortcut();
			break;
		case MENU_SEARCH:
			// Returns at once instead of falling through to super like the other cases.
			onSearchRequested();
			return true;
		case MENU_MARK_AS_READ:
			markAsRead(feedId);
			break;
		case MENU_MARK_AS_UNREAD:
			markAsUnread(feedId);
			break;
		case MENU_SORT_BY_OLDEST:
			// The progress view is shown first. The order is then changed in memory, stored
			// through setItemOrders, and the list is reloaded in that order; the reload passes
			// ACTION_HIDE_PROGRESS to LoadFeed.
			handler.sendEmptyMessage(ACTION_SHOW_PROGRESS);
			feed.setDescOrder(false);
			ProviderHelper.setItemOrders(this, feed.getId(), false);
			new LoadFeed(adapter, handler, ACTION_HIDE_PROGRESS).execute(
					feedId, feed.isDescOrder() ? 1 : 0);
			break;
		case MENU_SORT_BY_NEWEST:
			handler.sendEmptyMessage(ACTION_SHOW_PROGRESS);
			feed.setDescOrder(true);
			ProviderHelper.setItemOrders(this, feed.getId(), true);
			new LoadFeed(adapter, handler, ACTION_HIDE_PROGRESS).execute(
					feedId, feed.isDescOrder() ? 1 : 0);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Update feeds.
	 */
	private void updateFeeds() {
		showProgressDialog(R.string.updating);
		new RunUpdateFeed().execute();
	}

	/**
	 * Show RSS list activity instead current one.
	 */
	private void showFeeds() {
		if (getIntent().getAction() == null) {
			this.finish();
		}

		Intent intent = new Intent(this, RssReader.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Mark all news as unread.
	 * 
	 * @param feed
	 *            Database ID of feed to clean.
	 */
	private void markAsUnread(int feed) {
		// The provider is updated first; the adapter's own item objects are then changed to match,
		// and the invalidation redraws them.
		ProviderHelper.markRead(this, feed, false);
		for (int i = 0; i < adapter.getCount(); i++)
			adapter.getItem(i).setRead(false);
		adapter.notifyDataSetInvalidated();
	}

	private void markAsRead(int feed) {
		ProviderHelper.markRead(this, feed, true);
		for (int i = 0; i < adapter.getCount(); i++)
			adapter.getItem(i).setRead(true);
		adapter.notifyDataSetInvalidated();
		// Unlike the per-item path, this refreshes every widget, not only the one in the launching
		// intent.
		WidgetData.WidgetDataManager.updateAllUI(this);
	}

	protected void checkUpdateOnOpen() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default is false, so without the preference set nothing is fetched on open, and no
		// progress dialog is shown in either case.
		boolean toUpdate = pref.getBoolean("updateOnOpen", false);
		if (toUpdate) {
			new RunUpdateFeed().execute();
		}
	}

	private void establishListView() {
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RssItem item = adapter.getItem(position);
				// A tap always toggles expansion. An unread item is marked read in memory only if
				// the provider reports at least one changed row; the redraw runs in every case so
				// the toggle shows.
				item.setExpanded(!item.isExpanded());
				if (item.isRead()) adapter.notifyDataSetInvalidated();
				else {
					if(ProviderHelper.makeRead(FeedActivity.this, item.getId(), true) > 0){
						item.setRead(true);
						updateWidgetUI();
					}
					adapter.notifyDataSetInvalidated();
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				RssItem item = adapter.getItem(position);
				// Returning true consumes the long press, so the tap handler does not also run.
				openRssItem(item);
				return true;
			}
		});

	}

	/**
	 * Open selected item in a viewer: its link when online, stored content
	 * (if any) when offline.
	 * 
	 * @param item
	 *            Selected item
	 */
	private void openRssItem(RssItem item) {
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means either Wi-Fi or mobile is connected, as judged by ConnectivityUtil; online,
		// the item's link always opens.
		if (ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_WIFI)
				|| ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_MOBILE)) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
			startActivity(myIntent);
			
		} else {
			// Offline, a stored copy is opened as a file URI with the MIME type for the "html"
			// extension. Without one, the link opens anyway.
			String itemId = String.valueOf(item.getId());
			if (ContentStorage.isContentStored(itemId)) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				File file = new File(ContentStorage.getContentFileName(itemId));
				String mime = android.webkit.MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension("html");
				intent.setDataAndType(Uri.fromFile(file), mime);
				startActivity(intent);
			} else {
				String url = item.getLink();
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(myIntent);
			}
		}
		// Marking read happens after the viewer starts, and only when the provider changes a row.
		if (!item.isRead()) {
			if (ProviderHelper.makeRead(this, item.getId(), true) > 0) {
				item.setRead(true);
				adapter.notifyDataSetInvalidated();
			}
		}
	}

	private void setupShortcut() {
		// The headers are read again so the shortcut gets the feed's current title.
		RssFeed feed = ProviderHelper.getFeedHeaders(this, feedId);
		if (feed != null) {
			Intent shortcutIntent = new Intent();
			// Targets this same activity with the feed id, so launching the shortcut goes through
			// onCreate like buildIntent.
			shortcutIntent.setClassName(this, this.getClass().getName());
			shortcutIntent.putExtra(KEY_FEED_ID, feed.getId());
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, feed.getTitle());
			Parcelable iconResource = Intent.ShortcutIconResource.fromContext(
					this, R.drawable.icon);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			// The shortcut is requested by broadcasting the launcher's install action with the
			// name, icon and target intent.
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(intent);
		}
	}

	private void updateWidgetUI() {
		try {
			// The widget is taken from the launching intent. Any exception is printed and
			// swallowed, so a failing widget refresh does not stop the tap from marking the item
			// read.
			WidgetData widget = WidgetData.getWidgetFromIntent(this, getIntent());
			if (widget != null)
				widget.updateUI(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show progress dialog
	 */
	private void showProgressDialog(final int messageId) {
		// One dialog instance is reused; each call only replaces its message and shows it.
		if (_progressDlg == null)
			_progressDlg = new ProgressDialog(this);

		_progressDlg.setMessage(getString(messageId));
		_progressDlg.show();
	}

	/**
	 * Click handlers referenced from the layout
	 */
	public void onAddFeed(View view) {
		// Layout click handlers must be public and take a View; these only forward to showFeeds
		// and updateFeeds.
		showFeeds();
	}

	public void onUpdateFeeds(View view) {
		updateFeeds();
	}

}
