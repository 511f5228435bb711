/*
 * Verifies that a switch to Russian makes the app translate its data. The Before step sets both
 * Robolectric's resource qualifiers and the JVM default locale, then clears the started services
 * so translate() sees only the service that the change queues. After translation, city names, the
 * primary category title and the weather widget's city are read back in Russian, whether the
 * change comes as a broadcast or as a new process start.
 */
package com.belsanor.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.service.TranslateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class LanguageTest extends AppTestCase {
	private Locale saved;

	@Before
	public void switchToRussian() {
		// The default locale is JVM-wide, so it is saved here and restored in restoreLanguage;
		// otherwise later tests would run in Russian.
		saved = Locale.getDefault();
		RuntimeEnvironment.setQualifiers("ru");
		Locale.setDefault(new Locale("ru"));
		// Services queued by startup are removed, so the first one queued after this is the one
		// caused by the language change.
		shadowOf(app).clearStartedServices();
	}

	@After
	public void restoreLanguage() {
		Locale.setDefault(saved);
	}

	private String localName(String city) {
		Cursor c = app.getContentResolver().query(LocationProvider.Cities.CONTENT_URI,
				new String[] { "city_name_rus", "country_name_rus" }, "city_name = ?",
				new String[] { city }, null);
		c.moveToFirst();
		String name = c.getString(0) + ", " + c.getString(1);
		c.close();
		return name;
	}

	/**
	 * The primary category is the one with order 0 and a gray color; this returns null if none
	 * matches, which fails the title assertions.
	 */
	private String primaryCategory() {
		for (Category category : CategoryManager.init(app).getCategories()) {
			if (category.getOrder() == 0 && category.getColor() == android.graphics.Color.GRAY) {
				return category.getTitle();
			}
		}
		return null;
	}

	private void translate() throws Exception {
		// Peeking leaves the intent queued, so runStartedServices still runs it after the class
		// check.
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(TranslateService.class.getName(), started.getComponent().getClassName());
		TestUtil.runStartedServices(app);
	}

	@Test
	public void languageChangeReloadsCityNamesAndRenamesPrimaryCategory() throws Exception {
		assertEquals("Minsk, Belarus", localName("Minsk"));
		app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		// Delivers the configuration broadcast and runs the main-thread work it posts.
		shadowOf(Looper.getMainLooper()).idle();
		translate();
		assertEquals("Минск, Беларусь", localName("Minsk"));
		assertEquals("Без категории", primaryCategory());
		assertEquals("Минск", WidgetData.getWeatherLocations().getCurrentLocation(app).getCityLocale());
	}

	@Test
	public void newProcessAfterLanguageChangeTranslatesToo() throws Exception {
		// Resetting the singletons and calling onCreate again repeats startup under the Russian
		// locale, as a new process would.
		endProcess();
		app.onCreate();
		translate();
		assertEquals("Токио, Япония", localName("Tokyo"));
		assertEquals("Без категории", primaryCategory());
	}
}
