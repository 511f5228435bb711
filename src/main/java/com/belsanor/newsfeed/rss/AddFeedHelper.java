/*
 * Static helpers for the feed dialogs. showAddDialog reads one text field and either starts
 * AddFeedActivity with it as a URL through showFeedDialog or starts SearchActivity2 with it as a
 * query. showEditDialog builds its form with createEditView, which stores the title field and the
 * category spinner in static fields that the OK handler later reads and then clears. So
 * createEditView must run before that handler fires, and each new edit form replaces the fields
 * the handler reads. After saving, the caller's UpdateCategoryHandler gets a message saying
 * whether the feed changed category or only its title.
 */
package com.belsanor.newsfeed.rss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;

import java.util.List;

public class AddFeedHelper {

	/**
	 * Set by createEditView, read by the OK handler in showEditDialog, and set to null once a save
	 * succeeds.
	 */
	private static EditText title;
	private static Spinner category;


	public static void showAddDialog(final Activity context){
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.add_feed_title);
		View v = View.inflate(context, R.layout.rss_add_feed_dialog, null);
		final EditText keywordView = (EditText)v.findViewById(R.id.keywords_or_feed_url);
		Button addUrlButton = (Button) v.findViewById(R.id.btn_add_url);
		addUrlButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This is a plain Dialog with its own buttons, so on empty input it stays open and
				// the error is shown on the field itself.
				if (TextUtils.isEmpty(keywordView.getText().toString())){
					keywordView.setError(context.getString(R.string.error_feed_url_empty));
				}else{
					// The text goes on as a URL without checks; AddFeedActivity reports a URL that
					// does not load as a feed.
					AddFeedHelper.showFeedDialog(context, keywordView.getText().toString());
					dialog.dismiss();
				}

			}
		});
		Button searchButton = (Button) v.findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(keywordView.getText().toString())){
					keywordView.setError(context.getString(R.string.error_feed_url_empty));
				}else{
					// The same text is passed to the search screen as the Q_KEY extra.
					Intent intent = new Intent(context, SearchActivity2.class);
					intent.putExtra(SearchActivity2.Q_KEY, keywordView.getText().toString() );

					context.startActivity(intent); 
					dialog.dismiss();
				}

			}
		});


		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * Starts AddFeedActivity with the URL under URL_KEY; no dialog is built here.
	 */
	public static void showFeedDialog(Context context, String url){
		Intent intent = new Intent(context, AddFeedActivity.class);
		intent.putExtra(AddFeedActivity.URL_KEY, url);
		context.startActivity(intent);
	}

	public static void showEditDialog(final Context context, final RssFeed feed,
			final CategoryHelper.UpdateCategoryHandler updateListHandler){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.menu_edit_feed);		
		builder.setView(createEditView(context, feed));
		builder.setPositiveButton(R.string.btn_edit,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A title of only spaces is rejected, but a title that passes is saved as typed,
				// spaces included.
				if (title.getText().toString().trim().length() == 0){
					// The button has already closed the dialog, so the error is shown as a toast.
					Toast.makeText(context, context.getString(R.string.error_rss_name_empty),
							Toast.LENGTH_SHORT).show();
				}else{				
					feed.setTitle(title.getText().toString());
					Category cat = (Category) category.getSelectedItem();
					// Reload is needed only when the category changes: a feed in category 2 moved
					// to 5 sends ACTION_RELOAD, while keeping 2 or having no selection sends
					// ACTION_EDIT_NAME.
					boolean reload = false;
					if (cat!=null){
						if (feed.getCategoryId() != cat.getId()){
							reload = true;
						}else
							reload = false;
						feed.setCategoryId(cat.getId());
					}
					// The header is written before the message is sent, so a handler that reads
					// the data again sees the new title and category.
					ProviderHelper.updateFeedHeader(context, feed);
					if (reload)
						updateListHandler.sendEmptyMessage(CategoryHelper.UpdateCategoryHandler.ACTION_RELOAD);
					else
						updateListHandler.sendEmptyMessage(CategoryHelper.UpdateCategoryHandler.ACTION_EDIT_NAME);
					// Dropping the static references keeps the dialog's views, and the Context
					// they hold, from outliving the dialog.
					title = null;
					category = null;
					dialog.dismiss();
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();	
	}

	private static View createEditView(Context context, RssFeed feed){
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(10, 5, 10, 5);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		// One params object is shared by both labels, giving each a 5 pixel top margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 5, 0, 0);		
		TextView label = new TextView(context);
		label.setLayoutParams(lp);
		label.setText(R.string.feed_edit_name);
		label.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layout.addView(label);


		title = new EditText(context);
		title.setHint(R.string.add_category_hint);
		title.setText(feed.getTitle());
		title.setSingleLine(true);
		layout.addView(title);

		label = new TextView(context);
		label.setLayoutParams(lp);
		label.setText(R.string.feed_edit_choose_category);
		label.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		layout.addView(label);

		category = new Spinner(context);
		List<Category> categories = CategoryManager.getInstance().getCategories();
		ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(context, 
				android.R.layout.simple_spinner_item,categories);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		category.setAdapter(adapter);
		// Preselects the feed's current category; if none matches, the spinner shows its first
		// item, and pressing OK then moves the feed there.
		int selected = -1;
		for (int i=0; i<categories.size(); i++){
			Category c = categories.get(i);
			if (c.getId() == feed.getCategoryId()){
				selected = i;
				break;
			}
		}
		if (selected!=-1){
			category.setSelection(selected);
		}
		layout.addView(category);
		return layout;
	}

	/**
	 * Click listener that dismisses the given dialog and opens the activity's search; setDialog
	 * must be called before the first click.
	 */
	private static class MyOnClick implements View.OnClickListener{

		private Activity context;
		private Dialog d;

		public MyOnClick(Activity context){
			this.context = context;
		}

		public void setDialog(Dialog d){
			this.d = d;
		}

		@Override
		public void onClick(View v) {
			d.dismiss();
			context.onSearchRequested();			
		}

	}

}
