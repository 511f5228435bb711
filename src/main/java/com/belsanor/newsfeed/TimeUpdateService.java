/*
 * Schedules a single wall-clock alarm at the next whole minute that broadcasts to TimeReceiver,
 * then stops the service; each startUpdate call re-arms it.
 */
package com.belsanor.newsfeed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the widget clock ticking: each start sets one alarm for the start of the next minute,
 * which TimeReceiver turns into a redraw and a new start, then stops itself.
 */
public class TimeUpdateService extends Service {

	private static final long MINUTE = 60 * 1000;

	public static void startUpdate(Context context) {
		context.startService(new Intent(context, TimeUpdateService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Rounds down to the current minute and adds one. For example, 125000 ms gives (2 + 1) *
		// 60000 = 180000 ms.
		long next = (System.currentTimeMillis() / MINUTE + 1) * MINUTE;
		Log.d("NewsFeed", "TimeUpdateService: next tick at " + next);
		// Request code and intent stay the same, so each start replaces the previous alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(this, TimeReceiver.class), 0);
		AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC does not wake the device, so a tick that falls due during sleep is delivered when
		// the device wakes.
		manager.set(AlarmManager.RTC, next, pendingIntent);
		stopSelf(startId);
	}
}
