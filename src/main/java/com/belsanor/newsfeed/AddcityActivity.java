/*
 * Lets the user pick a city by typing into an autocomplete field whose suggestions come from the
 * location provider's cities table. Each change in the text refilters through
 * FilterQueryProviderImpl, which matches the text as a prefix of either city name column.
 * CityAdapter shows each match as a row with country, city and GMT offset, and picking a
 * suggestion fills the field with "city, country". On Add, the text is split at the first comma,
 * looked up to a city id, checked against the list named by the EXT_LOCATION_TYPE extra, and
 * returned to the caller under EXT_CITY_ID with RESULT_OK.
 */
package com.belsanor.newsfeed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class AddcityActivity extends Activity implements View.OnClickListener {
	private final static String TAG = "AddcityActivity";
	public final static String EXT_CITY_ID = "com.belsanor.newsfeed.LocationProvider.CityID";
	/**
	 * Names the list the chosen city is checked against; when absent or empty, no duplicate check
	 * is made.
	 */
	public final static String EXT_LOCATION_TYPE = "com.belsanor.newsfeed.LocationProvider.LocationType";
	/**
	 * Maps the city_name column to the single text view of the stock dropdown row for the base
	 * SimpleCursorAdapter.
	 */
	private final static String FROM[] = { "city_name" };
	private final static int TO[] = { android.R.id.text1 };
	/**
	 * Splits city from country when parsing typed text and joins them in convertToString, so a
	 * picked suggestion parses back into its parts.
	 */
	private final static char SEPARATOR = ',';
	/**
	 * Projection shared by the initial query and every filter query; the adapter reads the name
	 * and offset columns by name, so they must stay in this list.
	 */
	public final static String COLUMNS[] = {
		"cities._id",
		"country_name",
		"country_name_rus",
		"city_name",
		"city_name_rus",
		"city_gmt_offset"};

	SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_city);
		Button btnAdd = (Button)findViewById(R.id.add);
		btnAdd.setOnClickListener(this);

		ContentResolver cr = getContentResolver();
		AutoCompleteTextView cityView = (AutoCompleteTextView)findViewById(R.id.city);
		// Unfiltered query fills the adapter before anything is typed; a null cursor leaves the
		// field without suggestions.
		Cursor cursor = cr.query(LocationProvider.Cities.CONTENT_URI, COLUMNS, null, null, null);
		cityView.setHint(R.string.enter_city_name);
		if (null != cursor) {
			// The activity then deactivates, requeries and closes this cursor along with its own
			// lifecycle.
			startManagingCursor(cursor);
			adapter = new CityAdapter(this, cursor);
			adapter.setFilterQueryProvider(new FilterQueryProviderImpl(cr, this));
			cityView.setAdapter(adapter);
			// Suggestions appear after a single typed character.
			cityView.setThreshold(1);
		}		
	}

	@Override
	public void onClick(View v) {
		AutoCompleteTextView cityView = (AutoCompleteTextView)findViewById(R.id.city);
		String text = cityView.getText().toString().trim();

		if (R.id.add == v.getId()) {
			if (0 == text.length()) {
				showToast(R.string.enter_city_name);
			} else {
				String city, country = null;
				// Only the first comma splits: "Oslo , Norway" gives city "Oslo" and country
				// "Norway", and text with no comma leaves country null.
				int indexSep = text.indexOf(SEPARATOR);
				if (-1 == indexSep) {
					city = text;
				} else {
					city = text.substring(0, indexSep).trim();
					country = text.substring(indexSep + 1).trim();
				}

				int cityId = LocationProvider.getCityId(getContentResolver(), country, city);
				// A result of -1 is treated as no matching city.
				if (-1 == cityId) {
					showToast(R.string.invalid_city);
				} else {
					String locType = getIntent().getStringExtra(EXT_LOCATION_TYPE);
					boolean cityIsInList = false;
					// The duplicate check runs only when a list type was passed in.
					if (null != locType && 0 != locType.length())
						cityIsInList = LocationProvider.isCityOn(getContentResolver(), cityId, locType);
					if (cityIsInList) {
						showToast(R.string.city_is_in_list);
					} else {
						// The caller gets just the city id; the activity closes here and nowhere
						// else.
						Intent intent = new Intent();
						intent.putExtra(EXT_CITY_ID, cityId);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	}

	private void showToast(int stringId) {
		Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 100);
		toast.show();
	}

	/**
	 * Builds the suggestion cursor for each filter pass and keeps the activity so every new cursor
	 * joins its lifecycle management.
	 */
	private static class FilterQueryProviderImpl implements FilterQueryProvider {
		private ContentResolver resolver;
		private Activity context;

		public FilterQueryProviderImpl(ContentResolver resolver, Activity context) {
			this.resolver = resolver;
			this.context = context;
		}

		@Override
		public Cursor runQuery(CharSequence constraint) {
			String selection = null;
			String selectionArgs[] = null;

			// A null constraint leaves selection and arguments null, so all cities are returned.
			if (null != constraint) {
				char arr[] = constraint.toString().toCharArray();
				// Only the first character is uppercased before building the pattern; typing "osl"
				// binds "Osl%".
				arr[0] = Character.toUpperCase(arr[0]);
				String cityName = new String(arr);

				StringBuilder b = new StringBuilder();
				b.append("UPPER(").append("city_name").append(") LIKE ?");
				b.append(" OR ");
				b.append("UPPER(").append("city_name_rus").append(") LIKE ?");
				selection = b.toString();
				// The same prefix pattern is bound to both placeholders, so a match on either city
				// name column qualifies.
				selectionArgs = new String[] { cityName + "%",
						cityName + "%" };
			}

			Cursor cursor = resolver.query(LocationProvider.Cities.CONTENT_URI,
					COLUMNS, selection, selectionArgs, null);
			if (Constants.LOGV) {
				Log.d(Constants.TAG, "AddcityActivity.CityAdapter.runQuery find " + cursor.getCount() + " cities like " + constraint);
			}
			// Each filter cursor is managed like the initial one, so the activity closes it later.
			context.startManagingCursor(cursor);
			return cursor;
		}
	}

	/**
	 * Renders each matching city as a custom row with country, city and GMT offset, and supplies
	 * the text placed in the field when a suggestion is picked.
	 */
	public class CityAdapter extends SimpleCursorAdapter {
		LayoutInflater _inflater;
		public CityAdapter(Context context, Cursor c) {
			super(context, android.R.layout.simple_dropdown_item_1line,
					c, FROM, TO);
			_inflater = LayoutInflater.from(context);
		}

		/**
		 * Builds "city, country" from the _rus columns, the same form onClick splits at SEPARATOR.
		 */
		@Override
		public String convertToString(Cursor cursor) {
			StringBuilder sb = new StringBuilder();
			sb.append(cursor.getString(cursor.getColumnIndexOrThrow("city_name_rus")));
			sb.append(SEPARATOR).append(" ");
			sb.append(cursor.getString(cursor.getColumnIndexOrThrow("country_name_rus")));
			return sb.toString();
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// If inflation yields null, the stock dropdown row from the base class is used and
			// left unfilled here.
			View view = _inflater.inflate(R.layout.city_item, null);
			if (null == view) {
				view = super.newView(context, cursor, parent);
			} else {
				TextView tvCountry = (TextView)view.findViewById(R.id.country);
				tvCountry.setText(cursor.getString(cursor.getColumnIndexOrThrow("country_name_rus")));
				TextView tvCity = (TextView)view.findViewById(R.id.city);
				tvCity.setText(cursor.getString(cursor.getColumnIndexOrThrow("city_name_rus")));
				TextView tvGmtoffset = (TextView)view.findViewById(R.id.gmt_offset);
				int offset = cursor.getInt(cursor.getColumnIndexOrThrow("city_gmt_offset"));
				String strOffset = String.valueOf(offset);
				StringBuilder b = new StringBuilder("GMT");
				// The sign is added only for non-negative offsets: 3 gives "GMT+3", 0 gives
				// "GMT+0", and -5 gives "GMT-5" because valueOf already supplies the minus.
				if (offset >= 0)
					strOffset = "+" + strOffset;
				tvGmtoffset.setText(b.append(strOffset).toString());
			}
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// The shared cursor is moved to this row first, since both newView and the recycled
			// branch read from its current position.
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			if (null == convertView) {
				// newView already fills in the row
				view = newView(null, cursor, parent);
			} else {
				// A recycled row is refilled with the same three fields newView sets, so the two
				// blocks must stay in step.
				view = convertView;

				TextView tvCountry = (TextView)view.findViewById(R.id.country);
				tvCountry.setText(cursor.getString(cursor.getColumnIndexOrThrow("country_name_rus")));
				TextView tvCity = (TextView)view.findViewById(R.id.city);
				tvCity.setText(cursor.getString(cursor.getColumnIndexOrThrow("city_name_rus")));
				TextView tvGmtoffset = (TextView)view.findViewById(R.id.gmt_offset);
				int offset = cursor.getInt(cursor.getColumnIndexOrThrow("city_gmt_offset"));
				String strOffset = String.valueOf(offset);
				StringBuilder b = new StringBuilder("GMT");
				if (offset >= 0)
					strOffset = "+" + strOffset;
				tvGmtoffset.setText(b.append(strOffset).toString());
			}
			return view;
		}

	}

}
