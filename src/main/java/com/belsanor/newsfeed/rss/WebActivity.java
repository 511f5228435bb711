/*
 * Displays an item's stored HTML copy in a WebView without a title bar. The item id arrives in the
 * "itemId" extra, and ContentStorage supplies the markup. The external storage directory is used
 * as the base URL, so relative references in the page resolve against it.
 */
package com.belsanor.newsfeed.rss;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.dao.ContentManager;
import com.belsanor.newsfeed.rss.dao.ContentStorage;

import java.io.File;

public class WebActivity extends Activity {

    private WebView webView;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set; here the request also comes
        // before super.onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_web);
        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // JavaScript is enabled, but pages loaded from file URLs cannot read other files or reach
        // other origins.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        String id = getIntent().getExtras().getString("itemId");
        String content = ContentStorage.getContent(id);
        Log.d("NewsFeed", content);
        webView.loadDataWithBaseURL(ContentManager.getExternalStorageDir() + File.separator, content, "text/html",
                "UTF-8", null);
    }

}
