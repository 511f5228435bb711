/*
 * Checks the preference screen's defaults and the widget's feed picker. The reader's menu item 4
 * starts the settings screen for a result, and the same intent builds Preference so that its
 * values can be read by key. The widget test expects every feed to be checked at first. With none
 * checked, it expects a toast and no finish; otherwise only the checked feeds are flagged on the
 * widget.
 */
package com.belsanor.newsfeed.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;

import com.belsanor.newsfeed.AppTestCase;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

	@Test
	public void settingsScreenHoldsTheKeysTheAppReads() {
		RssReader reader = Robolectric.buildActivity(RssReader.class).setup().get();
		shadowOf(reader).clickMenuItem(4);
		// The intent captured from the reader builds the Preference screen that the reader asked
		// for.
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		Preference settings = Robolectric.buildActivity(Preference.class, intent).setup().get();

		// Expected defaults: auto update on, every 15; update on open off; delete interval 8; auto
		// start on.
		assertTrue(((CheckBoxPreference) settings.findPreference("autoUpdate")).isChecked());
		assertEquals("15", ((ListPreference) settings.findPreference("updateTimePref")).getValue());
		assertFalse(((CheckBoxPreference) settings.findPreference("updateOnOpen")).isChecked());
		assertEquals("8", ((ListPreference) settings.findPreference("deleteNewsInterval")).getValue());
		assertTrue(((CheckBoxPreference) settings.findPreference("autoStart")).isChecked());
	}

	@Test
	public void checkedFeedsGoOnTheWidgetAndNoneCheckedIsRefused() {
		int world = addFeed(1, "World", "a");
		int sport = addFeed(1, "Sport", "b");
		WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class)
				.setup().get();
		ListView list = config.getListView();
		assertTrue(list.isItemChecked(0));
		assertTrue(list.isItemChecked(1));

		list.setItemChecked(0, false);
		list.setItemChecked(1, false);
		// With nothing checked, Add is refused with a toast, and the screen stays open.
		config.findViewById(R.id.add).performClick();
		assertEquals(app.getString(R.string.rss_status_no_feeds), ShadowToast.getTextOfLatestToast());
		assertFalse(config.isFinishing());

		// With only Sport checked, Add finishes the screen and sets isOnWidget for Sport alone.
		list.setItemChecked(1, true);
		config.findViewById(R.id.add).performClick();
		assertTrue(config.isFinishing());
		assertFalse(ProviderHelper.getFeedHeaders(app, world).isOnWidget());
		assertTrue(ProviderHelper.getFeedHeaders(app, sport).isOnWidget());
	}
}
