/*
 * Tests the main reader screen. This covers its category-grouped list and its flat list of feeds
 * with unread/total counts, a manual update against a LocalServer, and context-menu edits and
 * deletes of feeds and categories. It also covers the about dialog and the clearing of search
 * suggestions. open builds the screen, keeps its controller in screen and waits for background
 * work, so later lifecycle calls act on the same activity. Groups are found by title through group
 * rather than by a fixed index.
 */
package com.belsanor.newsfeed.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsanor.newsfeed.AppTestCase;
import com.belsanor.newsfeed.LocalServer;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.TestUtil;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.rss.search.MySuggestionProvider;
import com.belsanor.newsfeed.rss.service.RssAddService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends AppTestCase {

	/**
	 * Kept so that a test can drive pause, stop and destroy on the same RssReader that open
	 * returned.
	 */
	private ActivityController<RssReader> screen;

	private RssReader open() throws Exception {
		screen = Robolectric.buildActivity(RssReader.class).setup();
		TestUtil.finishBackgroundWork();
		return screen.get();
	}

	/**
	 * Linear search by title; returns -1 when no group matches, which the delete test uses to
	 * prove a category is gone.
	 */
	private int group(ExpandableListAdapter adapter, String title) {
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (((Category) adapter.getGroup(i)).getTitle().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	private static String rowTitle(View row) {
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	/** A context-menu choice on a row of the grouped list. */
	private static MenuItem contextItem(int id, long packedPosition) {
		// The packed position encodes a group and a child, or a group alone. The returned item
		// hands this info to onContextItemSelected as the chosen row.
		final ContextMenu.ContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
				null, packedPosition, 0);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	private static void confirm() {
		// Presses OK, then idles the main looper so that the dialog's result is applied before the
		// caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readerGroupsFeedsByCategoryWithCountsAndSwitchesToFlatList() throws Exception {
		// addCategory returns the new category's id, which addFeed then takes as the feed's
		// category.
		int sports = CategoryManager.init(app).addCategory("Sports", Color.BLUE);
		int feed = addFeed(sports, "Scores", "final", "half time");
		addFeed(0, "World", "news");
		// One of the two Scores items is marked read; World's single item stays unread.
		ProviderHelper.makeRead(app, itemIds(feed).get(0), true);
		RssReader reader = open();

		ExpandableListView grouped = (ExpandableListView) reader.findViewById(
				R.id.rss_reader_expandable_list);
		ExpandableListAdapter adapter = grouped.getExpandableListAdapter();
		int g = group(adapter, "Sports");
		assertEquals(1, adapter.getChildrenCount(g));
		// World, with nothing read, shows (1/1), so the first number counts unread items: Scores,
		// with one of two read, shows (1/2).
		assertEquals("Scores (1/2)", rowTitle(adapter.getChildView(g, 0, false, null, grouped)));

		// Menu item 7 switches to the flat list, which must be visible and list both feeds, with
		// World at position 1.
		shadowOf(reader).clickMenuItem(7);
		ListView flat = (ListView) reader.findViewById(R.id.rss_reader_list);
		assertEquals(View.VISIBLE, flat.getVisibility());
		assertEquals(2, flat.getAdapter().getCount());
		assertEquals("World (1/1)", rowTitle(flat.getAdapter().getView(1, null, flat)));

		// Destroyed without finishing, as on a rotation, the reader stops its two-minute redraw.
		assertTrue(TestUtil.redrawScheduled(reader));
		screen.pause().stop().destroy();
		assertFalse(TestUtil.redrawScheduled(reader));
	}

	@Test
	public void updateStoresNewItemsRefreshesCountsAndTellsWhenFinished() throws Exception {
		LocalServer server = new LocalServer();
		try {
			// Whole seconds only, e.g. 1700000000123 becomes 1700000000000. The second served
			// version is dated an hour later and adds item c.
			long now = System.currentTimeMillis() / 1000 * 1000;
			String url = server.serve("/daily.xml", LocalServer.rss("Daily", now - 3600000, "a", "b"));
			app.startService(RssAddService.buildIntent(app, null, url, null, 0));
			TestUtil.runStartedServices(app);
			RssFeed feed = RssFeed.lookup(app, url);
			assertEquals(2, itemIds(feed.getId()).size());

			server.serve("/daily.xml", LocalServer.rss("Daily", now, "c", "a", "b"));
			RssReader reader = open();
			// Menu item 2 starts the update and shows the started toast at once; the update itself
			// finishes later, so the loop below waits.
			shadowOf(reader).clickMenuItem(2);
			assertEquals(app.getString(R.string.rss_update_started), ShadowToast.getTextOfLatestToast());
			String finished = app.getString(R.string.rss_update_finished);
			// Polls at most 500 times at 10 ms each, about 5 s. It stops once updateNow is 0,
			// three items are stored and the finished toast is the latest; idling on each pass
			// lets posted results run on the main thread.
			for (int i = 0; i < 500 && (reader.updateNow != 0 || itemIds(feed.getId()).size() < 3
					|| !finished.equals(ShadowToast.getTextOfLatestToast())); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(finished, ShadowToast.getTextOfLatestToast());
			assertEquals(3, itemIds(feed.getId()).size());
			ExpandableListView grouped = (ExpandableListView) reader.findViewById(
					R.id.rss_reader_expandable_list);
			ExpandableListAdapter adapter = grouped.getExpandableListAdapter();
			int g = group(adapter, app.getString(R.string.uncategorized_title));
			// The feed is in the uncategorized group; all three items are unread, so its row ends
			// in (3/3).
			assertTrue(rowTitle(adapter.getChildView(g, 0, false, null, grouped)).endsWith("(3/3)"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void contextMenusEditAndDeleteFeedsAndCategories() throws Exception {
		CategoryManager categories = CategoryManager.init(app);
		int sports = categories.addCategory("Sports", Color.BLUE);
		int scores = addFeed(sports, "Scores", "final");
		int world = addFeed(0, "World", "news");
		RssReader reader = open();
		ExpandableListView grouped = (ExpandableListView) reader.findViewById(
				R.id.rss_reader_expandable_list);
		int g = group(grouped.getExpandableListAdapter(), "Sports");

		// Edit: new title, moved to the primary category.
		reader.onContextItemSelected(contextItem(22, ExpandableListView.getPackedPositionForChild(g, 0)));
		// In the edit form, child 1 is the title field and child 3 is the category Spinner; the
		// entry whose category id is 0 is selected.
		LinearLayout form = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) form.getChildAt(1)).setText("Results");
		Spinner category = (Spinner) form.getChildAt(3);
		for (int i = 0; i < category.getCount(); i++) {
			if (((Category) category.getItemAtPosition(i)).getId() == 0) {
				category.setSelection(i);
			}
		}
		confirm();
		RssFeed edited = ProviderHelper.getFeedHeaders(app, scores);
		assertEquals("Results", edited.getTitle());
		assertEquals(0, edited.getCategoryId());

		// Delete a feed, then a category with its feeds.
		g = group(grouped.getExpandableListAdapter(), app.getString(R.string.uncategorized_title));
		// Context item 21 deletes the first feed of the uncategorized group. After OK, that feed's
		// headers are null.
		reader.onContextItemSelected(contextItem(21, ExpandableListView.getPackedPositionForChild(g, 0)));
		confirm();
		assertNull(ProviderHelper.getFeedHeaders(app, scores));
		// A new feed is added to Sports; then context item 12 on the Sports group deletes the
		// category along with its feeds, while World in the primary category stays.
		int moved = addFeed(sports, "Moved", "x");
		g = group(grouped.getExpandableListAdapter(), "Sports");
		reader.onContextItemSelected(contextItem(12, ExpandableListView.getPackedPositionForGroup(g)));
		confirm();
		assertNull(ProviderHelper.getFeedHeaders(app, moved));
		assertEquals(-1, group(grouped.getExpandableListAdapter(), "Sports"));
		assertNotNull(ProviderHelper.getFeedHeaders(app, world));
	}

	@Test
	public void helpShowsVersionAndSearchHistoryCanBeCleared() throws Exception {
		RssReader reader = open();
		// Menu item 5 opens the about dialog, whose text must end with the version string.
		shadowOf(reader).clickMenuItem(5);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) shadowOf(about).getView().findViewById(R.id.about_text);
		assertTrue(text.getText().toString().endsWith("Version 1.0 (1)"));

		// Opening SearchActivity2 with a query must store that query as a suggestion in
		// MySuggestionProvider.
		Robolectric.buildActivity(SearchActivity2.class, new Intent(app, SearchActivity2.class)
				.putExtra(SearchActivity2.Q_KEY, "tennis")).setup();
		TestUtil.finishBackgroundWork();
		Uri suggestions = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/suggestions");
		Cursor c = app.getContentResolver().query(suggestions, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("tennis", c.getString(c.getColumnIndex("query")));
		c.close();
		// Menu item 11 clears the history and shows a toast; the suggestions query then returns no
		// rows.
		shadowOf(reader).clickMenuItem(11);
		assertEquals(app.getString(R.string.rss_search_cleaned), ShadowToast.getTextOfLatestToast());
		c = app.getContentResolver().query(suggestions, null, null, null, null);
		assertFalse(c.moveToFirst());
		c.close();
	}
}
