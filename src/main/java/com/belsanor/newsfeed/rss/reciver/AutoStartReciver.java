/*
 * Starts the time update service on every broadcast it receives, then starts the RSS update
 * service unless the "autoStart" preference is false; a missing preference counts as true.
 */
package com.belsanor.newsfeed.rss.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belsanor.newsfeed.TimeUpdateService;
import com.belsanor.newsfeed.rss.service.RssUpdateService;

public class AutoStartReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NewsFeed", "AutoStartReciver");
        // The time service starts before the preference check, so turning auto start off still
        // leaves it running.
        Intent timeService = new Intent(context, TimeUpdateService.class);
        context.startService(timeService);        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean autoStart = pref.getBoolean("autoStart", true);
        if (!autoStart) {
            Log.d("NewsFeed", "AutoStartReciver: autoStart false");
        } else {
            Intent service = new Intent(context, RssUpdateService.class);
            Log.d("NewsFeed", "AutoStartReciver: before start service");
            context.startService(service);
        }

    }

}
