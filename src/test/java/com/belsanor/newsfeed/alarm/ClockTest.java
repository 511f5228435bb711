/*
 * Exercises the clock screens: the tab host and its five pages, the desk clock, the world clock
 * list with the add-city screen, the stopwatch and the countdown timer. Time-based screens are
 * driven by idleFor, which moves the paused main looper's clock forward and runs the delayed
 * messages that fall due, so seconds pass without real waiting. Shown digits are read back through
 * digit, which maps each ImageView's drawable resource to its index in DigitalClock.BIG_DIGITS.
 */
package com.belsanor.newsfeed.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belsanor.newsfeed.AddcityActivity;
import com.belsanor.newsfeed.AppTestCase;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.TimeUpdateService;
import com.belsanor.newsfeed.WidgetData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Date;

public class ClockTest extends AppTestCase {

	/**
	 * Moves the main looper's clock forward by the given time and runs every delayed message that
	 * falls due on the way.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The digit an ImageView shows, by its position in the big digit art. */
	private static int digit(Activity activity, int id) {
		// The shadow records the resource the drawable came from; its index in BIG_DIGITS is the
		// digit shown.
		int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
		for (int i = 0; i < DigitalClock.BIG_DIGITS.length; i++) {
			if (DigitalClock.BIG_DIGITS[i] == res) {
				return i;
			}
		}
		// -1 means the view shows no digit image, which fails the numeric assertions.
		return -1;
	}

	@Test
	public void clockHasFiveTabsInOrder() {
		BelsanorClockActivity clock = Robolectric.buildActivity(BelsanorClockActivity.class)
				.setup().get();
		TabHost tabs = (TabHost) clock.findViewById(android.R.id.tabhost);
		int[] labels = { R.string.deskclock, R.string.worldclock, R.string.alarms,
				R.string.stopwatch, R.string.timer };
		Class<?>[] pages = { DeskclockActivity.class, WorldclockActivity.class,
				AlarmsActivity.class, StopwatchActivity.class, TimerActivity.class };
		for (int i = 0; i < labels.length; i++) {
			// Each tab must be registered under its string label and point at the matching
			// activity class.
			tabs.setCurrentTab(i);
			assertEquals(shadowOf(tabs).getSpecByTag(app.getString(labels[i])),
					shadowOf(tabs).getCurrentTabSpec());
			Intent page = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			assertEquals(pages[i].getName(), page.getComponent().getClassName());
			// Each page's activity must build and set up, so that its layout inflates without
			// error.
			assertNotNull(Robolectric.buildActivity(pages[i].asSubclass(Activity.class), page)
					.setup().get().getWindow().getDecorView());
		}

		// A click on a tab of the navigation bar switches to it and names it in the title bar.
		clock.onClick(3);
		assertEquals(3, tabs.getCurrentTab());
		assertEquals(app.getString(R.string.stopwatch),
				((TextView) clock.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void deskClockShowsTodayAndUpdatesTheWidgetFromItsMenu() {
		DeskclockActivity desk = Robolectric.buildActivity(DeskclockActivity.class).setup().get();
		// Formatted with the app's date format, so the expectation follows the test locale.
		assertEquals(android.text.format.DateFormat.getDateFormat(app).format(new Date()),
				((TextView) desk.findViewById(R.id.digitalclock_date)).getText().toString());

		shadowOf(app).clearStartedServices();
		// The menu item both starts TimeUpdateService and sends the update broadcast checked
		// below.
		shadowOf(desk).clickMenuItem(R.id.menu_deskclock_update_widget);
		assertEquals(TimeUpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Only the most recent broadcast is checked, so earlier ones from startup do not matter.
		Intent update = shadowOf(app).getBroadcastIntents().get(
				shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.belsanor.newsfeed.rss.UPDATE", update.getAction());
	}

	@Test
	public void worldClockAddsAPickedCityRejectsBadNamesAndDeletesCheckedOnes() throws Exception {
		WorldclockActivity world = Robolectric.buildActivity(WorldclockActivity.class).setup().get();
		ListView list = (ListView) world.findViewById(R.id.clock_list);
		// The world clock starts with three cities.
		assertEquals(3, list.getAdapter().getCount());

		// The add button opens AddcityActivity for a result; the request intent is kept to deliver
		// the result back later.
		world.findViewById(R.id.add_city).performClick();
		Intent pick = shadowOf(world).getNextStartedActivityForResult().intent;
		AddcityActivity add = Robolectric.buildActivity(AddcityActivity.class, pick).setup().get();
		AutoCompleteTextView city = (AutoCompleteTextView) add.findViewById(R.id.city);
		Button ok = (Button) add.findViewById(R.id.add);
		// Pressed with an empty field, the screen shows a toast asking for a name.
		ok.performClick();
		assertEquals(app.getString(R.string.enter_city_name), ShadowToast.getTextOfLatestToast());
		city.setText("Lo");
		// The suggestions are filtered off the main thread, so this waits up to about two seconds
		// for the single match for "Lo".
		for (int i = 0; i < 200 && city.getAdapter().getCount() != 1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("London", ((TextView) city.getAdapter().getView(0, null, null)
				.findViewById(R.id.city)).getText().toString());
		// A name with no match in the cities table is rejected.
		city.setText("Atlantis");
		ok.performClick();
		assertEquals(app.getString(R.string.invalid_city), ShadowToast.getTextOfLatestToast());
		// A city already in the list is rejected.
		city.setText("Minsk");
		ok.performClick();
		assertEquals(app.getString(R.string.city_is_in_list), ShadowToast.getTextOfLatestToast());
		// The "City, Country" form is accepted and the screen finishes with a result.
		city.setText("Tokyo, Japan");
		ok.performClick();
		assertTrue(add.isFinishing());
		// The two screens run under separate controllers, so the result is handed to the world
		// clock by hand.
		shadowOf(world).receiveResult(pick, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		list = (ListView) world.findViewById(R.id.clock_list);
		assertEquals(4, list.getAdapter().getCount());
		// The new city is appended at index 3.
		assertEquals("Tokyo", ((WidgetData.WidgetLocation) list.getAdapter().getItem(3)).getCity());

		world.findViewById(R.id.tab_btn_timezone_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks the first row of the delete dialog, then confirms; the rows after it move up,
		// leaving London first.
		dialog.getListView().performItemClick(null, 0, 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) world.findViewById(R.id.clock_list);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("London", ((WidgetData.WidgetLocation) list.getAdapter().getItem(0)).getCity());
	}

	@Test
	public void stopwatchStartsStopsResumesAndResets() {
		// The controller is kept to drive the pause, stop and destroy steps at the end.
		ActivityController<StopwatchActivity> screen = Robolectric.buildActivity(StopwatchActivity.class).setup();
		StopwatchActivity watch = screen.get();
		Button start = (Button) watch.findViewById(R.id.btn_start);
		start.performClick();
		assertEquals(app.getString(R.string.stop), start.getText().toString());
		// 83450 ms is 1 min 23.45 s, shown as 01:23.4: digits 0, 1, 2, 3, then 4 tenths.
		idleFor(83450);
		start.performClick();
		// Five seconds pass while stopped and the display must not change.
		idleFor(5000);
		// 83.45 s shows as 01:23.4 and stays there while stopped.
		assertEquals(0, digit(watch, R.id.stopwatch_min_h));
		assertEquals(1, digit(watch, R.id.stopwatch_min_l));
		assertEquals(2, digit(watch, R.id.stopwatch_sec_h));
		assertEquals(3, digit(watch, R.id.stopwatch_sec_l));
		assertEquals(4, digit(watch, R.id.stopwatch_msec));

		start.performClick();
		// Resumed for 10.1 s: 83.45 + 10.1 = 93.55 s, i.e. 01:33.5, so the tens of seconds become
		// 3.
		idleFor(10100);
		assertEquals(3, digit(watch, R.id.stopwatch_sec_h));

		watch.findViewById(R.id.btn_reset).performClick();
		assertEquals(app.getString(R.string.start), start.getText().toString());
		assertEquals(0, digit(watch, R.id.stopwatch_sec_h));
		assertEquals(0, digit(watch, R.id.stopwatch_min_l));

		// Left while running, the destroyed screen is no longer ticked.
		start.performClick();
		// After one running second the screen is destroyed; its display stays at 1 s while five
		// more seconds pass, so no ticks reach it.
		idleFor(1000);
		screen.pause().stop().destroy();
		idleFor(5000);
		assertEquals(1, digit(watch, R.id.stopwatch_sec_l));
	}

	@Test
	public void timerCountsDownThenResetsAndSoundsTheAlarm() {
		// Gives ShadowMediaPlayer a 60 s clip for the default alarm sound, so a player made for
		// that URI can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		// Keeps the player the timer creates, so the test can check that it plays.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(
				AudioManager.STREAM_ALARM, 5, 0);
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		Button start = (Button) timer.findViewById(R.id.btn_start);
		// With 00:00 set, start does nothing and the label stays "start".
		start.performClick();
		assertEquals(app.getString(R.string.start), start.getText().toString());

		// Minutes go 0 → 1 → 0 → 59, shown as 5 and 9: decrementing from 0 wraps to 59.
		timer.findViewById(R.id.timer_minute_increm).performClick();
		timer.findViewById(R.id.timer_minute_decrem).performClick();
		timer.findViewById(R.id.timer_minute_decrem).performClick();
		assertEquals(5, digit(timer, R.id.timer_minute_h));
		assertEquals(9, digit(timer, R.id.timer_minute_l));
		// This increment must wrap 59 back to 0, since the countdown below ends after 3 s.
		timer.findViewById(R.id.timer_minute_increm).performClick();
		for (int i = 0; i < 3; i++) {
			timer.findViewById(R.id.timer_second_increm).performClick();
		}
		assertEquals(3, digit(timer, R.id.timer_sec_l));

		// The timer now counts down 3 seconds.
		start.performClick();
		assertEquals(app.getString(R.string.stop), start.getText().toString());
		idleFor(1000);
		assertEquals(2, digit(timer, R.id.timer_sec_l));
		// Three more seconds reach 0: the timer stops, the label returns to "start" and the alarm
		// sound plays.
		idleFor(3000);
		assertEquals(0, digit(timer, R.id.timer_sec_l));
		assertEquals(app.getString(R.string.start), start.getText().toString());
		assertTrue(player[0].isPlaying());
	}
}
