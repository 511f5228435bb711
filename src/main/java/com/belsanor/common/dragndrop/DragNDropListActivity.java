/*
 * Turns a ListActivity into a reorderable list. onCreate installs the subclass's adapter and a
 * touch listener that follows one gesture through dragFrom, downY and dragging. A down touch
 * records the row under the finger. A move past the scaled touch slop makes the gesture a drag.
 * The up touch hands the start row and the row under the finger to drop, which calls the adapter's
 * onDrop and then orderChanged.
 */
package com.belsanor.common.dragndrop;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belsanor.newsfeed.R;

/**
 * List screen whose rows can be dragged to a new place. A touch that moves further than the touch
 * slop is a drag; where it is released, the row moves through the adapter's onDrop, and then
 * orderChanged runs.
 */
public abstract class DragNDropListActivity<T> extends ListActivity {

	/**
	 * Row under the last down touch. INVALID_POSITION when the touch landed on no row, and then
	 * moves never start a drag.
	 */
	private int dragFrom = AdapterView.INVALID_POSITION;
	private float downY;
	private boolean dragging;

	protected abstract DragNDropAdapter<T> createAdapter();

	/**
	 * Called after a drop has changed the adapter's order.
	 */
	protected abstract void orderChanged();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dragndroplistview);
		setListAdapter(createAdapter());
		final int slop = ViewConfiguration.get(this).getScaledTouchSlop();
		getListView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ListView list = (ListView) v;
				int y = (int) event.getY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					dragFrom = list.pointToPosition((int) event.getX(), y);
					downY = event.getY();
					dragging = false;
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragFrom != AdapterView.INVALID_POSITION
							&& Math.abs(event.getY() - downY) > slop) {
						dragging = true;
						// Stops the held finger from also firing the list's long press once the
						// gesture is a drag.
						list.cancelLongPress();
					}
					break;
				case MotionEvent.ACTION_UP:
					if (dragging) {
						dragging = false;
						drop(list, dragFrom, list.pointToPosition((int) event.getX(), y), y);
						return true;
					}
					break;
				}
				// Returning true while dragging consumes the event, so the list's own touch
				// handling does not scroll or click under the drag.
				return dragging;
			}
		});
	}

	/**
	 * A release below the last row drops there; a release above the first row drops first.
	 */
	private void drop(ListView list, int from, int to, int y) {
		if (to == AdapterView.INVALID_POSITION) {
			to = y < 0 ? 0 : list.getCount() - 1;
		}
		if (from != to) {
			((DragNDropAdapter<?>) getListAdapter()).onDrop(from, to);
			orderChanged();
		}
	}
}
