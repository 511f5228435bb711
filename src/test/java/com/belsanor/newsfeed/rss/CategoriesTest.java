/*
 * Drives the categories screen end to end through Robolectric. It adds categories through the
 * options-menu dialog, edits and deletes them through context-menu choices, drags a row with
 * synthetic touch events, sorts the list and checks the primary category's menu. Every change is
 * checked twice: against the adapter's titles (shown) and against CategoryManager's list (stored),
 * so the screen order and the stored order must stay equal. The helpers share the screen field,
 * which the test sets first. The dialog helpers act on the latest AlertDialog, so each must follow
 * the call that opened it.
 */
package com.belsanor.newsfeed.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belsanor.common.dragndrop.RemoveListener;
import com.belsanor.newsfeed.AppTestCase;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.ui.ColorPickerView;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CategoriesTest extends AppTestCase {

	/**
	 * Set at the start of the test. shown, addCategory and contextMenu all read it, so calling
	 * them earlier fails on a null screen.
	 */
	private CategoryiesActivity screen;

	/**
	 * Titles in adapter order, read item by item, so a drag or a sort shows up as a change of
	 * index.
	 */
	private List<String> shown() {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = screen.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((Category) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/**
	 * Titles in the order CategoryManager keeps them; comparing this with shown() proves that the
	 * screen's order reached storage.
	 */
	private List<String> stored() {
		List<String> titles = new ArrayList<String>();
		for (Category c : CategoryManager.getInstance().getCategories()) {
			titles.add(c.getTitle());
		}
		return titles;
	}

	/** The open category dialog's name field, with its colour picker below it. */
	private LinearLayout form() {
		return (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private void addCategory(String name) {
		// Menu item 0 opens the add dialog; the name goes into child 0 of its form, and confirm
		// presses OK.
		shadowOf(screen).clickMenuItem(0);
		((EditText) form().getChildAt(0)).setText(name);
		confirm();
	}

	private static void confirm() {
		// Clicks OK, then idles the main looper so that work posted by the click, such as toasts
		// or a list refresh, has run before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void contextMenu(int id, int position) {
		// The RoboMenuItem is wrapped so that getMenuInfo hands back this info, which carries the
		// row position the way a long press would; its view is null and its id is 0.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		MenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
		screen.onContextItemSelected(item);
	}

	private void touch(ListView list, int action, View row) {
		// Down, move and up events all use x 10 and the row's vertical midpoint, e.g. top 96 and
		// bottom 144 give y 120; after dispatch the pooled event is recycled.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				action, 10, (row.getTop() + row.getBottom()) / 2f, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void categoriesAreAddedRenamedDraggedSortedAndDeleted() {
		screen = Robolectric.buildActivity(CategoryiesActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String top = app.getString(R.string.rss_category_prestigio);

		// Two spaces must be refused as a blank name, and an existing title in upper case must be
		// refused as a duplicate, so the check ignores case; neither adds a row, which leaves the
		// two categories present at start.
		addCategory("  ");
		assertEquals(app.getString(R.string.rss_invalid_category_name), ShadowToast.getTextOfLatestToast());
		addCategory(top.toUpperCase());
		assertEquals(app.getString(R.string.rss_category_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(2, stored().size());
		addCategory("Sports");
		// A valid name adds a third row.
		assertEquals(3, shown().size());

		// Rename through the context menu; the colour comes from the picker.
		int sports = shown().indexOf("Sports");
		// Context item 10 opens the edit dialog for that row. The rename keeps the count at 3, and
		// the picked colour is stored with the renamed category, found by its index in stored().
		contextMenu(10, sports);
		((EditText) form().getChildAt(0)).setText("Games");
		((ColorPickerView) form().getChildAt(1)).setColor(Color.RED);
		confirm();
		assertEquals(3, stored().size());
		assertEquals(Color.RED, CategoryManager.getInstance().getCategories().get(
				stored().indexOf("Games")).getColor());

		// Drag the first row onto the last one.
		ListView list = screen.getListView();
		String first = shown().get(0);
		// Down on row 0, then move and up on row 2: the dragged title must land at index 2, and
		// the new order must also reach CategoryManager.
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(2));
		assertEquals(first, shown().get(2));
		assertEquals(shown(), stored());

		// Menu item 1 sorts. Both lists must equal the stored titles in natural String order,
		// which is what Collections.sort gives (case-sensitive).
		shadowOf(screen).clickMenuItem(1);
		List<String> sorted = new ArrayList<String>(stored());
		Collections.sort(sorted);
		assertEquals(sorted, stored());
		assertEquals(sorted, shown());

		// Context item 12 deletes after its confirm dialog, leaving two categories in step on
		// screen and in storage.
		contextMenu(12, shown().indexOf("Games"));
		confirm();
		assertEquals(2, stored().size());
		assertEquals(stored(), shown());

		// The primary category is the one with id 0; its Delete is disabled.
		int primary = shown().indexOf(app.getString(R.string.uncategorized_title));
		assertEquals(0, ((Category) list.getAdapter().getItem(primary)).getId());
		// Selects the primary row, then fills a fresh ContextMenuBuilder for it so that the
		// enabled flags of items 12 and 10 can be read.
		list.showContextMenuForChild(list.getChildAt(primary));
		ContextMenuBuilder menu = new ContextMenuBuilder(app);
		list.createContextMenu(menu);
		assertFalse(menu.findItem(12).isEnabled());
		assertTrue(menu.findItem(10).isEnabled());

		// A row removed through the remove listener leaves the list in step with its adapter.
		int rows = list.getChildCount();
		((RemoveListener) list.getAdapter()).onRemove(0);
		// Advances the looper clock by 100 ms so that delayed work queued by onRemove runs before
		// the child count is read; one row fewer is expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(rows - 1, list.getChildCount());
	}
}
