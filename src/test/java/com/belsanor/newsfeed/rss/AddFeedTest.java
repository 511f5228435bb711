/*
 * Covers the two ways to add a news feed from the reader's Add dialog. A URL opens
 * AddFeedActivity, which downloads and previews the feed from LocalServer and stores it, in the
 * chosen category, when Add is pressed; a page that is not a feed gets a toast and closes the
 * screen. Keywords open SearchActivity2, whose results lead to AddFeedActivity with the chosen
 * feed's URL. Background downloads are completed with TestUtil before anything is read.
 */
package com.belsanor.newsfeed.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belsanor.newsfeed.AppTestCase;
import com.belsanor.newsfeed.LocalServer;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.TestUtil;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standins.StandInServer;

public class AddFeedTest extends AppTestCase {

	/** Opens the reader's "Add" dialog, types the text and presses the given button. */
	private Intent addDialog(String text, int button) throws Exception {
		RssReader reader = Robolectric.buildActivity(RssReader.class).setup().get();
		// Menu item 0 of the reader opens the Add dialog.
		shadowOf(reader).clickMenuItem(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = (EditText) dialog.findViewById(R.id.keywords_or_feed_url);
		// Pressing with the field still empty must set the empty-URL error first; only then is the
		// text typed.
		dialog.findViewById(button).performClick();
		assertEquals(app.getString(R.string.error_feed_url_empty), field.getError().toString());
		field.setText(text);
		dialog.findViewById(button).performClick();
		// The pressed button starts an activity from the reader; its intent is returned for the
		// caller to check or build.
		return shadowOf(reader).getNextStartedActivity();
	}

	private AddFeedActivity preview(Intent intent) throws Exception {
		AddFeedActivity add = Robolectric.buildActivity(AddFeedActivity.class, intent).setup().get();
		// The preview downloads and parses the feed in the background; this waits until the list
		// and title are filled.
		TestUtil.finishBackgroundWork();
		return add;
	}

	@Test
	public void feedAddedByUrlIsPreviewedThenStoredWithItsItems() throws Exception {
		LocalServer server = new LocalServer();
		try {
			String url = server.serve("/world.xml", LocalServer.rss("World News",
					System.currentTimeMillis(), "one", "two", "three"));
			Intent open = addDialog(url, R.id.btn_add_url);
			assertEquals(url, open.getStringExtra(AddFeedActivity.URL_KEY));

			AddFeedActivity add = preview(open);
			assertEquals("World News", add.getTitle().toString());
			assertEquals(3, ((ListView) add.findViewById(R.id.listView)).getAdapter().getCount());
			Spinner categories = (Spinner) add.findViewById(R.id.categories);
			// Picks the Prestigio category, so the stored feed's category can be checked below.
			for (int i = 0; i < categories.getCount(); i++) {
				if (((Category) categories.getItemAtPosition(i)).getTitle().equals(
						app.getString(R.string.rss_category_prestigio))) {
					categories.setSelection(i);
				}
			}
			Button button = (Button) add.findViewById(R.id.add);
			assertTrue(button.isEnabled());
			button.performClick();
			assertTrue(add.isFinishing());
			// Add only queues a service that stores the feed; running it writes the feed and its
			// three items.
			TestUtil.runStartedServices(app);

			// The feed is found by its URL, the same string the dialog passed on.
			RssFeed feed = RssFeed.lookup(app, url);
			assertEquals("World News", feed.getTitle());
			assertEquals(((Category) categories.getSelectedItem()).getId(), feed.getCategoryId());
			assertEquals(3, itemIds(feed.getId()).size());

			server.serve("/broken.xml", "this is not a feed");
			add = preview(new Intent(app, AddFeedActivity.class).putExtra(AddFeedActivity.URL_KEY,
					url.replace("world", "broken")));
			// A page that does not parse as a feed gives the invalid-feed toast and closes the
			// preview.
			assertEquals(app.getString(R.string.rss_invalid_feed), ShadowToast.getTextOfLatestToast());
			assertTrue(add.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void keywordSearchListsTheFinderMatchesAndOpensTheChosenFeed() throws Exception {
		StandInServer standIns = StandInServer.start();
		try {
			Intent search = addDialog("technology news", R.id.btn_search);
			assertEquals(SearchActivity2.class.getName(), search.getComponent().getClassName());
			SearchActivity2 results = Robolectric.buildActivity(SearchActivity2.class, search)
					.setup().get();
			TestUtil.finishBackgroundWork();
			ListView list = results.getListView();
			// The search lists two matches; the second, at index 1, is Ars Technica.
			assertEquals(2, list.getAdapter().getCount());
			assertEquals("Ars Technica",
					((SearchActivity2.SearchResult) list.getAdapter().getItem(1)).title);

			// Clicking position 1 opens AddFeedActivity with that result's feed URL.
			list.performItemClick(null, 1, 1);
			Intent open = shadowOf(results).getNextStartedActivity();
			assertEquals(AddFeedActivity.class.getName(), open.getComponent().getClassName());
			assertEquals("http://feeds.arstechnica.com/arstechnica/index",
					open.getStringExtra(AddFeedActivity.URL_KEY));
		} finally {
			standIns.stop();
		}
	}
}
