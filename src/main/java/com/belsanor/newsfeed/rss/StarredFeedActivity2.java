/*
 * Shows starred items (rows with fav = 1, newest updateTime first) in a list backed by RssAdapter,
 * loading them from the feed content provider on a background task. Each load ends by posting
 * ACTION_HIDE_PROGRESS, and the first such message after start reads the updateOnOpen preference,
 * which may start a second load. A repeating handler redraws the list every two minutes until the
 * activity finishes. The options menu can reload, mark every listed item read or unread, add a
 * home-screen shortcut, open search or go to RssReader. Tapping an item opens its link, or its
 * stored copy when offline, and marks it read.
 */
package com.belsanor.newsfeed.rss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.rss.adapter.RssAdapter;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.ContentStorage;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.FeedProvider;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.rss.utils.RssItemHelper;
import com.belsanor.newsfeed.utils.ConnectivityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StarredFeedActivity2 extends Activity {
    /**
     * Ids passed to menu.add and matched in the switch of onOptionsItemSelected.
     */
    private static final int MENU_FEEDS = 0;
    private static final int MENU_UPDATE = 1;
    private static final int MENU_CREATE_SHORTCUT = 2;
    private static final int MENU_SEARCH = 3;
    private static final int MENU_MARK_AS_READ = 4;
    private static final int MENU_MARK_AS_UNREAD = 5;
    private static final int MENU_SHOW_ALL = 6;
    private static final int MENU_SORT_BY_OLDEST = 7;
    private static final int MENU_SORT_BY_NEWEST = 8;

    /**
     * ACTION_HIDE_PROGRESS is posted from RunUpdateFeed.onPostExecute. It hides the spinner and,
     * the first time, checks the updateOnOpen preference.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_HIDE_PROGRESS) {
                findViewById(R.id.progress).setVisibility(View.GONE);
                // Only the first hide after start checks the preference; the refresh it starts
                // sends another hide.
                if (onstart) {
                    onstart = false;
                    checkUpdateOnOpen();
                }
            }
        }

    };
    /**
     * True until the first ACTION_HIDE_PROGRESS is handled; it is read and written only in the
     * handler, which runs on the UI thread.
     */
    private boolean onstart = true;

    /**
     * Runs after the initial load; a true updateOnOpen starts a quiet reload (bOnCreate true),
     * which shows no progress dialog and no empty-list toast.
     */
    protected void checkUpdateOnOpen() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean updateOnOpen = settings.getBoolean("updateOnOpen", false);
        if (updateOnOpen) {
            new RunUpdateFeed(true).execute();
        }
    }

    /**
     * Message code shared by the handler and RunUpdateFeed.onPostExecute.
     */
    public static final int ACTION_HIDE_PROGRESS = 2;
    private ListView listView;

    /**
     * Created lazily by showProgressDialog and then reused; RunUpdateFeed dismisses it only if it
     * exists.
     */
    private ProgressDialog _progressDlg;

    /**
     * The View parameter lets this serve as a click callback; it is ignored.
     */
    public void onUpdateFeeds(View view) {
        updateFeeds();
    }

    private void updateFeeds() {
        showProgressDialog(R.string.updating);
        new RunUpdateFeed(false).execute();
    }

    /**
     * Reloads the starred items; the flag marks a quiet load (startup or updateOnOpen) that
     * suppresses the empty-list toast.
     */
    private class RunUpdateFeed extends AsyncTask<Void, Void, List<RssItem>> {

        boolean _bOnCreate = false;

        public RunUpdateFeed(boolean bOnCreate) {
            _bOnCreate = bOnCreate;
        }

        @Override
        protected List<RssItem> doInBackground(Void... params) {
            List<RssItem> items = new ArrayList<RssItem>();
            // The cursor is read to the end and closed entirely in the background;
            // readItemFromCursor builds each RssItem from the current row.
            Cursor c = getContentResolver().query(FeedProvider.RSS_ITEM_URI, null, "fav = 1", null, "updateTime desc");
            while (c.moveToNext()) {
                items.add(RssItemHelper.readItemFromCursor(c, StarredFeedActivity2.this));
            }
            c.close();
            return items;
        }

        @Override
        protected void onPostExecute(List<RssItem> items) {
            if (_progressDlg != null) {
                _progressDlg.dismiss();
            }

            // Clearing first makes each reload replace the list rather than append to it; an empty
            // result leaves the adapter empty, so the empty view shows.
            adapter.clear();
            // Sent on every completion, before the early return below, so the spinner hides even
            // when nothing is starred.
            handler.sendEmptyMessage(ACTION_HIDE_PROGRESS);
            if (items != null) {
                if (items.size() == 0) {
                    // Only user-started reloads show a toast about an empty list.
                    if (!_bOnCreate) {
                        Toast toast = Toast.makeText(StarredFeedActivity2.this,
                                getString(R.string.list_empty), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    return;
                }

                for (RssItem i : items) {
                    adapter.add(i);
                }
            }

        }
    }

    private void setupShortcut() {
        Intent shortcutIntent = new Intent();
        // Targets this exact class with NEW_TASK and CLEAR_TOP, so the shortcut opens the starred
        // list as the top activity of its task.
        shortcutIntent.setClassName(this, this.getClass().getName());
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Rss:Starred items");
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
        // Launchers that accept install-shortcut broadcasts read the name, icon and target intent
        // from the extras above.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(intent);
    }

    private void showProgressDialog(int messageId) {
        // The dialog is built once and only its message changes on later calls.
        if (_progressDlg == null) {
            _progressDlg = new ProgressDialog(this);
        }
        _progressDlg.setMessage(getString(messageId));
        _progressDlg.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_FEEDS, 0, getString(R.string.menu_feeds)).setIcon(R.drawable.rss_menu_star);
        menu.add(0, MENU_UPDATE, 0, getString(R.string.menu_update)).setIcon(R.drawable.rss_menu_refresh);
        menu.add(0, MENU_CREATE_SHORTCUT, 0, getString(R.string.menu_create_shortcuts)).setIcon(
                android.R.drawable.ic_menu_set_as);
        menu.add(0, MENU_SEARCH, 0, getString(R.string.menu_search)).setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, MENU_MARK_AS_READ, 0, getString(R.string.menu_mark_as_read)).setIcon(
                android.R.drawable.ic_menu_agenda);
        menu.add(0, MENU_MARK_AS_UNREAD, 0, getString(R.string.menu_mark_as_unread));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case MENU_FEEDS:
            if (getIntent().getAction() == null) {
                finish();
            }
            Intent intent = new Intent(this, RssReader.class);
            startActivity(intent);
            finish();
            break;
        case MENU_UPDATE: {
            showProgressDialog(R.string.updating);
            new RunUpdateFeed(false).execute();
            break;
        }
        case MENU_CREATE_SHORTCUT:
            setupShortcut();
            break;
        case MENU_SEARCH:
            onSearchRequested();
            // Returns at once, so super.onOptionsItemSelected is skipped for search; every other
            // case falls through to super, and its result is returned.
            return result;
        case MENU_MARK_AS_READ:
            markAsRead(true);
            break;
        case MENU_MARK_AS_UNREAD:
            markAsRead(false);
            break;
        default:
            break;
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }

    private void markAsRead(boolean read) {
        // Each loaded item is updated both in memory and through ProviderHelper; the list is
        // redrawn once afterwards, and widgets are refreshed so they show the same read state.
        for (int i = 0; i < adapter.getCount(); i++) {
            RssItem item = adapter.getItem(i);
            item.setRead(read);
            ProviderHelper.makeRead(this, item.getId(), read);
        }
        adapter.notifyDataSetInvalidated();
        WidgetData.WidgetDataManager.updateAllUI(this);

    }

    private RssAdapter adapter;

    /**
     * Redraw interval in milliseconds: 120000 ms is two minutes.
     */
    private final int UPDATE_TIME = 120000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CategoryManager.init(this);
        setContentView(R.layout.rss_feed_view);

        adapter = new RssAdapter(this, R.layout.rss_item);
        establishListView();
        // Quiet initial load; its completion triggers the updateOnOpen check through the handler.
        new RunUpdateFeed(true).execute();
        // First redraw tick; from then on updateTimeHandler reposts itself.
        updateTimeHandler.sendEmptyMessageDelayed(0, UPDATE_TIME);

    }

    @Override
    protected void onDestroy() {
        // Drops the pending tick so no redraw runs after the activity is gone.
        updateTimeHandler.removeMessages(0);
        super.onDestroy();
    }

    // Periodically redraws the list so relative times stay current
    private Handler updateTimeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Rescheduling stops once the activity is finishing; onDestroy removes the pending
            // message. Either ends the repeating redraw.
            if (!isFinishing()) {
                if (adapter != null) {
                    adapter.notifyDataSetInvalidated();
                }
                updateTimeHandler.sendEmptyMessageDelayed(0, UPDATE_TIME);
            }
        }
    };

    private void establishListView() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        View emptyView = findViewById(R.id.empty_view);
        // ListView shows this view instead of rows whenever the adapter is empty.
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // No header views are added, so the list position indexes the adapter directly.
                RssItem item = adapter.getItem(position);
                openRssItem(item);
            }
        });
    }

    private void openRssItem(RssItem item) {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Either Wi-Fi or mobile counts as online; the link then goes to whatever handles
        // ACTION_VIEW for it.
        if (ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_WIFI)
                || ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_MOBILE)) {

            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
            startActivity(myIntent);
        } else {

            // Offline: show the stored copy if there is one
            String itemId = String.valueOf(item.getId());
            if (ContentStorage.isContentStored(itemId)) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The stored file for this item id is opened as a file URI with the MIME type
                // registered for "html", so an HTML viewer handles it.
                File file = new File(ContentStorage.getContentFileName(itemId));
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String ext = "html";
                String type = mime.getMimeTypeFromExtension(ext);
                intent.setDataAndType(Uri.fromFile(file), type);
                startActivity(intent);
            } else {
                // With no stored copy, the link is still launched even though no network was
                // detected.
                String url = item.getLink();
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(myIntent);
            }
        }

        // Marked read whichever branch opened it. makeRead's return value is checked, so the
        // in-memory flag and redraw change only when the provider reports an updated row.
        if (!item.isRead()) {
            if (ProviderHelper.makeRead(this, item.getId(), true) > 0) {
                item.setRead(true);
                adapter.notifyDataSetInvalidated();
            }
        }
    }
}
