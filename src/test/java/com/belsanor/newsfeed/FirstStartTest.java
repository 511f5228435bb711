/*
 * Checks what a fresh start of the app leaves behind: the cities table with its weather flags, the
 * primary news category, and one RssAddService start for each default feed in the resources.
 */
package com.belsanor.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.service.RssAddService;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class FirstStartTest extends AppTestCase {

	@Test
	public void firstStartSeedsCitiesCategoryAndDefaultFeeds() throws Exception {
		Map<String, Integer> weather = new HashMap<String, Integer>();
		Cursor c = app.getContentResolver().query(LocationProvider.Cities.CONTENT_URI,
				new String[] { "city_name", "country_name", "city_on_weather" }, null, null, null);
		while (c.moveToNext()) {
			// The key is "country, city" and the value is the city_on_weather flag, e.g. Minsk in
			// Belarus becomes "Belarus, Minsk" → 1.
			weather.put(c.getString(1) + ", " + c.getString(0), c.getInt(2));
		}
		c.close();
		assertEquals(9, weather.size());
		// The location seeding has finished, so the count above is final.
		assertFalse(LocationInitializer.isWorkingNow());
		assertEquals(Integer.valueOf(1), weather.get("Belarus, Minsk"));
		assertEquals(Integer.valueOf(1), weather.get("United States, New York"));
		assertEquals(Integer.valueOf(0), weather.get("Japan, Tokyo"));

		boolean found = false;
		for (Category category : CategoryManager.getInstance().getCategories()) {
			found |= category.getTitle().equals(app.getString(R.string.rss_category_prestigio));
		}
		assertTrue(found);

		int feeds = 0;
		Intent started;
		// Drains the queue of started services and counts only RssAddService starts; other
		// services are skipped but are still removed from the queue.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(RssAddService.class.getName())) {
				feeds++;
			}
		}
		assertEquals(app.getResources().getStringArray(R.array.rss_feeds_prestigio).length, feeds);
	}
}
