/*
 * Static helpers for the category dialogs: add, edit and a delete confirmation.
 * createNewCategoryView builds a title field and a color picker seeded with a random color and
 * stores them in static fields. The add and edit OK handlers read those fields, save through
 * CategoryManager, send the caller an UpdateCategoryHandler message and clear the fields. The
 * fields must be built before they are read, so the edit dialog fills them in only after the view
 * is created.
 */
package com.belsanor.newsfeed.rss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.ui.ColorPickerView;

import java.util.List;
import java.util.Random;

public class CategoryHelper {

	private static EditText title;
	private static ColorPickerView color;

	/**
	 * Message codes for the caller: ACTION_RELOAD when the set of categories or a feed's category
	 * changes, ACTION_EDIT_NAME when only names or colors change.
	 */
	public static abstract class UpdateCategoryHandler extends Handler{
		public static final int ACTION_RELOAD = 0; 
		public static final int ACTION_EDIT_NAME = 1;
	}



	public static void showAddDialog(final Context context, final UpdateCategoryHandler updateListHandler){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.add_category_title);		
		builder.setView(createNewCategoryView(context));
		builder.setPositiveButton(R.string.btn_create,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Duplicates are checked case-insensitively on the trimmed title, so " news " is
				// rejected when "News" exists, yet the title is stored untrimmed.
				String catTitle = title.getText().toString().trim();
				if (catTitle.length() != 0) {
					List<Category> categories = CategoryManager
							.getInstance().getCategories();
					for (Category cat : categories) {
						if (cat.getTitle().equalsIgnoreCase(catTitle)) {
							Toast.makeText(context, context.getText(R.string.rss_category_exists), 
									Toast.LENGTH_SHORT).show();
							// The button has already closed the dialog, so this return only skips
							// the add.
							return;
						}
					}
					// The message is queued, so a handler bound to this thread handles it after
					// addCategory returns.
					updateListHandler.sendEmptyMessage(UpdateCategoryHandler.ACTION_RELOAD);
					CategoryManager.getInstance().addCategory(
							title.getText().toString(), color.getColor());
					title = null;
					color = null;

					dialog.dismiss();
				} else {
					Toast.makeText(context, context.getText(R.string.rss_invalid_category_name), 
							Toast.LENGTH_SHORT).show();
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


	public static void showEditDialog(final Context context, final Category c,
			final UpdateCategoryHandler updateListHandler){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.edit_category_title);		
		builder.setView(createNewCategoryView(context));
		// The fields exist only after createNewCategoryView has run on the line above, so the
		// prefill must come after it.
		title.setText(c.getTitle());
		color.setColor(c.getColor());
		builder.setPositiveButton(R.string.btn_edit,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (title.getText().toString().trim().length() == 0){
					// The button has already closed the dialog, so the error is shown as a toast.
					Toast.makeText(context, context.getText(R.string.rss_invalid_category_name),
							Toast.LENGTH_SHORT).show();
				}else{				
					// The category object passed in is changed in place before editCategory saves
					// it; pressing cancel leaves it untouched.
					c.setTitle(title.getText().toString());
					c.setColor(color.getColor());
					CategoryManager.getInstance().editCategory(c);
					updateListHandler.sendEmptyMessage(UpdateCategoryHandler.ACTION_EDIT_NAME);
					title = null;
					color = null;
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

	private static View createNewCategoryView(Context context){
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(10, 5, 10, 5);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 10);
		title = new EditText(context);
		title.setHint(R.string.add_category_hint);
		title.setLayoutParams(lp);
		title.setSingleLine(true);
		layout.addView(title);
		// The seed is the current time in milliseconds, and each channel ranges from 0 to 255; for
		// example 200, 30 and 90 give an opaque color packed by Color.rgb.
		Random r = new Random(System.currentTimeMillis());
		int red = r.nextInt(256);
		int green = r.nextInt(256);
		int blue = r.nextInt(256);
		// The listener does nothing; the OK handlers read the chosen color from getColor instead.
		color = new ColorPickerView(context, new ColorPickerView.OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {

			}
		}, Color.rgb(red, green, blue));


		layout.addView(color);
		return layout;
	}

	/**
	 * title and msg are string resource ids; okListener runs on OK, and cancel only closes the
	 * dialog.
	 */
	public static void showDeleteConfirmation(Context c, int title,
			int msg, android.content.DialogInterface.OnClickListener okListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.btn_ok, okListener);
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		
		builder.show();

	}

}
