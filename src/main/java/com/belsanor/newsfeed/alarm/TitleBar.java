/*
 * A compound view that inflates the title_bar layout into itself and sets the text of its
 * R.id.title view through setText.
 */
package com.belsanor.newsfeed.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsanor.newsfeed.R;

public class TitleBar extends LinearLayout {

	public TitleBar(Context context)
	{
		super(context);
		initUI(context);
	}
	
	public TitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initUI(context);
	}
	
	/**
	 * Does nothing when the inflated layout has no R.id.title view.
	 */
	public void setText(String text)
	{
		TextView tv = (TextView) findViewById(R.id.title);
		if ( tv != null )
			tv.setText(text);
	}
	
	private void initUI(Context ctx)
	{
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.title_bar, this);
	}
}
