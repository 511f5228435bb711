/*
 * Small weather helpers: a fixed day window for choosing day or night icons, and a Fahrenheit to
 * Celsius conversion.
 */
package com.belsanor.newsfeed.weather;

import java.util.Calendar;

public class Utils {

	private static final int MORNING_HOUR = 6;
	private static final int EVENING_HOUR = 18;

	/**
	 * Day runs from 06:00 up to 18:00 of the given time in the default time zone.
	 */
	public static boolean isDaytime(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		return hour >= MORNING_HOUR && hour < EVENING_HOUR;
	}

	/**
	 * Rounded to the nearest degree: 50 gives 10, 33 gives 1.
	 */
	public static int fahrenheitToCelsius(int fahrenheit) {
		// Float division before rounding keeps the fraction. For 33, 5/9 is 0.56 and rounds to 1,
		// where integer division would give 0.
		return Math.round((fahrenheit - 32) * 5 / 9f);
	}
}
