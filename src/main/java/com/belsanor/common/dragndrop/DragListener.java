/*
 * Callback contract for drag events: pointer moves over a list, plus drag start and stop.
 */
package com.belsanor.common.dragndrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDrag(int x, int y, ListView listView);

	void onStartDrag(View itemView);

	void onStopDrag(View itemView);
}
