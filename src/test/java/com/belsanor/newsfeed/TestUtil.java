/*
 * Test helper that runs the work Android would run without being asked. finishBackgroundWork
 * repeatedly idles the main looper and polls the AsyncTask pool until the pool has stayed empty
 * for several rounds. runStartedServices takes each intent from the application's started-service
 * queue, runs it, then waits for the weather worker thread and for any background work it caused.
 * redrawScheduled reads an activity's private handler to see whether a redraw is pending.
 */
package com.belsanor.newsfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.belsanor.newsfeed.weather.WeatherUpdateService;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs what Android would run by itself: the app's AsyncTasks and the main-thread work they post,
 * and the services the app has asked for.
 */
public class TestUtil {

	public static void finishBackgroundWork() throws InterruptedException {
		// AsyncTask's default pool is a ThreadPoolExecutor, which exposes the active count and the
		// queue read below.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int idleRounds = 0;
		// Needs three idle checks in a row, because a task's result posted to the main thread can
		// start another task; gives up after 1000 rounds of 10 ms, about ten seconds.
		for (int i = 0; i < 1000 && idleRounds < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			idleRounds = idle ? idleRounds + 1 : 0;
			Thread.sleep(10);
		}
		// Runs whatever the last finished task posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the activity's two-minute list redraw (its updateTimeHandler) is still scheduled. */
	public static boolean redrawScheduled(Activity activity) throws Exception {
		// The field is looked up on the activity's runtime class, so that class itself must
		// declare updateTimeHandler.
		Field handler = activity.getClass().getDeclaredField("updateTimeHandler");
		handler.setAccessible(true);
		return ((Handler) handler.get(activity)).hasMessages(0);
	}

	/**
	 * An IntentService handles its intent, any other service gets its start command; the weather
	 * service's worker thread is waited for.
	 */
	public static void runStartedServices(Application app) throws Exception {
		Intent intent;
		// Loops until the queue is empty, so services started by a service being run are handled
		// in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				// handleIntent calls onHandleIntent on this thread, so the intent's work is done
				// when it returns.
				Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent)
						.create().handleIntent();
			} else {
				// Start flags 0 and start id 1, as for a first start.
				Robolectric.buildService(cls.asSubclass(Service.class), intent).create()
						.startCommand(0, 1);
			}
			// Checked after every service; for services that never set the flag the loop ends at
			// once, otherwise it waits up to about ten seconds.
			Field running = WeatherUpdateService.class.getDeclaredField("sThreadRunning");
			running.setAccessible(true);
			for (int i = 0; i < 1000 && running.getBoolean(null); i++) {
				Thread.sleep(10);
			}
			// Lets AsyncTasks and posted main-thread work from this service finish before the next
			// intent.
			finishBackgroundWork();
		}
	}
}
