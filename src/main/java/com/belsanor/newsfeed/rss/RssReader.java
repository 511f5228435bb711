package com.belsanor.newsfeed.rss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.newsfeed.NewsFeedApplication;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.TimeUpdateService;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.ImageStorage;
import com.belsanor.newsfeed.rss.dao.RssChanelReader;
import com.belsanor.newsfeed.rss.dao.downloader.DownloadManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.rss.search.MySuggestionProvider;
import com.belsanor.newsfeed.rss.service.RssUpdateService;
import com.belsanor.newsfeed.rss.utils.RssItemHelper;
import com.belsanor.newsfeed.utils.ConnectivityUtil;
import com.belsanor.newsfeed.weather.WeatherUpdateService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main screen listing the feeds, either flat or grouped under expandable categories; the mode
 * comes from PREF_SHOW_CATEGORIES, which defaults to grouped.
 */
public class RssReader extends Activity {
	public static final int UPDATE_COUNT_MSG = 10;
	public static final int REQ_PREF = 1;
	public static final int REQUEST_NEWS = 2;
	public static final int REQUEST_MNG = 3;
	private static int MENU_CONTEXT_GROUP_EDIT = 10;
	private static int MENU_CONTEXT_GROUP_PICK_FEEDS = 11;
	private static int MENU_CONTEXT_GROUP_DELETE = 12;
	private static final int MENU_CONTEXT_FEED_DELETE = 21;
	private static final int MENU_CONTEXT_FEED_EDIT = 22;
	private static int MENU_ADD = 0;
	private static int MENU_SEARCH = 1;
	private static int MENU_UPDATE = 2;
	private static int MENU_CATEGORY_MANAGER = 3;
	private static int MENU_PREF = 4;
	private static int MENU_HELP = 5;
	private static int MENU_ADD_CATEGORY = 6;
	private static int MENU_HIDE_CATEGORY = 7;
	private static int MENU_SHOW_CATEGORY = 8;
	private static int MENU_STARRED_ITEMS = 9;
	private static int MENU_CLEAR_SEARCH_HISTORY = 11;
	private static int MENU_WIDGET_CONFIG = 12;
	private static int MENU_WIDGET_UPDATE = 13;
	private static final int MSG_UPDATE_FINISHED = 1;

	private SwitchAdapter adapter;

	private ListView listView;

	private String _feedUrl;

	// ==== Start Update status
	public volatile int updateNow;

	private ProgressDialog _progressDlg;

	/**
	 * Created on the main thread, so the toast runs there even though DownloadTask posts from pool
	 * threads.
	 */
	Handler _updateFinished = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_FINISHED) {
				String message = getString(R.string.rss_update_finished);
				Toast.makeText(RssReader.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	public static final String PREF_SHOW_CATEGORIES = "show_categories";

	private List<Category> categories;

	private Map<Integer, ProviderHelper.UnreadStat> stats;

	private FeedsContentObserver feedsObserver;
	private ItemsContentObserver itemsObserver;
	
	/**
	 * Runs only once the RSS data is configured, either straight from onCreate or after
	 * RssDatabaseInitTask. The update service starts unless autoUpdate is off (default on). A feed
	 * URL passed in by intent opens the add dialog 500 ms later.
	 */
	private void onPostCreate() {
		boolean autoUpdate = PreferenceManager.getDefaultSharedPreferences(
				this).getBoolean("autoUpdate", true);
		if (autoUpdate) {
			Intent svc = new Intent(this, RssUpdateService.class);
			startService(svc);
		}

		// Starts the redraw loop that keeps the relative dates current: UPDATE_TIME is 2 * 60 *
		// 1000 = 120000 ms, i.e. every two minutes.
		updateTimeHandler.sendEmptyMessageDelayed(0, UPDATE_TIME);
		if (_feedUrl != null) {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = _feedUrl;
			startFeedHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Message codes: ACTION_RELOAD reloads categories, feeds and counts; ACTION_EDIT_NAME only
	 * redraws; UPDATE_COUNT_MSG re-reads the unread counts and redraws. The content observers post
	 * ACTION_RELOAD and UPDATE_COUNT_MSG.
	 */
	private CategoryHelper.UpdateCategoryHandler feedHandler = new CategoryHelper.UpdateCategoryHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CategoryHelper.UpdateCategoryHandler.ACTION_RELOAD) {
				loadAll();
			} else if (CategoryHelper.UpdateCategoryHandler.ACTION_EDIT_NAME == msg.what) {
				adapter.notifyDataSetInvalidated();
			} else if (UPDATE_COUNT_MSG == msg.what) {
				stats = ProviderHelper
						.getStatsByFeeds(RssReader.this);
				adapter.notifyDataSetInvalidated();
			}
		}
	};

	private final int UPDATE_TIME = 2 * 60 * 1000;

	private Handler updateTimeHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Reschedules itself only while the activity is not finishing; onDestroy removes the
			// pending message, so the loop stops with it.
			if (!isFinishing()) {
				if (adapter != null) {
					adapter.notifyDataSetInvalidated();
				}
				updateTimeHandler.sendEmptyMessageDelayed(0, UPDATE_TIME);
			}
		}
	};

	private Handler startFeedHandler = new Handler() {
		public void handleMessage(Message msg) {
			// obj is the feed URL string put there by onPostCreate.
			String feedUrl = msg.obj.toString();
			AddFeedHelper.showFeedDialog(RssReader.this, feedUrl);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rss_reader_activity);

		String action = getIntent().getAction();
		this._feedUrl = null;
		// Only a VIEW intent with an http URI is kept as a feed to add; any other scheme is
		// ignored.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				if (uri.getScheme().equalsIgnoreCase("http")) {
					this._feedUrl = getIntent().getDataString();
				}
			}
		}

		// Both managers must be initialised before loadAll, which reads
		// CategoryManager.getInstance().
		CategoryManager.init(this);
		DownloadManager.init(this);

		boolean showcat = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_SHOW_CATEGORIES, true);
		// One of the init methods must run first: loadAll writes into the adapter they create.
		if (showcat) {
			initExListView();
		} else {
			initListView();
		}
		// Old news is removed before loadAll, so the counts read there come after the removal.
		ProviderHelper.removeOldNews(this);
		loadAll();

		// Descendant URIs are included. Feed changes trigger a full reload; item changes only
		// refresh the unread counts.
		getContentResolver().registerContentObserver(FeedProvider.FEEDS_URI, true, feedsObserver = new FeedsContentObserver(feedHandler));
		getContentResolver().registerContentObserver(FeedProvider.RSS_ITEM_URI, true, itemsObserver = new ItemsContentObserver(feedHandler));
		

		// On first start the database is filled on a background thread behind a non-cancelable
		// progress dialog, and onPostCreate waits for it.
		if (WeatherUpdateService.isRssConfigured(this)) {
			onPostCreate();
		} else {
			showProgressDialog(R.string.init_on_first_startup);

			RssDatabaseInitTask uTask = new RssDatabaseInitTask();
			uTask.execute();
		}

		
	}

	class RssDatabaseInitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				WeatherUpdateService.initRssOnFirstStartup(RssReader.this);
			} catch (Exception e) {
				Log.e("NewsFeed", e.getMessage(), e);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Dismissing can throw once the activity window is gone. It is caught so onPostCreate
			// still runs.
			try {
                if (_progressDlg != null && _progressDlg.isShowing()) {
                	_progressDlg.dismiss();
                }
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			onPostCreate();

			super.onPostExecute(result);
		}
	}

	/**
	 * Flat mode. listView points at whichever list is visible, and the context menu code branches
	 * on its type.
	 */
	private void initListView() {
		listView = (ListView) findViewById(R.id.rss_reader_list);
		((ExpandableListView) findViewById(R.id.rss_reader_expandable_list))
				.setVisibility(View.GONE);
		adapter = new MyArrayAdapter(this);

		listView.setAdapter((MyArrayAdapter) adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				RssFeed feed = (RssFeed) adapter.getItemAtPosition(position);
				Intent intent = FeedActivity.buildIntent(RssReader.this,
						feed.getId());
				startActivity(intent);
			}
		});
		registerForContextMenu(listView);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Grouped mode: one group per category, each holding that category's feeds.
	 */
	private void initExListView() {
		ExpandableListView exp = (ExpandableListView) findViewById(R.id.rss_reader_expandable_list);
		listView = exp;
		((ListView) findViewById(R.id.rss_reader_list)).setVisibility(View.GONE);
		adapter = new CategoriesAdapter();
		exp.setAdapter((CategoriesAdapter) adapter);
		exp.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				RssFeed feed = (RssFeed) parent.getExpandableListAdapter()
						.getChild(groupPosition, childPosition);
				Intent intent = FeedActivity.buildIntent(RssReader.this, feed.getId());
				startActivity(intent);
				return true;
			}
		});
		registerForContextMenu(listView);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * After returning, reconfigure the view.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		 // The update service is started again after the preference screen returns, whatever the
		 // result code.
		 if (requestCode == REQ_PREF) {
            	Intent svc = new Intent(this, RssUpdateService.class);
            	startService(svc);
            	
            } else if (requestCode == REQUEST_MNG) {
            	loadAll();
            }
	}

	
	@Override
	protected void onDestroy() {
		if (feedsObserver != null) {
			getContentResolver().unregisterContentObserver(feedsObserver);
		}
		if (itemsObserver != null) {
			getContentResolver().unregisterContentObserver(itemsObserver);
		}
		updateTimeHandler.removeMessages(0);
		boolean autoUpdate = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("autoUpdate",
						true);
		// With autoUpdate on, the service is left running after the activity is destroyed.
		if (!autoUpdate) {
			Intent svc = new Intent(this, RssUpdateService.class);
			stopService(svc);
		}
		super.onDestroy();
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The kind of menuInfo depends on which list is active, so the cast follows listView's
		// type.
		if (listView instanceof ExpandableListView) {

			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
			int type = ExpandableListView
					.getPackedPositionType(info.packedPosition);
			int group = ExpandableListView
					.getPackedPositionGroup(info.packedPosition);
			int child = ExpandableListView
					.getPackedPositionChild(info.packedPosition);

			// For a group row getPackedPositionChild gives -1; the check keeps such rows out of
			// this branch.
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD
					&& child > -1) {
				RssFeed feed = ((CategoriesAdapter) adapter).getChild(group,
						child);
				menu.setHeaderTitle(feed.getTitle());
				menu.add(0, MENU_CONTEXT_FEED_EDIT, 0,
						getString(R.string.menu_edit_feed));
				menu.add(0, MENU_CONTEXT_FEED_DELETE, 0,
						getString(R.string.context_delete));
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				Category category = ((CategoriesAdapter) adapter)
						.getGroup(group);
				menu.setHeaderTitle(category.getTitle());
				menu.add(0, MENU_CONTEXT_GROUP_EDIT, 0,
						getString(R.string.context_edit_name));
				menu.add(0, MENU_CONTEXT_GROUP_PICK_FEEDS, 0,
						getString(R.string.context_pick_feeds));
				menu.add(0, MENU_CONTEXT_GROUP_DELETE, 0,
						getString(R.string.context_delete));
				List<RssFeed> feeds = getOutCategoryFeeds(category);
				// Picking feeds is disabled when every feed already belongs to this category.
				if (feeds.size() == 0) {
					menu.findItem(MENU_CONTEXT_GROUP_PICK_FEEDS).setEnabled(false);
				}
				// The category with id 0 cannot be deleted.
				if (category.getId() == 0) {
					menu.findItem(MENU_CONTEXT_GROUP_DELETE).setEnabled(false);
				}
			}
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			RssFeed feed = ((MyArrayAdapter) adapter).getItem(info.position);

			menu.setHeaderTitle(feed.getTitle());
			menu.add(0, MENU_CONTEXT_FEED_EDIT, 0,
					getString(R.string.menu_edit_feed));
			menu.add(0, MENU_CONTEXT_FEED_DELETE, 0,
					getString(R.string.context_delete));
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		if (listView instanceof ExpandableListView) {
			return onContextItemSelectedExp(item);
		}
		return onContextItemSelectedList(item);
	}

	/**
	 * Returns false for ids it does not handle, so the framework may pass them on.
	 */
	public boolean onContextItemSelectedExp(MenuItem item) {

		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();

		int type = ExpandableListView
				.getPackedPositionType(info.packedPosition);
		final int group = ExpandableListView
				.getPackedPositionGroup(info.packedPosition);
		final int child = ExpandableListView
				.getPackedPositionChild(info.packedPosition);

		if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			final Category c = ((CategoriesAdapter) adapter).getGroup(group);
			if (item.getItemId() == MENU_CONTEXT_GROUP_EDIT) {
				CategoryHelper.showEditDialog(this, c, feedHandler);
				return true;
			} else if (item.getItemId() == MENU_CONTEXT_GROUP_DELETE) {
				CategoryHelper.showDeleteConfirmation(this,
						R.string.delete_category_title,
						R.string.delete_category_confirmation,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Deleting a category also deletes its feeds. The group is removed
								// by the position captured when the menu opened.
								CategoryManager.getInstance().removeCategory(
										RssReader.this, c.getId());
								ProviderHelper.deleteFeedByCategoryId(
										RssReader.this, c.getId());
								((CategoriesAdapter) adapter)
										.removeGroup(group);
								dialog.dismiss();
								WidgetData.WidgetDataManager
										.updateAllUI(RssReader.this);
							}

						});
				return true;
			} else if (item.getItemId() == MENU_CONTEXT_GROUP_PICK_FEEDS) {
				updateCategoryFeeds(c);
			}
		} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

			final RssFeed feed = ((CategoriesAdapter) adapter).getChild(group,
					child);

			if (item.getItemId() == MENU_CONTEXT_FEED_DELETE) {
				CategoryHelper.showDeleteConfirmation(this,
						R.string.delete_feed_title,
						R.string.delete_feed_confirmation,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								ProviderHelper.delete(RssReader.this, feed);
								((CategoriesAdapter) adapter).remove(group,
										child);
								dialog.dismiss();
								WidgetData.WidgetDataManager
										.updateAllUI(RssReader.this);
							}
						});
				return true;
			} else if (item.getItemId() == MENU_CONTEXT_FEED_EDIT) {
				AddFeedHelper.showEditDialog(this, feed, feedHandler);
				return true;
			}
		}

		return false;
	}

	public boolean onContextItemSelectedList(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		final RssFeed feed = ((MyArrayAdapter) adapter)
				.getItem(menuInfo.position);

		if (item.getItemId() == MENU_CONTEXT_FEED_DELETE) {
			CategoryHelper.showDeleteConfirmation(this,
					R.string.delete_feed_title,
					R.string.delete_feed_confirmation,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							ProviderHelper.delete(RssReader.this, feed);
							((MyArrayAdapter) adapter).remove(feed);
							dialog.dismiss();
						}

					});
		} else if (item.getItemId() == MENU_CONTEXT_FEED_EDIT) {
			AddFeedHelper.showEditDialog(this, feed, feedHandler);
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds the adapter from scratch. Feeds come in descending feed_order and are appended in
	 * that order. In grouped mode every group is expanded, and the counts are read last.
	 */
	private void loadAll() {
		categories = CategoryManager.getInstance().getCategories();
		adapter.clear();
		adapter.add(categories);

		Cursor cursor = getContentResolver().query(FeedProvider.FEEDS_URI, null, null, null, "feed_order desc");
		while (cursor.moveToNext()) {
			RssFeed item = RssItemHelper.readFeedFromCursor(cursor);
			adapter.addFeed(item.getCategoryId(), item);
		}
		cursor.close();
		if (adapter instanceof CategoriesAdapter) {
			CategoriesAdapter ca = (CategoriesAdapter) adapter;
			for (int i = 0; i < ca.getGroupCount(); i++) {
				((ExpandableListView) listView).expandGroup(i);
			}
		}
		

		stats = ProviderHelper.getStatsByFeeds(RssReader.this);
	}

	/**
	 * Offers the feeds of other categories as a checklist; OK moves the checked ones into c.
	 * checked[i] pairs with feeds.get(i). In flat mode only the provider is updated.
	 */
	private void updateCategoryFeeds(final Category c) {
		final List<RssFeed> feeds = getOutCategoryFeeds(c);
		final boolean[] checked = new boolean[feeds.size()];
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < feeds.size(); i++) {
			names.add(feeds.get(i).getTitle());
		}
		String[] namesAr = new String[names.size()];
		names.toArray(namesAr);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMultiChoiceItems(namesAr, checked,
				new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						checked[which] = isChecked;
					}
				});
		builder.setPositiveButton(R.string.btn_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						CategoriesAdapter catAdapter = null;
						if (adapter instanceof CategoriesAdapter) {
							catAdapter = ((CategoriesAdapter) adapter);
						}
						int i = 0;
						for (RssFeed f : feeds) {
							if (checked[i]) {
								if (catAdapter != null) {
									// The feed is taken out of the list for the category it held
									// before the provider call.
									catAdapter.removeFeed(f.getCategoryId(), f);
								}
								ProviderHelper.updateFeedCategory(
										RssReader.this, f, c.getId());
								if (catAdapter != null) {
									catAdapter.addFeed(c.getId(), f);
								}
							}
							i++;
						}
					}
				});
		builder.show();
	}

	/**
	 * Returns every feed not already in the given category. After a removal, i is stepped back
	 * because the next element shifts into the freed slot: with [a(c), b(c), d] and c the
	 * category, a goes at i=0, b moves to index 0 and is tested again, leaving [d].
	 */
	private List<RssFeed> getOutCategoryFeeds(Category category) {
		List<RssFeed> feeds = ProviderHelper.getAllFeeds(this);
		for (int i = 0; i < feeds.size(); i++) {
			RssFeed f = feeds.get(i);
			if (f.getCategoryId() == category.getId()) {
				feeds.remove(f);
				i--;
			}
		}

		return feeds;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, getString(R.string.menu_add_feed)).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, MENU_SEARCH, 0, getString(R.string.menu_search)).setIcon(
				android.R.drawable.ic_menu_search);
		menu.add(0, MENU_UPDATE, 0, getString(R.string.menu_update)).setIcon(
				R.drawable.rss_menu_refresh);
		menu.add(0, MENU_PREF, 0, getString(R.string.menu_pref)).setIcon(
				android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_HELP, 0, getString(R.string.menu_help)).setIcon(
				android.R.drawable.ic_menu_help);
		menu.add(0, MENU_ADD_CATEGORY, 0, getString(R.string.menu_add_category));
		menu.add(0, MENU_HIDE_CATEGORY, 0,
				getString(R.string.menu_hide_categories));
		menu.add(0, MENU_SHOW_CATEGORY, 0,
				getString(R.string.menu_show_categories));
		menu.add(0, MENU_CATEGORY_MANAGER, 0,
				getString(R.string.menu_category_manager));
		menu.add(0, MENU_STARRED_ITEMS, 0,
				getString(R.string.menu_starred_items));
		menu.add(0, MENU_CLEAR_SEARCH_HISTORY, 0, getString(R.string.menu_clear_search_history));
		menu.add(0, MENU_WIDGET_CONFIG, 0, getString(R.string.menu_widget_configure));
		menu.add(0, MENU_WIDGET_UPDATE, 0, getString(R.string.menu_widget_update));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean show = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(PREF_SHOW_CATEGORIES, true);
		// Only one of show and hide categories is visible, according to the current mode.
		menu.findItem(MENU_SHOW_CATEGORY).setVisible(!show);
		menu.findItem(MENU_HIDE_CATEGORY).setVisible(show);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == MENU_ADD) {
			addFeed();

		} else if (item.getItemId() == MENU_SEARCH) {
			onSearchRequested();

		} else if (item.getItemId() == MENU_UPDATE) {
			updateFeeds();
		} else if (item.getItemId() == MENU_CATEGORY_MANAGER) {
			Intent intent = new Intent(this, CategoryiesActivity.class);
			startActivityForResult(intent, REQUEST_MNG);
		} else if (item.getItemId() == MENU_PREF) {
			showPreference();
		} else if (item.getItemId() == MENU_HELP) {
			showHelp();
		} else if (item.getItemId() == MENU_ADD_CATEGORY) {
			CategoryHelper.showAddDialog(this,
					new CategoryHelper.UpdateCategoryHandler() {

						@Override
						public void handleMessage(Message msg) {
							loadAll();
						}

					});
		} else if (item.getItemId() == MENU_SHOW_CATEGORY) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(PREF_SHOW_CATEGORIES, true).commit();
			switchToList(false);
		} else if (item.getItemId() == MENU_HIDE_CATEGORY) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(PREF_SHOW_CATEGORIES, false).commit();
			switchToList(true);
		} else if (item.getItemId() == MENU_STARRED_ITEMS) {
			Intent intent = new Intent(this, StarredFeedActivity2.class);
			startActivity(intent);
		}
		else if (item.getItemId() == MENU_CLEAR_SEARCH_HISTORY) {
            Toast.makeText(this, getString(R.string.rss_search_cleaned), 
                    Toast.LENGTH_SHORT).show();
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE);
            suggestions.clearHistory();
        } else if (item.getItemId() == MENU_WIDGET_CONFIG) {
            Intent intent = new Intent(this, WidgetConfigActivity.class);
            startActivity(intent);
		} else {
			// Widget update and any unknown id fall through to super, which supplies the return
			// value.
			if (item.getItemId() == MENU_WIDGET_UPDATE) {
	            startService(new Intent(this, TimeUpdateService.class));
	            NewsFeedApplication app = (NewsFeedApplication) getApplicationContext();
	            ProviderHelper.sendUpdateEvent(this, app.getFeedId());
			}
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void showPreference() {
		Intent pref = new Intent(this, Preference.class);
		startActivityForResult(pref, REQ_PREF);
	}

	private void showHelp() {
		String version = getPackageVersion(this);
		Spanned message = Html.fromHtml(String.format(
				getString(R.string.about_message), version));

		View layout = View.inflate(this, R.layout.about, null);
		((TextView) layout.findViewById(R.id.about_text)).setText(message);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about_title);
		builder.setView(layout);
		builder.show();
	}

	/**
	 * Gives "versionName (versionCode)", e.g. "1.2 (12)". Returns "" when the package is not
	 * found.
	 */
	private static String getPackageVersion(Context context) {
		PackageManager manager = context.getPackageManager();

		String version = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			// Nothing to do
		}
		return version;
	}

	private void addFeed() {
		AddFeedHelper.showAddDialog(this);
	}

	private void updateFeeds() {
		if (!ConnectivityUtil.isConnected(this)) {
			Toast.makeText(this, R.string.error_network_unreachable,
					Toast.LENGTH_SHORT).show();
		} else if (updateNow == 0) {
			Toast.makeText(this, R.string.rss_update_started,
					Toast.LENGTH_SHORT).show();
			(new UpdateNow()).execute();
		} else {
			Toast.makeText(this, R.string.rss_update_progress,
					Toast.LENGTH_SHORT).show();
		}
	}

	private class FeedsContentObserver extends ContentObserver {
		public FeedsContentObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			feedHandler.sendEmptyMessage(CategoryHelper.UpdateCategoryHandler.ACTION_RELOAD);
		}
	}

	private class ItemsContentObserver extends ContentObserver {
		public ItemsContentObserver(Handler handler) {
			super(handler);
		}

		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			feedHandler.sendEmptyMessage(UPDATE_COUNT_MSG);
		}		
	}



	/**
	 * Counts every feed of the list into updateNow before any of them is handed to a pool of at
	 * most 3 threads, so the counter stays above zero until the last download has finished. Each
	 * run of this task builds its own pool.
	 */
	public class UpdateNow extends AsyncTask<Void, Void, Void> {
		private ExecutorService executor = Executors.newFixedThreadPool(3);

		protected Void doInBackground(Void... params) {
			List<RssFeed> feeds = ProviderHelper.getAllFeeds(RssReader.this);
			// The pool's threads count down at the same time, so each change is made under
			// the activity's lock; unguarded, a lost change would keep the counter above zero.
			synchronized (RssReader.this) {
				updateNow += feeds.size();
			}
			for (RssFeed feed : feeds) {
				executor.execute(new DownloadTask(feed));
			}
			// The queued downloads still run; the threads end once they are done.
			executor.shutdown();
			return null;
		}
	}

	public class DownloadTask implements Runnable {

		RssFeed feed;

		public DownloadTask(RssFeed feed) {
			this.feed = feed;
		}

		/**
		 * The counter is decremented even when reading fails. The finished toast is posted only
		 * when it falls back to 0.
		 */
		public void run() {
			try {
				RssChanelReader.readNews(RssReader.this, feed);
			} catch (Exception e) {
				Log.e("NewsFeed", e.getMessage(), e);
				e.printStackTrace();
			}
			synchronized (RssReader.this) {
				updateNow--;
				if (updateNow == 0) {
					_updateFinished.sendEmptyMessage(MSG_UPDATE_FINISHED);
				}
			}
		}
	}

	/**
	 * The operations loadAll needs from both the flat and the grouped adapter.
	 */
	public interface SwitchAdapter {
		void add(List<Category> objects);

		void addFeed(int categoryId, RssFeed item);

		void clear();

		void notifyDataSetInvalidated();
	}

	private class MyArrayAdapter extends ArrayAdapter<RssFeed> implements
			SwitchAdapter {

		public MyArrayAdapter(Context context) {
			super(context, 0);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RssFeed feed = getItem(position);

			// The color stays 0 when no category matches the feed; if several match, the last one
			// wins.
			int color = 0;
			for (Category c : categories) {
				if (c.getId() == feed.getCategoryId()) {
					color = c.getColor();
				}
			}

			return fillFeedView(convertView, feed, color);
		}

		@Override
		public void add(List<Category> objects) {

		}

		@Override
		public void addFeed(int categoryId, RssFeed item) {
			add(item);
		}
	}

	public class CategoriesAdapter extends BaseExpandableListAdapter implements
			SwitchAdapter {
		private List<Category> _categories = new ArrayList<Category>();
		private Map<Integer, List<RssFeed>> _feeds = new HashMap<Integer, List<RssFeed>>();

		public void removeGroup(int group) {
			// Positions past the end are ignored.
			if (group < _categories.size()) {
				Category c = _categories.get(group);
				_feeds.remove(c.getId());
				_categories.remove(group);
				notifyDataSetChanged();
			}
		}

		public void remove(int group, int child) {
			Category c = getGroup(group);
			List<RssFeed> feeds = _feeds.get(c.getId());
			if (feeds != null && child >= 0 && child < feeds.size()) {
				feeds.remove(child);
				notifyDataSetChanged();
			}
		}

		public void clear() {
			_feeds.clear();
			_categories.clear();
			notifyDataSetChanged();
		}

		@Override
		public RssFeed getChild(int groupPosition, int childPosition) {
			Category category = _categories.get(groupPosition);
			List<RssFeed> list = _feeds.get(category.getId());
			// Returns null for a group with no feeds instead of indexing into the list.
			if (list == null || list.isEmpty()) {
				return null;
			}
			return list.get(childPosition);
		}

		/**
		 * Replaces the category's list; a redraw is requested only if the new list is non-empty.
		 */
		public void addFeeds(Category category, List<RssFeed> feeds) {
			_feeds.put(category.getId(), feeds);
			if (!feeds.isEmpty()) {
				notifyDataSetChanged();
			}
		}

		public void addFeeds(int catId, List<RssFeed> result) {
			_feeds.put(catId, result);
			if (!result.isEmpty()) {
				notifyDataSetChanged();
			}

		}

		@Override
		public void addFeed(int catId, RssFeed item) {
			List<RssFeed> feeds = _feeds.get(catId);
			if (feeds == null) {
				feeds = new ArrayList<RssFeed>();
				_feeds.put(catId, feeds);
			}
			feeds.add(item);
			notifyDataSetChanged();
		}

		public void removeFeed(int catId, RssFeed item) {
			List<RssFeed> feeds = _feeds.get(catId);
			if (feeds != null) {
				// Matches by id, not identity, and stops at the first match, so removing inside
				// the loop is followed by an immediate break.
				for (RssFeed feed : feeds) {
					if (feed.getId() == item.getId()) {
						feeds.remove(feed);
						break;
					}
				}
				notifyDataSetChanged();
			}

		}

		@Override
		public void add(List<Category> result) {
			_categories.addAll(result);
			notifyDataSetChanged();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are not stable (see hasStableIds), so the list relies on positions only.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			Category c = getGroup(groupPosition);
			RssFeed feed = getChild(groupPosition, childPosition);

			return fillFeedView(convertView, feed, c.getColor());
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			Category category = _categories.get(groupPosition);
			List<RssFeed> list = _feeds.get(category.getId());
			return list != null ? list.size() : 0;
		}

		@Override
		public Category getGroup(int groupPosition) {
			return _categories.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return _categories.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = View.inflate(RssReader.this,
						R.layout.rss_category_item, null);
			}
			// The group row's expand indicator is always hidden.
			convertView.findViewById(R.id.expand).setVisibility(View.INVISIBLE);
			Category c = getGroup(groupPosition);
			TextView text = (TextView) convertView.findViewById(R.id.title);
			text.setText(c.getTitle());
			View color = convertView.findViewById(R.id.color);
			color.setBackgroundColor(c.getColor());

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Fills a feed row. When the feed has items the title gets "(unread/total)", e.g. "News
	 * (3/20)". stats must be loaded first. Without a stored icon the default RSS image is used.
	 */
	private View fillFeedView(View convertView, RssFeed feed, int categoryColor) {
		if (convertView == null) {
			convertView = View.inflate(this, R.layout.rss_feed, null);
		}
		ProviderHelper.UnreadStat stat = stats.get(feed.getId());

		if (stat != null && stat.totalFeeds != 0) {
			((TextView) convertView.findViewById(R.id.title)).setText(feed
					.getTitle()
					+ " ("
					+ stat.totalUnread + "/" + stat.totalFeeds + ")");
		} else {
			((TextView) convertView.findViewById(R.id.title)).setText(feed
					.getTitle());

		}
		ImageView view = ((ImageView) convertView
				.findViewById(R.id.feed_icon));
		Bitmap bt = ImageStorage.getImage(feed.getImageUrl());
		if (bt != null) {
			view.setImageBitmap(bt);
		} else {
			view.setImageResource(R.drawable.rss_default);
		}
		View color = convertView.findViewById(R.id.color);
		color.setBackgroundColor(categoryColor);

		// Absolute short date and time, followed by the difference text from RssItemHelper.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.SHORT);
		((TextView) convertView.findViewById(R.id.date)).setText(df.format(feed
				.getUpdateTime())
				+ RssItemHelper.getDateDif(feed.getUpdateTime()));
		return convertView;
	}

	/**
	 * Reuses a single dialog. It is non-cancelable, so only the code can dismiss it.
	 */
	private void showProgressDialog(int id) {
		if (_progressDlg == null) {
			_progressDlg = new ProgressDialog(this);
		}
		_progressDlg.setMessage(getString(id));
		_progressDlg.setCancelable(false);
		_progressDlg.show();
	}

	public void onAddFeed(View view) {
		addFeed();
	}

	public void onUpdateFeeds(View view) {
		updateFeeds();
	}

	public void onPreference(View view) {
		showPreference();
	}

	public void onHelp(View view) {
		showHelp();
	}

	/**
	 * The new adapter starts empty; loadAll fills it.
	 */
	private void switchToList(boolean toList) {
		if (toList) {
			initListView();
		} else {
			initExListView();
		}
		loadAll();
	}
}
