/*
 * Two ways to fetch forecasts: by city and language into a whole report, or by coordinates into a
 * list of days.
 */
package com.belsanor.newsfeed.weather.webservice;

import android.content.Context;
import com.belsanor.newsfeed.weather.webservice.GoogleForecast.Forecast;

import java.util.List;

public interface ForecastSource {
	GoogleForecast getForecasts(Context context, String city, String lang) throws Forecast.ParseException;
	List<Forecast> getForecasts(double latitude, double longitude, int unit) throws Forecast.ParseException;
	
}
