package com.belsanor.newsfeed;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Waits for the app's AsyncTasks, which run on real background threads, and for the main-thread
 * work they post.
 */
public class TestUtil {

	public static void finishBackgroundWork() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int idleRounds = 0;
		for (int i = 0; i < 1000 && idleRounds < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			idleRounds = idle ? idleRounds + 1 : 0;
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
