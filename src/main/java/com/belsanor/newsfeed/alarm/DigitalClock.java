/*
 * Renders a clock with digit images for the hours and minutes. Optional text views show the time,
 * date and day of week, with AM/PM highlighting. Child views are looked up in onFinishInflate.
 * While attached, a live clock redraws on time tick, time-set and timezone broadcasts and blinks
 * the colon from a handler. Any attached clock redraws when system settings such as 12/24-hour
 * change. updateTime loads the current time, optionally shifted to a fixed GMT offset, into
 * _calendar and pushes it to every view present. Detaching undoes all registrations.
 */
package com.belsanor.newsfeed.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.weather.Utils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Widget that shows the current time in the user's locale.
 */
public class DigitalClock extends LinearLayout {

	/**
	 * setDateFormat also compares against this exact constant to decide whether AM/PM is shown.
	 */
	private static final String M12 = "h:mm";

	private static final String M24 = "k:mm";

	/**
	 * Milliseconds between colon toggles, so the colon is on for half a second and off for half a
	 * second.
	 */
	private static final int TIME_COLON_BLINK = 500;

	static public int[] COMMON_DIGITS = { R.drawable.common_digit_0,
			R.drawable.common_digit_1, R.drawable.common_digit_2,
			R.drawable.common_digit_3, R.drawable.common_digit_4,
			R.drawable.common_digit_5, R.drawable.common_digit_6,
			R.drawable.common_digit_7, R.drawable.common_digit_8,
			R.drawable.common_digit_9 };

	/**
	 * Indexed by a single decimal digit 0 to 9, in the order of the drawables.
	 */
	static public int[] BIG_DIGITS = { R.drawable.big_digit_0,
			R.drawable.big_digit_1, R.drawable.big_digit_2,
			R.drawable.big_digit_3, R.drawable.big_digit_4,
			R.drawable.big_digit_5, R.drawable.big_digit_6,
			R.drawable.big_digit_7, R.drawable.big_digit_8,
			R.drawable.big_digit_9 };

	public DigitalClock(Context context) {
		this(context, null);
	}

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * When live, this holds the current time and is reset on each update; otherwise it holds
	 * whatever updateTime(Calendar) supplied.
	 */
	private Calendar _calendar;
	private String _format;
	private AmPm _ampm;
	private ContentObserver _formatChangeObserver;
	private boolean _live = true; // true if the clock displays the current
									// time.
									// false if it displays a specified time.
	private int _gmt_offset = -1; // Greenwich Mean Time offset hours to display
									// time,
									// used only if _live is true.
									// -1 if the time is the local time
	private boolean _dayNightColors = false; // if true, alters color scheme
												// based on whether it is night
												// or day

	private ImageView _ivColon = null;
	/**
	 * Tens and units images for hour and minute; any may be null if the layout lacks it, and
	 * updateTime then skips it.
	 */
	private ImageView _ivHourH = null;
	private ImageView _ivHourL = null;
	private ImageView _ivMinH = null;
	private ImageView _ivMinL = null;

	private TextView _timeDisplay;
	private TextView _dateDisplay;
	private TextView _dowDisplay;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Must be created before setDateFormat, which calls it; its constructor needs R.id.am_pm
		// with am and pm children in this layout.
		_ampm = new AmPm(this);
		_calendar = Calendar.getInstance();

		// get a reference to the widgets we need
		_timeDisplay = (TextView) findViewById(R.id.time_display);
		_dateDisplay = (TextView) findViewById(R.id.date_display);
		_dowDisplay = (TextView) findViewById(R.id.days_of_week);

		_ivColon = (ImageView) findViewById(R.id.deskclock_digit_colon);
		_ivHourH = (ImageView) findViewById(R.id.deskclock_hour_h);
		_ivHourL = (ImageView) findViewById(R.id.deskclock_hour_l);
		_ivMinH = (ImageView) findViewById(R.id.deskclock_min_h);
		_ivMinL = (ImageView) findViewById(R.id.deskclock_min_l);

		setDateFormat();
	}

	/**
	 * Prevents a second registration if onAttachedToWindow is called again without a detach in
	 * between.
	 */
	private boolean _attached;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (!_attached) {
			_attached = true;
			if (_live) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_TIME_TICK);
				filter.addAction(Intent.ACTION_TIME_CHANGED);
				filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
				// Broadcasts are delivered on _handler, which is the thread that built the view,
				// so updateTime can touch views directly.
				getContext().registerReceiver(_broadcastReceiver, filter, null,
						_handler);
				// Starts the colon blink, which keeps rescheduling itself until
				// onDetachedFromWindow removes it.
				_handlerColon.postDelayed(_onTick, TIME_COLON_BLINK);
			}

			// Watches every system setting, including the 12/24-hour choice; unlike the time
			// receiver it is registered even when the clock is not live.
			_formatChangeObserver = new FormatChangeObserver();
			getContext()
					.getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, true,
							_formatChangeObserver);

			// Draws at once instead of waiting up to a minute for the first tick.
			updateTime();
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (_attached) {
			_attached = false;

			final Drawable background = getBackground();
			if (background instanceof AnimationDrawable) {
				((AnimationDrawable) background).stop();
			}

			if (_live) {
				// Mirrors the registration in onAttachedToWindow, which also happened only when
				// _live was true.
				getContext().unregisterReceiver(_broadcastReceiver);
			}
			getContext().getContentResolver().unregisterContentObserver(
					_formatChangeObserver);

			if (_handlerColon != null) {
				// Without this the self-rescheduling blink would keep running after the view
				// leaves the window.
				_handlerColon.removeCallbacks(_onTick);
			}
		}
	}

	private final Handler _handler = new Handler();

	private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A new Calendar takes on the new default timezone; the other actions only need the
			// time refreshed.
			if (_live && intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
				_calendar = Calendar.getInstance();
			}
			updateTime();
		}
	};

	private final Handler _handlerColon = new Handler();
	// blinks the colon between hours and minutes
	private final Runnable _onTick = new Runnable() {

		@Override
		public void run() {
			if (_ivColon != null) {
				_ivColon.setVisibility(_ivColon.getVisibility() == VISIBLE ? INVISIBLE
						: VISIBLE);
			}
			_handlerColon.postDelayed(_onTick, TIME_COLON_BLINK);
		}
	};

	/**
	 * For a non-live clock this sets the shown time. When _live is true, the next updateTime
	 * overwrites this calendar's time with the current time.
	 */
	void updateTime(Calendar c) {
		_calendar = c;
		updateTime();
	}

	/**
	 * Splits a two-digit value into tens and units, for example 47 into 4 and 7. The view tag
	 * caches the digit shown so the image is set only when it changes. Hours 0 to 23 and minutes 0
	 * to 59 keep both indexes within 0 to 9.
	 */
	private void updateTime(int val, ImageView ctrlH, ImageView ctrlL) {
		int valH = val / 10;
		int valL = val % 10;
		if (ctrlH != null) {
			if (ctrlH.getTag() == null
					|| valH != (Integer) ctrlH.getTag()) {
				ctrlH.setTag(valH);
				ctrlH.setImageResource(BIG_DIGITS[valH]);
			}
		}

		if (ctrlL != null) {
			if (ctrlL.getTag() == null
					|| valL != (Integer) ctrlL.getTag()) {
				ctrlL.setTag(valL);
				ctrlL.setImageResource(BIG_DIGITS[valL]);
			}
		}
	}

	private void updateTime() {
		if (_live) {
			long currTime = System.currentTimeMillis();
			// The clock runs in the default zone, so the current time is shifted by the gap
			// between zones. For _gmt_offset 2 and a local offset of one hour, 7200000 - 3600000
			// adds one hour, and the calendar shows the wall time at GMT+2.
			if (_gmt_offset != -1) {
				// timezone offset for desired time
				long localOffset = _gmt_offset * 3600000L;

				// timezone offset for local time
				long currentOffset = TimeZone.getDefault().getOffset(currTime);

				// adjust current GMT time by the difference
				currTime += localOffset - currentOffset;
			}
			_calendar.setTimeInMillis(currTime);
		}

		// HOUR_OF_DAY makes the digit images always show 24-hour time, whatever the format
		// setting.
		updateTime(_calendar.get(Calendar.HOUR_OF_DAY), _ivHourH, _ivHourL);
		updateTime(_calendar.get(Calendar.MINUTE), _ivMinH, _ivMinL);

		// Computed every time, but it affects colours only when _dayNightColors is set.
		final boolean isDay = Utils.isDaytime(_calendar.getTimeInMillis());

		if (_dayNightColors) {
			setBackgroundResource(isDay ? R.drawable.worldclock_day
					: R.drawable.worldclock_night);
		}

		if (_timeDisplay != null) {
			CharSequence newTime = DateFormat.format(_format, _calendar);
			_timeDisplay.setText(newTime);
			if (_dayNightColors) {
				_timeDisplay.setTextColor(getResources().getColor(
						isDay ? android.R.color.black : android.R.color.white));
			}
		}

		if (_dateDisplay != null) {
			CharSequence newDate = DateFormat.format("MMM dd, yyyy", _calendar);
			_dateDisplay.setText(newDate);
			if (_dayNightColors) {
				_dateDisplay.setTextColor(getResources().getColor(
						isDay ? android.R.color.black : android.R.color.white));
			}
		}

		if (_dowDisplay != null) {
			CharSequence newDate = DateFormat.format("E", _calendar);
			_dowDisplay.setText(newDate);
			if (_dayNightColors) {
				_dowDisplay.setTextColor(getResources().getColor(
						isDay ? android.R.color.black : android.R.color.white));
			}
		}

		// AM_PM is 0 for Calendar.AM, so the morning label is highlighted before noon.
		_ampm.setIsMorning(_calendar.get(Calendar.AM_PM) == 0);
	}

	/**
	 * Called when the view is inflated and on every settings change. _format is only ever assigned
	 * M12 or the 24-hour pattern, so the reference comparison shows AM/PM exactly in 12-hour mode.
	 */
	private void setDateFormat() {
		boolean is24HourMode = DateFormat.is24HourFormat(getContext());
		_format = is24HourMode ? "kk:mm" : M12;
		_ampm.setShowAmPm(_format == M12);
	}

	static class AmPm {
		private LinearLayout mAmPmLayout;
		private TextView mAm;
		private TextView mPm;
		private int mColorOn;
		private int mColorOff;

		AmPm(View parent) {
			mAmPmLayout = (LinearLayout) parent.findViewById(R.id.am_pm);
			mAm = (TextView) mAmPmLayout.findViewById(R.id.am);
			mPm = (TextView) mAmPmLayout.findViewById(R.id.pm);
			Resources r = parent.getResources();
			mColorOn = r.getColor(R.color.ampm_on);
			mColorOff = r.getColor(R.color.ampm_off);
		}

		void setShowAmPm(boolean show) {
			mAmPmLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		/**
		 * Highlights exactly one label: the on colour goes to AM in the morning and to PM
		 * otherwise.
		 */
		void setIsMorning(boolean isMorning) {
			mAm.setTextColor(isMorning ? mColorOn : mColorOff);
			mPm.setTextColor(isMorning ? mColorOff : mColorOn);
		}
	}

	private class FormatChangeObserver extends ContentObserver {

		public FormatChangeObserver() {
			super(new Handler());
		}

		/**
		 * A settings change may flip 12/24-hour mode, so the format is chosen again before
		 * redrawing.
		 */
		@Override
		public void onChange(boolean selfChange) {
			setDateFormat();
			updateTime();
		}
	}

	/**
	 * Read both when the view attaches and when it detaches to decide on the receiver and the
	 * blink, so it should keep one value between those two calls.
	 */
	void setLive(boolean live) {
		_live = live;
	}

	/**
	 * Offset in whole hours from GMT; -1 means local time.
	 */
	void setGmtOffset(int offset) {
		_gmt_offset = offset;
	}

	/**
	 * When set, updateTime switches the background and text colours between day and night
	 * resources.
	 */
	void setDayNightColors(boolean dayNightColors) {
		_dayNightColors = dayNightColors;
	}
}
