/*
 * Lets the user pick which feeds the home-screen widget shows, as a multiple-choice list
 * pre-checked from each feed's isOnWidget flag. The footer button writes the checked state of
 * every feed through ProviderHelper. It then either returns the widget id as an OK result or, when
 * no widget id was supplied, sends an update event for the first checked feed.
 */
package com.belsanor.newsfeed.rss;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;

import java.util.List;

public class WidgetConfigActivity extends ListActivity {

    /**
     * Stays 0 when no extras arrive, and AppWidgetManager.INVALID_APPWIDGET_ID is also 0, so
     * either case takes the update-event branch in the click handler.
     */
    private int mAppWidgetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);

        final List<RssFeed> data = ProviderHelper.getAllFeeds(this);
        View footer = View.inflate(this, R.layout.config_footer_view, null);
        final List<RssFeed> feeds = data;

        Button btn = (Button) footer.findViewById(R.id.add);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                long[] ids = getListView().getCheckItemIds();

                // An empty selection keeps the screen open with a toast and writes nothing.
                if (ids.length == 0) {
                    Toast.makeText(WidgetConfigActivity.this, R.string.rss_status_no_feeds, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 0 means no checked feed has been seen yet; the loop keeps the id of the first
                // checked feed in list order. For example, with positions 1 and 2 checked, the id
                // of the feed at position 1 is kept.
                int feedId = 0;
                for (int i = 0; i < feeds.size(); i++) {
                    RssFeed feed = feeds.get(i);

                    // Item ids of the list adapter are the positions
                    boolean checked = false;
                    for (int j = 0; j < ids.length; j++) {
                        if (ids[j] == i) {
                            checked = true;
                            break;
                        }
                    }

                    if (feedId == 0) {
                        if (checked) {
                            feedId = feed.getId();
                        }
                    }
                    // Every feed is written, checked or not, so unchecking a feed removes it from
                    // the widget.
                    ProviderHelper.updateFeedWidget(WidgetConfigActivity.this, feed.getId(), checked);
                }

                if (mAppWidgetId == 0) {
                    ProviderHelper.sendUpdateEvent(WidgetConfigActivity.this, feedId);
                } else {
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                    // An OK result carrying the widget id tells the widget host that configuration
                    // finished.
                    setResult(RESULT_OK, resultValue);
                }

                finish();

            }
        });
        getListView().addFooterView(footer);
        getListView().setFooterDividersEnabled(false);
        setTitle("Choose feeds for Rss widget");
        setListAdapter(new ArrayAdapter<RssFeed>(this, android.R.layout.simple_list_item_multiple_choice, data));

        // The footer comes after all items, so list indices here match the positions in data.
        for (int i = 0; i < data.size(); i++) {
            RssFeed feed = data.get(i);
            getListView().setItemChecked(i, feed.isOnWidget());
        }

    }
}
