/*
 * Measures elapsed time with SystemClock.elapsedRealtime and redraws five digit images every 100
 * ms through a Handler. The Handler's existence is the running flag. onStopwatchClick switches
 * between start and stop and handles reset. stop records the stop time, so the next start resumes
 * from the time already measured instead of restarting.
 */
package com.belsanor.newsfeed.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belsanor.newsfeed.R;

public class StopwatchActivity extends Activity
{
    /**
     * Both are elapsedRealtime values in ms. Zero in either one tells start to begin fresh instead
     * of resuming.
     */
    private long _startTime = 0;
    private long _stopTime = 0;

    private Handler _handler = null; 

    private ImageView _ivMsec = null;
    private ImageView _ivSecH = null;
    private ImageView _ivSecL = null;
    private ImageView _ivMinH = null;
    private ImageView _ivMinL = null;
    
    private int[] _digits = new int[] {
		R.drawable.big_digit_0,
		R.drawable.big_digit_1,
		R.drawable.big_digit_2,
		R.drawable.big_digit_3,
		R.drawable.big_digit_4,
		R.drawable.big_digit_5,
		R.drawable.big_digit_6,
		R.drawable.big_digit_7,
		R.drawable.big_digit_8,
		R.drawable.big_digit_9
	};
    
    /**
     * The callback checks isStarted again, so one that fires after stop does not reschedule
     * itself.
     */
    private Runnable onTick = new Runnable()
    {
        public void run()
        {
            if (isStarted())
            {
            	setTime(SystemClock.elapsedRealtime() - _startTime);
            	_handler.postDelayed(onTick, 100);
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.stopwatch);

        _ivMsec  = (ImageView) findViewById(R.id.stopwatch_msec);
        _ivSecH = (ImageView) findViewById(R.id.stopwatch_sec_h);
        _ivSecL = (ImageView) findViewById(R.id.stopwatch_sec_l);
        _ivMinH = (ImageView) findViewById(R.id.stopwatch_min_h);
        _ivMinL = (ImageView) findViewById(R.id.stopwatch_min_l);
    }
    
    @Override
    protected void onDestroy()
    {
        // The tick holds this activity; it is not rescheduled once the activity is gone.
        if (_handler != null)
            _handler.removeCallbacks(onTick);
        super.onDestroy();
    }

    public void onStopwatchClick(View v)
    {
    	switch (v.getId() )
        {
        	case R.id.btn_start:
        		if ( this.isStarted() )
        		{
        			stop();
        		}
        		else
        		{
            		start();
        		}
    			break;
        	case R.id.btn_reset:
            	reset();
    			break;
    		default:
    			break;
        }
    }
    
    private void start()
    {
        {
        	if (_handler == null)
        	{
        		// Example: started at 10000, stopped at 15000 and resumed at 20000 gives
        		// _startTime 15000, so the next tick shows 5100 ms instead of restarting from
        		// zero.
        		if (_stopTime == 0 || _startTime == 0)
        		{
        			_startTime = SystemClock.elapsedRealtime();
        		}
        		else
        		{
        			// resume: shift the start by the time already measured
        			_startTime = SystemClock.elapsedRealtime() - (_stopTime - _startTime);
        			_stopTime = 0;
        		}

            	_handler = new Handler();
            	_handler.postDelayed(onTick, 100);
            	setStopButton();
        	}
        }
    }
    
    /**
     * Running state is the handler itself: start creates it and stop clears it, so a second start
     * while running does nothing.
     */
    private boolean isStarted()
    {
    	return (_handler != null);
    }
    
    private void stop()
    {
        {
        	if (_handler != null)
        	{
        		_handler.removeCallbacks(onTick);
        		_handler = null;
        		_stopTime = SystemClock.elapsedRealtime();
        		setStartButton();
        	}
        }
    }

    private void reset()
    {
        stop();
        // Zeroing both makes the next start begin fresh instead of resuming.
        _stopTime = _startTime = 0;
       
        setTime(0);
    }
    
    /**
     * Example: 65432 ms gives msec 432, sec 65 and min 1, shown as 01:05 with tenths digit 4.
     */
    private void setTime(long time)
    {
        int msec = (int) (time % 1000);
        int sec  = (int) (time / 1000);
        int min  = sec / 60;

        setTime(min, sec % 60, msec / 100);
    }
    
    private void setStartButton()
    {
    	((Button) findViewById(R.id.btn_start)).setText(R.string.start);
    }
    
    private void setStopButton()
    {
    	((Button) findViewById(R.id.btn_start)).setText(R.string.stop);
    }

    private void setButtonStyle(int buttonId, int textId, int styleRes)
    {
    	Button btnStart = (Button) findViewById(buttonId);
    	btnStart.setBackgroundResource(styleRes);
    	btnStart.setText(textId);
    }
    
	private void setTime(int minute, int seconds, int csec)
	{
		// Minutes above 99 show as 00 so each digit stays an index in 0-9. Seconds already arrive
		// below 60 and tenths below 10.
		if (minute > 99)
		{
			minute = 0;
		}

		int sec_h = seconds / 10;
		int sec_l = seconds % 10;

		int min_h = minute / 10;
		int min_l = minute % 10;

		_ivMsec.setImageResource(_digits[csec]);
		_ivSecH.setImageResource(_digits[sec_h]);
		_ivSecL.setImageResource(_digits[sec_l]);
		_ivMinH.setImageResource(_digits[min_h]);
		_ivMinL.setImageResource(_digits[min_l]);
	}
}
