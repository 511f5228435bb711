/*
 * Counts down from a time in hours, minutes and seconds set with increment and decrement buttons.
 * _tickAll holds the remaining milliseconds and is shared by editing, the digit display and the
 * CountDownTimer built in start. Stopping keeps the remaining time, so the next start resumes from
 * it. When the count ends, the display resets and an alarm sound plays through a MediaPlayer, with
 * an in-call sound used during calls and a bundled fallback ring used when playback fails.
 */
package com.belsanor.newsfeed.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belsanor.newsfeed.R;

import java.io.IOException;

public class TimerActivity extends Activity {

	private ImageView _hour_h_img;
	private ImageView _hour_l_img;
	private ImageView _minute_h_img;
	private ImageView _minute_l_img;
	private ImageView _second_h_img;
	private ImageView _second_l_img;

	private boolean _isStarted = false;

	private Button _startBtn;

	/**
	 * Remaining time in ms, at most 99 h 59 min 59 s. That is 359999000, which fits in an int.
	 */
	private int _tickAll = 0;

	private TimeCount _timer;

	private int[] _digits = new int[] { R.drawable.big_digit_0,
			R.drawable.big_digit_1, R.drawable.big_digit_2,
			R.drawable.big_digit_3, R.drawable.big_digit_4,
			R.drawable.big_digit_5, R.drawable.big_digit_6,
			R.drawable.big_digit_7, R.drawable.big_digit_8,
			R.drawable.big_digit_9 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timer);

		_startBtn = (Button) findViewById(R.id.btn_start);

		_hour_h_img = (ImageView) findViewById(R.id.timer_hour_h);
		_hour_l_img = (ImageView) findViewById(R.id.timer_hour_l);
		_minute_h_img = (ImageView) findViewById(R.id.timer_minute_h);
		_minute_l_img = (ImageView) findViewById(R.id.timer_minute_l);
		_second_h_img = (ImageView) findViewById(R.id.timer_sec_h);
		_second_l_img = (ImageView) findViewById(R.id.timer_sec_l);
	}

	public void onStartTimerClick(View v) {
		switch (v.getId()) {

		case R.id.btn_start:
			// Stopping leaves _tickAll at the last value shown, so the next start resumes from
			// there. Starting is refused while the time is zero.
			if (isStarted()) // Stop
			{
				stop();
				_isStarted = false;
				_startBtn.setText(R.string.start);
				_timer.cancel();
			} else {
				if (_tickAll != 0) {
					start();
					_isStarted = true;
					_startBtn.setText(R.string.stop);
				}
			}
			break;

		case R.id.btn_reset:
			reset();

			break;

		default:
			break;
		}
	}

	/**
	 * The empty callbacks here are overridden by the anonymous subclass that start creates.
	 */
	public class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	public void onChangeTimerClick(View v) {
		if (!isStarted()) {
			switch (v.getId()) {

			case R.id.timer_hour_increm:
				changeTime(TimerType.HOUR, 1);

				break;

			case R.id.timer_minute_increm:
				changeTime(TimerType.MINUTE, 1);
				break;

			case R.id.timer_second_increm:
				changeTime(TimerType.SECOND, 1);
				break;

			case R.id.timer_hour_decrem:
				changeTime(TimerType.HOUR, -1);
				break;

			case R.id.timer_minute_decrem:
				changeTime(TimerType.MINUTE, -1);
				break;

			case R.id.timer_second_decrem:
				changeTime(TimerType.SECOND, -1);
				break;

			default:
				break;
			}
		}
	}

	public enum TimerType {
		HOUR, MINUTE, SECOND
	}

	/**
	 * Splits _tickAll into fields, changes one of them with wrap-around and rebuilds the total.
	 * Example: 3725000 ms is 1 h 2 min 5 s, and a minute increment gives 1 h 3 min 5 s, which is
	 * 3785000 ms. Each field wraps on its own, so decrementing 0 seconds gives 59 without
	 * borrowing a minute.
	 */
	private void changeTime(TimerType timerType, int timeShift) {
		if (!isStarted()) {
			int hour = 0;
			int sec = 0;
			int minute = 0;

			sec = _tickAll / 1000;
			sec %= 60;

			minute = _tickAll / 1000 / 60;
			hour = minute / 60;
			minute = minute - (hour * 60);

			if (timerType == TimerType.SECOND) {
				sec = sec + timeShift;
				if (sec < 0) {
					sec = 59;
				}
				if (sec > 59) {
					sec = 0;
				}
			}

			if (timerType == TimerType.MINUTE) {
				minute = minute + timeShift;
				if (minute < 0) {
					minute = 59;
				}
				if (minute > 59) {
					minute = 0;
				}
			}

			// Hours wrap within 0-99 so each of the two hour digits stays a single digit.
			if (timerType == TimerType.HOUR) {
				hour = hour + timeShift;

				if (hour < 0) {
					hour = 99;
				}
				if (hour > 99) {
					hour = 0;
				}
			}

			_tickAll = hour * 3600 * 1000 + minute * 60 * 1000 + sec * 1000;

			changeDigitPanel(_tickAll);
		}
	}

	/**
	 * The value is written back to _tickAll, so every countdown tick also updates the time that
	 * stop and a later start use.
	 */
	private void changeDigitPanel(long millisUntilFinished) {
		_tickAll = (int) millisUntilFinished;

		long _sec = millisUntilFinished / 1000;
		int sec = (int) (_sec % 60);

		_sec = millisUntilFinished / 1000 / 60;
		int minute = (int) _sec;

		int hour = minute / 60;
		minute = minute - (hour * 60);

		int hour_h = hour / 10;
		int hour_l = hour - (hour_h * 10);

		int minute_h = minute / 10;
		int minute_l = minute - (minute_h * 10);

		int second_h = sec / 10;
		int second_l = sec - (second_h * 10);

		_hour_h_img.setImageResource(_digits[hour_h]);
		_hour_l_img.setImageResource(_digits[hour_l]);
		_minute_h_img.setImageResource(_digits[minute_h]);
		_minute_l_img.setImageResource(_digits[minute_l]);
		_second_h_img.setImageResource(_digits[second_h]);
		_second_l_img.setImageResource(_digits[second_l]);

	}

	private void reset() {
		if (_timer != null) {
			_timer.cancel();
		}

		_tickAll = 0;

		_isStarted = false;

		changeDigitPanel(_tickAll);

		_startBtn.setText(R.string.start);
	}

	private void start() {
		if (_timer != null) {
			_timer.cancel();
		}
		_isStarted = true;

		// The countdown starts from _tickAll with one-second ticks. onTick redraws the digits and
		// records the remaining time. onFinish resets the display and the button before sounding
		// the alarm.
		_timer = new TimeCount(_tickAll, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				changeDigitPanel(millisUntilFinished);
			}

			@Override
			public void onFinish() {
				reset();
				sound();
			}
		};
		_timer.start();
	}

	/**
	 * The default alarm ringtone plays normally, and a bundled in-call sound plays at
	 * IN_CALL_VOLUME during a call. If any step throws, the player is reset and the bundled
	 * fallback ring is tried, and a failure there is only logged.
	 */
	private void sound() {
		Uri ringtoneUri = null;
		boolean playError = false;
		if (!playError) {
			try {
				if (ringtoneUri == null)
					ringtoneUri = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_ALARM);
			} catch (Exception ex) {
				return;
			}
		}

		MediaPlayer _mediaPlayer;
		try {
			_mediaPlayer = new MediaPlayer();

			// The error listener stops and releases the player and returns true to mark the error
			// as handled.
			_mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					AlarmLog.e("Error occurred while playing audio.");
					mp.stop();
					mp.release();
					return true;
				}
			});
		} catch (Exception ex) {
			return;
		}

		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// Any call state other than idle, such as ringing or off-hook, selects the in-call
			// sound.
			if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				AlarmLog.v("Using the in-call alarm");
				_mediaPlayer.setVolume(IN_CALL_VOLUME, IN_CALL_VOLUME);
				setDataSourceFromResource(this.getResources(), _mediaPlayer, R.raw.in_call_alarm);
			} else {
				_mediaPlayer.setDataSource(this, ringtoneUri);
			}
			startAlarm(_mediaPlayer);
		} catch (Exception ex) {
			try {
				AlarmLog.v("Using the fallback ringtone");
			} catch (Exception ex1) {
				return;
			}
			try {
				_mediaPlayer.reset();
				setDataSourceFromResource(this.getResources(), _mediaPlayer,
						R.raw.fallbackring);
				startAlarm(_mediaPlayer);
			} catch (Exception ex2) {
				try {
					AlarmLog.e("Failed to play fallback ringtone", ex2);
				} catch (Exception ex3) {
				}
			}
		}
	}

	/**
	 * If the alarm stream volume is 0, nothing plays. Otherwise prepare() runs synchronously
	 * before start. The player is released once the sound has finished playing, or right away when
	 * it is not played.
	 */
	private void startAlarm(MediaPlayer player) throws IOException,
			IllegalArgumentException, IllegalStateException,
			InterruptedException {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Nothing plays when the alarm stream volume is 0. prepare() runs synchronously before
		// start. The player is released once the sound has played, or at once when it is not
		// played.
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			player.setAudioStreamType(AudioManager.STREAM_ALARM);
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} else {
			player.release();
		}
	}

	/**
	 * Left and right channel volume used during a call, on MediaPlayer's 0.0-1.0 scale.
	 */
	private static final float IN_CALL_VOLUME = 0.125f;

	private void setDataSourceFromResource(Resources resources,
			MediaPlayer player, int res) throws IOException {
		// The descriptor is closed once the data source is set. Nothing is set when no descriptor
		// is returned.
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
		}
	}

	/**
	 * Relies on _timer existing. It is reached only from onStartTimerClick while running, and
	 * running is set only by start, which creates the timer.
	 */
	private void stop() {
		_isStarted = false;
		_timer.cancel();
		_startBtn.setText(R.string.start);
	}

	private boolean isStarted() {
		return _isStarted;
	}

}
