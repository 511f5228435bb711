/*
 * Builds the settings screen from the rss_preference XML. PreferenceActivity saves each changed
 * value under its key, so no code here writes preferences.
 */
package com.belsanor.newsfeed.rss;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.belsanor.newsfeed.R;

/**
 * Settings screen of the reader; its keys are read through the default shared preferences.
 */
public class Preference extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.rss_preference);
	}
}
