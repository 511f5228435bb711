/*
 * On any broadcast it receives, it redraws all widgets and starts TimeUpdateService; the intent's
 * action is not checked.
 */
package com.belsanor.newsfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		WidgetData.WidgetDataManager.updateAllUI(context);
		context.startService(new Intent(context, TimeUpdateService.class));
	}
}
