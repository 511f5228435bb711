/*
 * Hosts five clock screens as tabs of a TabActivity, each tab running its own activity launched
 * with the widget id resolved from this activity's intent. Tab changes arrive as numeric ids
 * through NavBar's OnNavTabClickListener; onClick then switches the TabHost and sets the TitleBar
 * text. The same number serves as the TabHost index and as the Tabs ordinal, so the order of the
 * addTabPage calls in onCreate must match the order of the enum.
 */
package com.belsanor.newsfeed.alarm;

import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.WidgetData;
import com.belsanor.newsfeed.WidgetData.WidgetDataManager;

public class BelsanorClockActivity extends TabActivity implements NavBar.OnNavTabClickListener {
	
	/**
	 * The order matches the addTabPage calls in onCreate. onClick uses the tab index both as the
	 * TabHost index and as an index into values(), so reordering either list breaks the title
	 * mapping.
	 */
	enum Tabs {
		DESK_CLOCK,
		WORLD_CLOCK,
		ALARMS,
		STOPWATCH,
		TIMER
	}
	
	private static final String STATE_CURRENT_TAB = "com.belsanor.newsfeed.alarm.BelsanorClockActivity.CURRENT_TAB";
	
	private TabHost _tabHost;
	
	private NavBar _navBar;
	private TitleBar _titleBar;
	
	/**
	 * The widget id passed to every tab activity as EXTRA_APPWIDGET_ID. It stays
	 * INVALID_APPWIDGET_ID when the intent has no id and no latest widget is found.
	 */
	private int _widgetId = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        Intent intent = this.getIntent();
        _widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// When findById returns null for the id, the latest widget's id is used instead. If there
		// is no widget at all, the value read from the intent is kept.
		if ( WidgetDataManager.findById(_widgetId) == null )
		{
			// widget id is wrong, find one 
			WidgetData widget = WidgetDataManager.getLatest(this);
			if ( widget != null )
				_widgetId = widget.getId();
		}

        _tabHost = (TabHost) findViewById(android.R.id.tabhost);
        _titleBar = (TitleBar) findViewById(R.id.toolbar);
        
        // Tabs are added only after _widgetId is settled, because each tab's intent captures the
        // value current at this point.
        addTabPage(R.string.deskclock, R.drawable.tab_deskclock_rest, DeskclockActivity.class);
        addTabPage(R.string.worldclock, R.drawable.tab_worldclock_rest, WorldclockActivity.class);
        addTabPage(R.string.alarms, R.drawable.tab_alarms_rest, AlarmsActivity.class);
        addTabPage(R.string.stopwatch, R.drawable.tab_stopwatch_rest, StopwatchActivity.class);
        addTabPage(R.string.timer, R.drawable.tab_timer_rest, TimerActivity.class);
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_CURRENT_TAB, _currentTabId);

		super.onSaveInstanceState(outState);
	}

	/**
	 * -1 means no tab is selected yet, so the first click, even on tab 0, passes the check in
	 * onClick.
	 */
	private int _currentTabId = -1;
    
    @Override
    public void onClick(int tabId) {
    	// Repeated clicks on the selected tab are ignored.
    	if ( tabId != _currentTabId )
    	{
	    	Tabs currentTab = Tabs.values()[tabId];
	    	
	    	String tag = _tabHost.getCurrentTabTag();
	    	_tabHost.setCurrentTab(tabId);
	    	
	    	_titleBar.setText(tag);
	    	
	    	switch ( currentTab )
	    	{
		    	case DESK_CLOCK:
		    		_titleBar.setText(getString(R.string.deskclock));
		    		break;
		    	case WORLD_CLOCK:
		    		_titleBar.setText(getString(R.string.worldclock));
		    		break;
		    	case ALARMS:
		    		_titleBar.setText(getString(R.string.alarms));
		    		break;
		    	case STOPWATCH:
		    		_titleBar.setText(getString(R.string.stopwatch));
		    		break;
		    	case TIMER:
		    		_titleBar.setText(getString(R.string.timer));
		    		break;
	    	}
	    	
	    	_currentTabId = tabId;
    	}
    }
    
    // adds a tab without content, using the desk clock icon
    private void addTabPage(int tabResId, Class<?> page)
    {
    	String tabText = getString(tabResId);
    	Resources res = getResources();
    	
        TabSpec tabSpec = _tabHost
        		.newTabSpec(tabText)
        		.setIndicator(tabText, res.getDrawable(R.drawable.tab_deskclock_rest));
        
        Intent actDeskIntent = new Intent(this, page);
        actDeskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _widgetId);
        
        _tabHost.addTab(tabSpec);
    }
    
    private void addTabPage(int tabResId, int icon, Class<?> page)
    {
    	String tabText = getString(tabResId);
    	Resources res = getResources();
    	
        TabSpec tabSpec = _tabHost
        		.newTabSpec(tabText)
        		.setIndicator(tabText, res.getDrawable(icon));
        
        Intent actDeskIntent = new Intent(this, page);
        actDeskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _widgetId);
        
        // TabHost starts this intent's activity as the tab's content once the tab is shown.
        tabSpec.setContent(actDeskIntent);
        
        _tabHost.addTab(tabSpec);
    }
}
