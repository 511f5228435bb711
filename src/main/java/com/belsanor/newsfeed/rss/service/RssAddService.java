/*
 * Adds or refreshes one RSS feed in the background. Callers build an intent with buildIntent
 * carrying title, URL, image URL and category, and onHandleIntent merges those values into the
 * stored feed or creates it. The saved feed then has its update time reset and, when a connection
 * exists, is read at once, with an update event sent before and after the read.
 */
package com.belsanor.newsfeed.rss.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.newsfeed.rss.dao.RssChanelReader;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;
import com.belsanor.newsfeed.utils.ConnectivityUtil;

import java.util.Date;

public class RssAddService extends IntentService {
    private static final String TAG = RssAddService.class.getSimpleName();
    private static final String INTENT_EXTRA_TITLE = "com.belsanor.newsfeed.intent.extra.TITLE";
    private static final String INTENT_EXTRA_URL = "com.belsanor.newsfeed.intent.extra.URL";
    private static final String INTENT_EXTRA_IMAGE_URL = "com.belsanor.newsfeed.intent.extra.IMAGE_URL";
    private static final String INTENT_EXTRA_CATEGORY_ID = "com.belsanor.newsfeed.intent.extra.CATEGORY_ID";

    public static Intent buildIntent(Context context, RssFeed feed) {
        return buildIntent(context, feed.getTitle(), feed.getUrl(),
                feed.getImageUrl(), feed.getCategoryId());
    }

    public static Intent buildIntent(Context context, String title,
            String url, String imageUrl, int categoryId) {
        Intent intent = new Intent(context, RssAddService.class);
        intent.putExtra(INTENT_EXTRA_TITLE, title);
        intent.putExtra(INTENT_EXTRA_URL, url);
        intent.putExtra(INTENT_EXTRA_IMAGE_URL, imageUrl);
        intent.putExtra(INTENT_EXTRA_CATEGORY_ID, categoryId);
        return intent;
    }

    public RssAddService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String title = intent.getStringExtra(INTENT_EXTRA_TITLE);
        String url = intent.getStringExtra(INTENT_EXTRA_URL);
        String imageUrl = intent.getStringExtra(INTENT_EXTRA_IMAGE_URL);
        // A missing category extra yields 0, which is treated as "leave the category unchanged"
        // for an existing feed.
        int categoryId = intent.getIntExtra(INTENT_EXTRA_CATEGORY_ID, 0);
        // Without a URL nothing is looked up or created; the URL is the key for both lookup calls.
        if (url != null) {
            RssFeed rssFeed = RssFeed.lookup(this, url);
            if (rssFeed != null) {
                if (!TextUtils.isEmpty(title)) {
                    rssFeed.setTitle(title);
                }
                // An existing image URL is kept and the supplied one only fills an empty slot,
                // whereas any non-empty title replaces the stored one.
                if (TextUtils.isEmpty(rssFeed.getImageUrl())
                        && !TextUtils.isEmpty(imageUrl)) {
                    rssFeed.setImageUrl(imageUrl);
                }
                if (categoryId != 0) {
                    rssFeed.setCategoryId(categoryId);
                }
            } else {
               ProviderHelper.createFeed(this, title, url, imageUrl, categoryId);
                // The feed is looked up again after creation to get a saved object with its id; if
                // that lookup returns null, the save and read are skipped.
                rssFeed = RssFeed.lookup(this, url);
            }
            if (rssFeed != null) {
                // New and existing feeds alike get the epoch as update time and are saved before
                // any network read.
                rssFeed.setUpdateTime(new Date(0));
                rssFeed.save(this);
                if (ConnectivityUtil.isConnected(this)) {
                    Log.v("NewsFeed", "Begin processing: " + rssFeed.getUrl());
                    // Update events carrying the feed id bracket the read; when offline the feed
                    // is saved but not read.
                    ProviderHelper.sendUpdateEvent(this, rssFeed.getId());
                    RssChanelReader.readNews(this, rssFeed);                    
                    Log.v("NewsFeed", "End processing: " + rssFeed.getUrl());
                    ProviderHelper.sendUpdateEvent(this, rssFeed.getId());
                }
            }
        }
    }

}
