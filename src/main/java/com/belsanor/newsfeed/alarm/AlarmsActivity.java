/*
 * Shows the alarms layout as the page of the alarms tab; it adds no behaviour beyond inflating it.
 */
package com.belsanor.newsfeed.alarm;

import android.app.Activity;
import android.os.Bundle;

import com.belsanor.newsfeed.R;

/**
 * Page of the alarms tab.
 */
public class AlarmsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarms);
	}
}
