/*
 * A single Robolectric test walks the app through a start-up sequence and saves a screenshot at
 * each step. It starts StandInServer and a LocalServer that serves a generated RSS document, and
 * the finally block always stops both. Between steps it drains background tasks and started
 * services through TestUtil, so each screen shows loaded data. The launch, placeWidget and screen
 * helpers share this pattern, and screen idles the main looper before drawing. Each PNG is named
 * after its step, so every run overwrites the files of the last.
 */
package com.belsanor.newsfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;

import com.belsanor.newsfeed.alarm.BelsanorClockActivity;
import com.belsanor.newsfeed.rss.AddFeedActivity;
import com.belsanor.newsfeed.rss.CategoryiesActivity;
import com.belsanor.newsfeed.rss.FeedActivity;
import com.belsanor.newsfeed.rss.Preference;
import com.belsanor.newsfeed.rss.RssReader;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import standins.StandInServer;

/**
 * Starts the app under Robolectric the way Android does: the application from the manifest and the
 * services it asks for, the launcher activity (the RSS reader), where a feed served from this
 * machine is added, both home-screen widgets after a weather update against the stand-in, the
 * feed, the categories, the settings, then the clock and its tabs. Writes a PNG of each screen to
 * target/screens/.
 * Run by name: mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		// Started before the application is fetched, so any request made during start-up already
		// reaches it.
		StandInServer standIns = StandInServer.start();
		LocalServer feeds = new LocalServer();
		try {
			Application app = RuntimeEnvironment.getApplication();
			// Drains the work queued by the application's start before running the services it
			// asked for.
			TestUtil.finishBackgroundWork();
			TestUtil.runStartedServices(app);

			// A feed served from this machine is added through the reader's "Add" dialog.
			String url = feeds.serve("/local.xml", LocalServer.rss("Local News",
					System.currentTimeMillis(), "Town hall opens a new library",
					"Trains run late after storm", "Market prices steady",
					"School term starts on Monday"));
			RssReader reader = (RssReader) launch(app, RssReader.class);
			shadowOf(reader).clickMenuItem(0);
			// The add dialog must be the most recent dialog shown for getLatestDialog to return
			// it.
			Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.keywords_or_feed_url)).setText(url);
			dialog.findViewById(R.id.btn_add_url).performClick();
			// The click only records the next intent. Building AddFeedActivity from that intent
			// starts it the way Android would.
			AddFeedActivity add = Robolectric.buildActivity(AddFeedActivity.class,
					shadowOf(reader).getNextStartedActivity()).setup().get();
			// Lets the feed fetch finish, so the form is filled in before the screenshot.
			TestUtil.finishBackgroundWork();
			Spinner categories = (Spinner) add.findViewById(R.id.categories);
			categories.setSelection(categories.getCount() - 1);
			screen(add, "add_feed");
			add.findViewById(R.id.add).performClick();
			// Add starts services that store the feed; running them now puts the feed into the
			// reader before its screenshot.
			TestUtil.runStartedServices(app);
			screen(reader, "rss_reader");

			placeWidget(app, NewsFeedWidgetProvider.class, "widget");
			placeWidget(app, NewsFeedWidgetProviderB.class, "widget_b");

			screen(Robolectric.buildActivity(FeedActivity.class, FeedActivity.buildIntent(app,
					RssFeed.lookup(app, url).getId())).setup().get(), "feed");
			screen(Robolectric.buildActivity(CategoryiesActivity.class).setup().get(), "categories");
			screen(Robolectric.buildActivity(Preference.class).setup().get(), "settings");

			// Robolectric's TabHost keeps the tabs' specs but draws no page, so each tab's page is
			// opened from its content intent, as the TabHost would open it.
			TabHost tabs = (TabHost) launch(app, BelsanorClockActivity.class).findViewById(
					android.R.id.tabhost);
			// Names are matched to tabs by index, so they must follow the TabHost's tab order.
			String[] names = { "deskclock", "worldclock", "alarms", "stopwatch", "timer" };
			for (int i = 0; i < names.length; i++) {
				tabs.setCurrentTab(i);
				Intent page = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
				screen(Robolectric.buildActivity(Class.forName(page.getComponent().getClassName())
						.asSubclass(Activity.class), page).setup().get(), "clock_" + names[i]);
			}
		} finally {
			// Both servers stop even when a step throws.
			feeds.stop();
			standIns.stop();
		}
	}

	/**
	 * Places a widget as the home screen does, lets the app run what that starts, then draws it
	 * at the size of a 4x3 home-screen cell block.
	 */
	static void placeWidget(Application app, Class<? extends AppWidgetProvider> provider,
			String name) throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget hands the new id to the provider's onUpdate, as a launcher would, and that
		// may start services.
		int id = widgets.createWidget(provider, R.layout.widget);
		TestUtil.runStartedServices(app);
		float density = app.getResources().getDisplayMetrics().density;
		View view = widgets.getViewFor(id);
		// 300 x 240 dp converted to pixels, for example 450 x 360 at density 1.5. EXACTLY makes
		// the widget fill that size.
		view.measure(View.MeasureSpec.makeMeasureSpec((int) (300 * density), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec((int) (240 * density), View.MeasureSpec.EXACTLY));
		// Layout gives the view its size; without it getWidth and getHeight stay 0 and
		// createBitmap in screen would throw.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		screen(view, name);
	}

	/**
	 * Starts an activity as the home screen does, from its launcher intent.
	 */
	static Activity launch(Application app, Class<? extends Activity> cls) throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		TestUtil.finishBackgroundWork();
		return activity;
	}

	static void screen(Activity activity, String name) throws IOException {
		// Runs pending main-thread messages, such as posts from loaders and handlers, so the drawn
		// screen is settled.
		shadowOf(Looper.getMainLooper()).idle();
		screen(activity.getWindow().getDecorView(), name);
	}

	static void screen(View root, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Creates target/screens if absent. A file with the same name is replaced.
		SCREENS.mkdirs();
		File file = new File(SCREENS, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("StartApp: wrote " + file);
	}
}
