/*
 * Shows the user's news categories in a reorderable drag-and-drop list and lets them add, rename,
 * delete, sort and assign feeds to categories. Categories come from CategoryManager, which
 * createAdapter initialises with init; every other method calls getInstance and so relies on that
 * having run first. The add and edit dialogs in CategoryHelper report back through
 * updateListHandler, which reloads the list. Each order change, whether a drag or an alphabetical
 * sort, renumbers the categories in descending order and saves them through
 * CategoryManager.updateOrder. Feed membership is read and written through ProviderHelper.
 */
package com.belsanor.newsfeed.rss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.common.dragndrop.DragNDropAdapter;
import com.belsanor.common.dragndrop.DragNDropListActivity;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CategoryiesActivity extends DragNDropListActivity<Category> {
	/**
	 * Context-menu ids (10 to 12) and options-menu ids (0 to 2) are compared against getItemId to
	 * decide which action a selection triggers.
	 */
	private static int MENU_CONTEXT_EDIT = 10;
	private static int MENU_CONTEXT_PICK_FEEDS = 11;
	private static int MENU_CONTEXT_DELETE = 12;
	private static int MENU_ADD_CATEGORY = 0;
	private static int MENU_SORT = 1;
	private static int MENU_DELETE_ALL = 2;

	/**
	 * Passed to the add and edit dialogs so that their results show up in the list.
	 */
	private CategoryHelper.UpdateCategoryHandler updateListHandler = new CategoryHelper.UpdateCategoryHandler() {

		@Override
		public void handleMessage(Message msg) {
			// ACTION_RELOAD reloads the whole list from the manager; any other value
			// only invalidates the adapter's current views.
			if (msg.what == CategoryHelper.UpdateCategoryHandler.ACTION_RELOAD) {
				updateList();
			} else {
				getListAdapter().notifyDataSetInvalidated();
			}
		}
	};

	public CategoryAdapter getListAdapter() {
		return (CategoryAdapter) super.getListAdapter();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds the menu for the long-pressed row, using that row's category for the header and
		// for deciding which items are enabled.
		getListView().setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				ListView l = (ListView) v;
				Category c = (Category) l.getAdapter().getItem(info.position);
				menu.setHeaderTitle(c.getTitle());
				menu.add(0, MENU_CONTEXT_EDIT, 0,
						getString(R.string.context_edit_name));
				menu.add(0, MENU_CONTEXT_PICK_FEEDS, 0,
						getString(R.string.context_pick_feeds));
				menu.add(0, MENU_CONTEXT_DELETE, 0,
						getString(R.string.context_delete));
				// Pick feeds is disabled when no feed lies outside this category, for example when
				// there are no feeds at all.
				if (getOutCategoryFeeds(c).size() == 0) {
					menu.findItem(MENU_CONTEXT_PICK_FEEDS).setEnabled(false);
				}
				// The category with id 0 cannot be deleted from this menu.
				if (c.getId() == 0) {
					menu.findItem(MENU_CONTEXT_DELETE).setEnabled(false);
				}
			}

		});
	}

	@Override
	protected DragNDropAdapter<Category> createAdapter() {
		// This is the only call to init; the other methods use getInstance afterwards.
		CategoryManager manager = CategoryManager.init(this);
		List<Category> categories = manager.getCategories();
		return new CategoryAdapter(this, categories);
	}

	/**
	 * Clears the adapter and then adds each category again, so the rows follow the manager's
	 * current list and order.
	 */
	public void updateList() {
		List<Category> categories = CategoryManager.getInstance()
				.getCategories();
		this.getListAdapter().clear();
		for (Category c : categories) {
			getListAdapter().add(c);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// Resolved before branching and held in final variables so the delete listener can use
		// them after the dialog closes.
		final Category c = getListAdapter().getItem(info.position);
		if (item.getItemId() == MENU_CONTEXT_EDIT) {
			CategoryHelper.showEditDialog(this, c, updateListHandler);
		} else if (item.getItemId() == MENU_CONTEXT_DELETE) {
			CategoryHelper
					.showDeleteConfirmation(
							this,
							R.string.delete_category_title,
							R.string.delete_category_confirmation,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									CategoryManager.getInstance()
											.removeCategory(
													CategoryiesActivity.this,
													c.getId());
									// Removes the row by the position captured when the menu
									// opened, after the category has been removed from the
									// manager.
									getListAdapter().remove(info.position);
									dialog.dismiss();
								}
							});
		} else {
			// Pick feeds opens its dialog and then falls through, so the super call's return value
			// becomes the result.
			if (item.getItemId() == MENU_CONTEXT_PICK_FEEDS) {
				updateCategoryFeeds(c);
			}
			result = super.onContextItemSelected(item);
		}
		return result;

	}

	/**
	 * The checked flags line up with feeds by index, because one name is added per feed in the
	 * same order. With feeds A, B, C and rows 0 and 2 checked, OK moves A and C into category c.
	 */
	private void updateCategoryFeeds(final Category c) {
		final List<RssFeed> feeds = getOutCategoryFeeds(c);
		if (!feeds.isEmpty()) {
			List<String> names = new ArrayList<String>();
			for (RssFeed f : feeds) {
				// Feeds without a title get an empty row label, which keeps the two lists aligned.
				names.add(TextUtils
						.isEmpty(f.getTitle()) ? "" : f.getTitle());
			}
			if (!names.isEmpty()) {
				final boolean checked[] = new boolean[names.size()];
				String[] namesAr = new String[names.size()];
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				names.toArray(namesAr);
				builder.setMultiChoiceItems(namesAr, checked,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						});
				builder.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								int i = 0;
								for (RssFeed f : feeds) {
									if (checked[i]) {
										ProviderHelper.updateFeedCategory(
												CategoryiesActivity.this, f,
												c.getId());
									}
									i++;
								}

							}
						});
				builder.show();
			}
		}
	}

	/**
	 * Starts from all feeds and drops those already in c. The i-- offsets the loop's increment so
	 * the element that shifted into slot i is still checked. With [x in c, y in c, z], x is
	 * removed at 0, i returns to 0, y is removed, and z is kept.
	 */
	private List<RssFeed> getOutCategoryFeeds(Category c) {
		List<RssFeed> result = ProviderHelper.getAllFeeds(this);
		for (int i = 0; i < result.size(); i++) {
			RssFeed f = result.get(i);
			if (f.getCategoryId() == c.getId()) {
				result.remove(f);
				i--;
			}
		}
		return result;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD_CATEGORY, 0, getString(R.string.menu_add_category))
				.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_SORT, 0, getString(R.string.menu_sort)).setIcon(
				android.R.drawable.ic_menu_sort_alphabetically);
		menu.add(0, MENU_DELETE_ALL, 0, getString(R.string.menu_delete_all))
				.setIcon(android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == MENU_ADD_CATEGORY) {
			CategoryHelper.showAddDialog(this, updateListHandler);
		} else if (item.getItemId() == MENU_SORT) {
			saveAbcOrder();
		} else if (item.getItemId() == MENU_DELETE_ALL) {
			// Once confirmed, the manager removes every category and the adapter is emptied.
			// updateList then shows whatever the manager still returns.
			CategoryHelper.showDeleteConfirmation(this,
					R.string.delete_all_category_title,
					R.string.delete_all_category_confirmation,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							CategoryManager.getInstance().removeAllCategories(
									CategoryiesActivity.this);
							getListAdapter().removeAll();
							dialog.dismiss();
							updateList();
						}
					});
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Copies the adapter items, sorts them by title with String.compareTo, and numbers them from
	 * size down to 1. Because compareTo is case-sensitive, "Zoo" sorts before "apple". With "Art",
	 * "News" and "Sport", the orders are 3, 2 and 1. The order is saved and the list reloaded.
	 */
	private void saveAbcOrder() {
		CategoryAdapter adapter = getListAdapter();
		List<Category> categories = new LinkedList<Category>();
		for (int i = 0; i < adapter.getCount(); i++) {
			categories.add(adapter.getItem(i));
		}
		Collections.sort(categories, new Comparator<Category>() {

			@Override
			public int compare(Category object1, Category object2) {
				return object1.getTitle().compareTo(object2.getTitle());
			}
		});
		int order = categories.size();
		for (Category c : categories) {
			c.setOrder(order--);
		}
		CategoryManager.getInstance().updateOrder(categories);
		updateList();
	}

	@Override
	protected void orderChanged() {
		CategoryAdapter adapter = getListAdapter();
		List<Category> categories = new LinkedList<Category>();
		for (int i = 0; i < adapter.getCount(); i++) {
			categories.add(adapter.getItem(i));
		}
		int order = categories.size();
		for (Category c : categories) {
			c.setOrder(order--);
		}
		CategoryManager.getInstance().updateOrder(categories);
	}

	private class CategoryAdapter extends DragNDropAdapter<Category> {

		public CategoryAdapter(Context context, List<Category> content) {
			super(context, content);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and only its title and colour are rebound.
			if (convertView == null) {
				convertView = View
						.inflate(CategoryiesActivity.this,
								R.layout.rss_category_item, null);
			}
			Category c = getItem(position);
			TextView text = (TextView) convertView.findViewById(R.id.title);
			text.setText(c.getTitle());
			View color = convertView.findViewById(R.id.color);
			// The category's colour value fills the swatch view's background.
			color.setBackgroundColor(c.getColor());
			return convertView;
		}
	}

}
