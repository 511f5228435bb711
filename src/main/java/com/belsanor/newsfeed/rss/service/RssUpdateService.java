/*
 * Keeps feeds refreshed on a timer while auto update is enabled. Each start replaces the Timer
 * with one that fires UpdateTimeTask two seconds later and then every update interval. The task
 * calls updateFeeds on the timer thread, which purges old news, clears a stale notification and,
 * when online and the interval has passed, reads all feeds and reports new items through
 * showStatistics and the widgets. The timestamp fields are shared across these calls and gate how
 * often each step runs.
 */
package com.belsanor.newsfeed.rss.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.rss.RssReader;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.RssChanelReader;
import com.belsanor.newsfeed.rss.dao.downloader.DownloadManager;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.utils.ConnectivityUtil;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RssUpdateService extends Service {

    private static final String TAG = RssUpdateService.class.getSimpleName();

    /**
     * Replaced on every onStart and cancelled in onDestroy; a cancelled Timer cannot be scheduled
     * again, hence a fresh one each time.
     */
    private Timer timer = new Timer();
    private UpdateTimeTask timerTask;

    public static void startUpdate(Context context) {
        Intent intent = new Intent(context, RssUpdateService.class);
        context.startService(intent);
    }

    /**
     * Zero means no purge yet in this instance, so the first tick purges, since any current time
     * exceeds the interval.
     */
    private long lastRemoveTime = 0;

    /**
     * A fixed id makes each statistics notification replace the previous one and lets updateFeeds
     * cancel it.
     */
    private final int notifyId = 131234;

    private long lastNoteTime = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private long lastUpdateRSS = 0;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        CategoryManager.init(this);
        DownloadManager.init(this);
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean autoUpdate = pref.getBoolean("autoUpdate", true);
        if (!autoUpdate) {
            if (timerTask != null) {
                timerTask.cancel();
            }
            Log.d("NewsFeed", TAG + ": stop self");
            stopSelf();
            return;
        }

        // Seeding with the current time delays the first read: with the default 15 minutes, the
        // tick at 2 s sees 2 s elapsed and returns, and the tick at 15 min 2 s reads all feeds. A
        // later onStart keeps the existing value.
        if (lastUpdateRSS == 0) {
            lastUpdateRSS = System.currentTimeMillis();
        }
        String updateTimeString = pref.getString("updateTimePref", null);
        int updateTimeMin = 15;
        if (updateTimeString != null) {
            // The preference is stored as a string; a non-numeric value makes Integer.valueOf
            // throw NumberFormatException.
            updateTimeMin = Integer.valueOf(updateTimeString);
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The period uses long arithmetic; 15 minutes gives 900000 ms.
        timer.schedule(new UpdateTimeTask(), 2000, updateTimeMin * 60000L);
    }

    @Override
    public void onDestroy() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private void updateFeeds() {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(this);
        String deleteNewsInterval = pref.getString("deleteNewsInterval", null);
        int intervalHrs = 8;
        if (deleteNewsInterval != null) {
            intervalHrs = Integer.valueOf(deleteNewsInterval);
        }
        // With the default 8 hours the threshold is 28800000 ms; the purge runs on ticks even when
        // offline, because it comes before the connectivity check.
        if (System.currentTimeMillis() - lastRemoveTime > intervalHrs * 60 * 60 * 1000L) {
            ProviderHelper.removeOldNews(this);
            lastRemoveTime = System.currentTimeMillis();
        }
        // A notification older than five minutes is removed; lastNoteTime is not reset here, so
        // the cancel repeats on later ticks until a new notification is shown.
        if (lastNoteTime != 0
                && System.currentTimeMillis() - lastNoteTime > 5 * 60 * 1000) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notifyId);
        }
        if (!ConnectivityUtil.isConnected(this)) {
            Log.d(TAG, "offline");
            return;
        }

        String updateTimeString = pref.getString("updateTimePref", null);
        int updateTimeMin = 15;
        if (updateTimeString != null) {
            updateTimeMin = Integer.valueOf(updateTimeString);
        }
        // The timer period is fixed when scheduled, so this check re-reads the preference and
        // skips ticks that come sooner than the current interval.
        if (lastUpdateRSS != 0
                && System.currentTimeMillis() - lastUpdateRSS < updateTimeMin * 60 * 1000L) {
            return;
        }
        lastUpdateRSS = System.currentTimeMillis();
        List<RssFeed> feeds = ProviderHelper.getAllFeeds(this);

        int newCount = 0;
        for (RssFeed feed : feeds) {
            // Feeds are read one after another on the timer thread, and the counts returned by
            // readNews are summed.
            int c = RssChanelReader.readNews(this, feed);
            newCount += c;
        }
        if (newCount != 0) {
            StringBuilder builder = new StringBuilder(
                    getString(R.string.received_msg_s) + " ");
            builder.append(newCount);
            builder.append(" ");
            // Counts above one take the plural suffix and exactly one the singular, e.g. 3 gives
            // received_msg_s + " 3 " + received_msg_e.
            if (newCount > 1) {
                builder.append(getString(R.string.received_msg_e));
            } else {
                builder.append(getString(R.string.received_msg_e2));
            }
            showStatistics(builder.toString());
            WidgetData.WidgetDataManager.updateAllUI(this);
        }

    }

    private class UpdateTimeTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own background thread, lowered to the lowest priority for the
            // whole feed read.
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
            updateFeeds();
        }
    }

    private void showStatistics(String message) {
        // An empty message posts nothing and clears lastNoteTime, which switches off the
        // five-minute cleanup.
        if (TextUtils.isEmpty(message)) {
            lastNoteTime = 0;
            return;
        }
        String title = getString(R.string.notification_title);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.status_bar_icon,
                title, new Date().getTime());

        Intent notificationIntent = new Intent(this, RssReader.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                2, notificationIntent, 0);
        // The first Notification only supplies icon and timestamp to the Builder, whose result is
        // what gets posted; tapping it opens RssReader and auto-cancel dismisses it.
        notification = new Notification.Builder(this).setSmallIcon(notification.icon)
                .setTicker(title).setWhen(notification.when).setContentTitle(title)
                .setContentText(message).setContentIntent(contentIntent).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notifyId, notification);
        lastNoteTime = System.currentTimeMillis();
    }

}
