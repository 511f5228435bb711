/*
 * Activity that only calls the default creation step; it sets no layout.
 */
package com.belsanor.newsfeed;

import android.app.Activity;
import android.os.Bundle;

public class NewsFeedConfigure extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
