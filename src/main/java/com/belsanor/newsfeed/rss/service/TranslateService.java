/*
 * Runs a one-off refresh on the IntentService worker thread, reloading data in a fixed order: the
 * RSS database, locations, the renamed primary category, the forecast for the current weather
 * location, then clock and weather locations from the database. Only after all of these return
 * does it broadcast TRANSLATE and update every widget.
 */
package com.belsanor.newsfeed.rss.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belsanor.newsfeed.LocationInitializer;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.weather.WeatherUpdateService;
import com.belsanor.newsfeed.weather.webservice.GoogleForecastManager;

public class TranslateService extends IntentService {

    public static final String TRANSLATE = "com.belsanor.newsfeed.TRANSLATE";

    private static final String TAG = TranslateService.class.getSimpleName();

    /**
     * The intent carries no extras; startService only sends it.
     */
    public static Intent buildIntent(Context context) {
        Intent intent = new Intent(context, TranslateService.class);
        return intent;
    }

    public static void startService(Context context) {
        context.startService(buildIntent(context));
    }

    public TranslateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NewsFeed", TAG + ".onHandleIntent(" + intent + ")");

        WeatherUpdateService.initRssDatabase(this);
        LocationInitializer.reload(this);
        CategoryManager.init(this).renamePrimaryCategory(this);
        // The current location comes from the list keyed by "city_on_weather" and is passed to the
        // forecast update.
        WidgetData.WidgetLocationManager locationsWeather = new WidgetData.WidgetLocationManager(
                "city_on_weather");
        WidgetData.WidgetLocation loc = locationsWeather.getCurrentLocation(this);
        GoogleForecastManager.get().updateForecast(this, loc);
        WidgetData.getClockLocations().loadFromDb(this);
        WidgetData.getWeatherLocations().loadFromDb(this);
        sendBroadcast(new Intent(TRANSLATE));
        WidgetData.WidgetDataManager.updateAllUI(this);
    }
}
