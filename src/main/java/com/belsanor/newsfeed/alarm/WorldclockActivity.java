package com.belsanor.newsfeed.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.newsfeed.AddcityActivity;
import com.belsanor.newsfeed.LocationProvider;
import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.WidgetData.WidgetLocation;
import com.belsanor.newsfeed.WidgetData.WidgetLocationManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Show list of preselected cities and current date and time for them
 *
 */
public class WorldclockActivity extends Activity {
	
	/**
	 * Rebuilt with a new adapter after every change, because each adapter keeps the location list
	 * it read when it was created.
	 */
	private ListView _list;
	private static final int RQ_ADDCITY = 1;
	private static final int MENU_ADD = Menu.FIRST;
	private static final int MENU_REMOVE = Menu.FIRST + 1;
	private WidgetLocationManager _locMan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.world_clock);
		
		// Shared holder of the cities shown on the clock; clear() drops its cached list so the
		// next getLocations() reads it again.
		_locMan = WidgetData.getClockLocations();
		_list = (ListView)findViewById(R.id.clock_list);
		_list.setAdapter(new WorldclockAdapter(this));
		_list.setVerticalScrollBarEnabled(true);
		_list.setFocusable(false);
		
		updateUI();
	}	
	/**
	 * The delete button is shown only while at least one city is listed, so an empty list never
	 * opens an empty delete dialog.
	 */
	private void updateUI(){
		ArrayList<WidgetLocation> locations = _locMan.getLocations(this);
		if (locations.size()==0){			
			findViewById(R.id.tab_btn_timezone_delete).setVisibility(View.GONE);
		}
		else{
			findViewById(R.id.tab_btn_timezone_delete).setVisibility(View.VISIBLE);
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, getString(R.string.add)).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_REMOVE, 0, getString(R.string.delete)).setIcon(android.R.drawable.ic_menu_delete);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Same rule as updateUI(): Delete is disabled while no city is listed.
		ArrayList<WidgetLocation> locations = _locMan.getLocations(this);
		if (locations.size()==0){			
			menu.findItem(MENU_REMOVE).setEnabled(false);			
		}
		else{
			menu.findItem(MENU_REMOVE).setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId()==MENU_ADD)
			addTimezone();
		else
		if (item.getItemId()==MENU_REMOVE)
			deleteTimezone();	
		// Every item counts as handled, including ones that are neither Add nor Delete.
		return true;
	}
	
	
	
	/**
	 * Lists the current cities with checkboxes. Indexes in checked[] match positions in this
	 * snapshot of locations, which the OK handler reads back.
	 */
	private void deleteTimezone() {
		final ArrayList<WidgetLocation> locations = _locMan.getLocations(this);
		CharSequence[] csLocations = new CharSequence[locations.size()];
		final boolean checked[] = new boolean[locations.size()];
		for (int i = 0; i < locations.size(); i++) {
			WidgetLocation loc = locations.get(i);
			// A null city name does not fail; it is shown as "null".
			csLocations[i] = loc.getCityLocale() + ", " + loc.getCountryLocale();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete);
		builder.setMultiChoiceItems(csLocations, checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						checked[which] = isChecked;
					}
				});
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < checked.length; i++) {
							if (checked[i]) {
								WidgetLocation loc = locations.get(i);
								// Each checked city is unmarked in the provider by its id, cast
								// from long to int.
								LocationProvider.setCityOnClock(
										getContentResolver(),
										(int) loc.getId(), false);
							}
						}
						// Clearing the cache before building the adapter makes the new adapter
						// read the updated provider data.
						_locMan.clear(WorldclockActivity.this);
						_list.setAdapter(new WorldclockAdapter(WorldclockActivity.this));
						updateUI();
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog selectDlg = builder.create();
		selectDlg.show();
	}

	private void addTimezone() {
		Intent intent = new Intent(this, AddcityActivity.class);
		intent.putExtra("com.belsanor.newsfeed.LocationProvider.LocationType", "city_on_clock");
		startActivityForResult(intent, RQ_ADDCITY);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (Activity.RESULT_OK == resultCode && 
				RQ_ADDCITY == requestCode){
			// -1 is passed on when the picker returns no city id.
			int cityId = data.getIntExtra("com.belsanor.newsfeed.LocationProvider.CityID", -1);
			try {
				// A failure is only logged; the list below is rebuilt either way.
				LocationProvider.setCityOnClock(getContentResolver(), cityId, true);
				_locMan.clear(this);
			} catch (Exception e) {
				Log.e("NewsFeed", e.getMessage(), e);
			}
			_list.setAdapter(new WorldclockAdapter(this));
			updateUI();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onDeleteTimezone(View view){
		deleteTimezone();
	}
	
	public void onAddTimezone(View view){
		addTimezone();
	}
	


	/**
	 * Rows come from the location list read at construction. Later changes show only after a new
	 * adapter is set.
	 */
	private class WorldclockAdapter extends BaseAdapter {
		private LayoutInflater _inflater;
		private ArrayList<WidgetLocation> _locations;

		public WorldclockAdapter(Context context) {
			_inflater = LayoutInflater.from(context);
			_locations = _locMan.getLocations(context);
		}

		public int getCount() {
			return _locations.size();
		}

		/**
		 * Get the data item associated with the specified position in the data
		 * set.
		 * 
		 * @param position
		 *            Position of the item whose data we want within the adapter's
		 *            data set.
		 * @return The data at the specified position.
		 */
		public Object getItem(int position) {
			return _locations.get(position);
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set
		 *            whose row id we want.
		 * @return The id of the item at the specified position.
		 */
		public long getItemId(int position) {
			// Row ids are positions, not location ids.
			return position;
		}

		/**
		 * Returning IGNORE_ITEM_VIEW_TYPE stops ListView from passing recycled rows, so getView()
		 * always receives null and fills a fresh row.
		 */
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		/**
		 * Get a View that displays the data at the specified position in the
		 * data set. You can either create a View manually or inflate it from an
		 * XML layout file. When the View is inflated, the parent View (GridView,
		 * ListView...) will apply layout parameters defined in the XML file to
		 * the View.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of
		 *            the item whose view we want.
		 * @param v
		 *            The old view to reuse, if possible.
		 * @param g
		 *            The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */

		public View getView(int position, View v, ViewGroup g) {
			View view = v;

			if (view == null) {
				view = _inflater.inflate(R.layout.clock_time, null);
				
				WidgetLocation loc = _locations.get(position);
				TextView tvCity = (TextView) view.findViewById(R.id.city);
				tvCity.setText(loc.getCityLocale());

				TextView tvCountry = (TextView) view
						.findViewById(R.id.country);
				tvCountry.setText(loc.getCountryLocale());
				
				// Daylight time is judged from the device's default zone at the current moment,
				// not from each city's zone.
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.getTimeZone();
				boolean isDst = calendar.getTimeZone().inDaylightTime(calendar.getTime());				
				
				DigitalClock digitalClock = (DigitalClock)view.findViewById(R.id.digitalClock);
				// While that zone is in daylight time every city's offset is raised by one hour,
				// e.g. 3 becomes 4.
				if (isDst)
					digitalClock.setGmtOffset(loc.getTimeZone()+1);
				else
					digitalClock.setGmtOffset(loc.getTimeZone());
				digitalClock.setDayNightColors(true);
			}
			return view;
		}

	}
}
