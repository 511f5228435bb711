/*
 * Shows the desk clock layout with today's date in the user's system date format. Its menu offers
 * a widget refresh, which starts TimeUpdateService and sends an update event for the item id held
 * by the application.
 */
package com.belsanor.newsfeed.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.belsanor.newsfeed.NewsFeedApplication;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.TimeUpdateService;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;

import java.text.DateFormat;
import java.util.Calendar;

public class DeskclockActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deskclock);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Uses the date format from the device settings, so the order of day, month and year
		// follows the user's choice.
		DateFormat df = android.text.format.DateFormat
				.getDateFormat(DeskclockActivity.this);
		CharSequence newDate = df.format(calendar.getTime());
		TextView tv = (TextView) findViewById(R.id.digitalclock_date);
		tv.setText(newDate);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.deskclock_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_deskclock_update_widget:
			startService(new Intent(this, TimeUpdateService.class));
			final NewsFeedApplication app = (NewsFeedApplication) getApplicationContext();
			// Sends -1 if no widget navigation has set an item id since the process started.
			ProviderHelper.sendUpdateEvent(this, app.getFeedId());
			break;

		default:
			break;
		}

		// Passed on to Activity even after handling the refresh entry.
		return super.onOptionsItemSelected(item);
	}

}
