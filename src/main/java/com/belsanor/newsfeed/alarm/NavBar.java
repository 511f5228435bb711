/*
 * Provides a horizontal strip of text buttons that serves as a tab selector. Each button carries a
 * TabInfo as its tag. A click on a new tab turns that button's text amber and marks it selected,
 * passes the tab id to the OnNavTabClickListener, and returns the previous button to light gray.
 * setCurrentTab goes through the same click path, so choosing a tab from code also notifies the
 * listener.
 */
package com.belsanor.newsfeed.alarm;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class NavBar extends LinearLayout implements View.OnClickListener {

	public NavBar(Context context)
	{
		super(context);
	}
	
	public NavBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	private OnNavTabClickListener _listener;
	
	public void setOnClickListener(OnNavTabClickListener l)
	{
		_listener = l;
	}
	
	/**
	 * id is the value the listener receives. buttonOnResId is read only as a string resource for
	 * the button text, and buttonRestResId becomes the button background.
	 */
	public void addTab(int id, int buttonRestResId, int buttonOnResId)
	{
		ImageView image = new ImageView(getContext());
		Button button = new Button(getContext());
		TabInfo ti = new TabInfo(button, id, buttonRestResId, buttonOnResId);
		
		String buttonText = getResources().getText(buttonOnResId).toString();
		button.setText(buttonText);
		button.setTextSize(10.0f);

		button.setTypeface(null, Typeface.BOLD);
		int colorTextRestState = Color.LTGRAY;
		button.setTextColor(colorTextRestState);
		
		_tabs.add(ti);
		
		button.setTag(ti);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		button.setBackgroundResource(buttonRestResId);
		
		// the image view is prepared but only the button is added to the bar
		image.setTag(ti);
		image.setVisibility(View.VISIBLE);
		image.setOnClickListener(this);
		image.setImageResource(buttonRestResId);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParams.weight = 1;
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layoutParams.leftMargin = 5;
		layoutParams.rightMargin = 5;
		addView(button, layoutParams);
	}
	
	public void setCurrentTab(int id)
	{
		// Choosing a tab by id runs the same path as a user click, so the listener is notified. An
		// id with no matching tab does nothing.
		for ( TabInfo tab : _tabs)
		{
			if ( tab._id == id)
			{
				this.onClick(tab._v);
				break;
			}
		}
	}
	
	private ArrayList<TabInfo> _tabs = new ArrayList<TabInfo>(3);
	
	private TabInfo _currentTab = null;
	
	@Override
	public void onClick(View view) {
		Button button = (Button) view;
		Object tag = view.getTag();
		if ( tag != null && tag instanceof TabInfo )
		{
			TabInfo ti = (TabInfo) tag;
			// Buttons are repainted and the listener notified only when the selection changes. The
			// listener runs before the previous button is reset, while _currentTab still points to
			// it.
			if ( _currentTab == null || _currentTab._id != ti._id)
			{
				int textColor = Color.argb(0xFF, 0xFF, 0xCB, 0x00);
				button.setTextColor(textColor);
				button.setSelected(true);
				
				
				if ( _listener != null )
					_listener.onClick(ti._id);
				
				if ( _currentTab != null )
				{
					Button previousButton = (Button) _currentTab._v;
					previousButton.setSelected(false);
					int colorTextRestState = Color.LTGRAY;
					previousButton.setTextColor(colorTextRestState);
				}
				
				_currentTab = ti;
			}
		}
	}
	
	private class TabInfo {
		
		public View _v = null;
		public int _id = -1;
		public int _resIdRest = -1;
		public int _resIdOn = -1; 
		
		public TabInfo(View view, int id, int resIdRest, int resIdOn)
		{
			_v = view;
			_id = id;
			_resIdRest = resIdRest;
			_resIdOn = resIdOn;
		}
	}
	
	interface OnNavTabClickListener {
		void onClick(int tabId);
	}
}
