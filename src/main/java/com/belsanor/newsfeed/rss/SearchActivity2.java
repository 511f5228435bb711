/*
 * Takes a search query from the launching intent, records it with the recent-suggestions provider,
 * and fetches matching feeds from a remote JSON web service on a background AsyncTask. parseResp
 * turns the HTTP response into SearchResult objects. onPostExecute then hides the progress view
 * and either fills the list through MyAdapter or shows an error message chosen during the request.
 * A new intent delivered to the running screen repeats the same save-and-search path, and
 * selecting a row hands that result's url to AddFeedActivity.
 */
package com.belsanor.newsfeed.rss;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.search.MySuggestionProvider;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Search screen: saves the query from the Q_KEY extra as a recent query, runs it against the
 * feed-find web service and lists the matching feeds. Tapping a result opens AddFeedActivity with
 * that result's url.
 */
public class SearchActivity2 extends ListActivity {
    /**
     * Intent extra key that handleIntent reads to get the search text.
     */
    public static final String Q_KEY = "query";

    /**
     * Holds one entry from the service's response; MyAdapter renders title and text as HTML and
     * url as plain text.
     */
    public class SearchResult {
        public String url;
        public String title;
        public String text;

        public SearchResult(String url, String title, String text) {
            this.url = url;
            this.title = title;
            this.text = text;
        }
    }

    private class MyAdapter extends ArrayAdapter<SearchResult> {
        public MyAdapter(Context context, List<SearchResult> list) {
            // The 0 resource id is never used, because getView is overridden and inflates
            // rss_search_result itself.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when the list offers one, and all three fields are
            // overwritten, so no text from an earlier row remains.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.rss_search_result, null);
            }
            SearchResult r = getItem(position);

            ((TextView) convertView.findViewById(R.id.title)).setText(Html.fromHtml(r.title));
            ((TextView) convertView.findViewById(R.id.desc)).setText(Html.fromHtml(r.text));
            ((TextView) convertView.findViewById(R.id.url)).setText(r.url);
            return convertView;
        }
    }

    /**
     * Runs the query off the UI thread; _errorString records which message onPostExecute shows
     * when no list comes back.
     */
    private class SearchFeed extends AsyncTask<String, Void, List<SearchResult>> {
        /**
         * Default message for a failed or empty result; only the unknown-host and socket handlers
         * replace it with the network-unreachable message.
         */
        int _errorString = R.string.error_cannot_find_anything;

        @Override
        protected List<SearchResult> doInBackground(String... params) {
            String q = params[0];
            HttpClient client = new DefaultHttpClient();
            try {
                URI uri;
                try {
                    // The query is URL-encoded as UTF-8 before being appended, so spaces and
                    // symbols in the user's text cannot break the query string.
                    uri = URIUtils.createURI("http", "ajax.googleapis.com", 0,
                            "ajax/services/feed/find", "v=1.0&q=" + URLEncoder.encode(q, "UTF-8"), null);
                    Log.v("NewsFeed", uri.toString());
                    HttpGet get = new HttpGet(uri);
                    HttpResponse resp = client.execute(get);
                    // Only a 200 status with a body reaches parseResp; any other status, or a
                    // missing entity, falls through to the final return null.
                    if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        HttpEntity entity = resp.getEntity();
                        if (entity != null) {
                            String response = EntityUtils.toString(entity);
                            Log.v("NewsFeed", "Response: " + response);
                            return parseResp(response);
                        }
                    } else {
                        Log.e("NewsFeed", "Bad HTTP status: " + resp.getStatusLine().getStatusCode());
                    }
                } catch (ClientProtocolException e) {
                    Log.e("NewsFeed", e.getMessage(), e);
                } catch (UnknownHostException e) {
                    // UnknownHostException and SocketException both extend IOException, so their
                    // handlers must come before the IOException one; they are the only cases that
                    // switch the message to network-unreachable.
                    Log.e("NewsFeed", e.getMessage(), e);
                    _errorString = R.string.error_network_unreachable;
                } catch (SocketException e) {
                    Log.e("NewsFeed", e.getMessage(), e);
                    _errorString = R.string.error_network_unreachable;
                } catch (IOException e) {
                    Log.e("NewsFeed", e.getMessage(), e);
                } catch (URISyntaxException e) {
                    Log.e("NewsFeed", e.getMessage(), e);
                }
            } finally {
                try {
                    // Runs in finally so the client's connections are released after success, an
                    // error or the early return alike; a failure here is only logged.
                    client.getConnectionManager().shutdown();
                } catch (Exception e) {
                    Log.e("NewsFeed", e.getMessage(), e);
                }
            }
            // Reached after a non-200 status, a missing body or any caught exception;
            // onPostExecute treats null the same as an empty list.
            return null;
        }

        @Override
        protected void onPostExecute(List<SearchResult> result) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            // Both null (request failed) and empty (nothing parsed) show the empty view with
            // _errorString instead of installing an adapter.
            if (result == null || result.isEmpty()) {
                TextView tv = (TextView) findViewById(R.id.empty);
                tv.setVisibility(View.VISIBLE);
                tv.setText(_errorString);
            } else {
                setListAdapter(new MyAdapter(SearchActivity2.this, result));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_search_view);

        handleIntent(getIntent());

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition returns the SearchResult that MyAdapter holds for the tapped
                // row.
                SearchResult r = (SearchResult) adapterView.getItemAtPosition(position);
                Intent intent = new Intent(SearchActivity2.this, AddFeedActivity.class);
                intent.putExtra("URL_KEY", r.url);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent so later getIntent calls see the new query;
        // handleIntent then saves and runs it the same way onCreate does.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String query = intent.getStringExtra(Q_KEY);
        setTitle(getString(R.string.app_name) + ": Search - \"" + query + "\"");
        // Saves the query under the suggestion provider's authority and mode so it is offered
        // again as a recent search.
        new SearchRecentSuggestions(this, MySuggestionProvider.AUTHORITY, MySuggestionProvider.MODE)
                .saveRecentQuery(query, null);
        doMySearch(query);
    }

    private void doMySearch(String query) {
        // A fresh SearchFeed is created on each call, because an AsyncTask instance can be
        // executed only once.
        new SearchFeed().execute(query);
    }

    /**
     * Expects an object whose responseData.entries array holds elements that each carry url, title
     * and contentSnippet strings. An entry that lacks any of these is logged and skipped. If the
     * outer structure cannot be read, whatever was collected so far is returned, so the result is
     * never null. For example, two entries where the second lacks contentSnippet give a
     * one-element list.
     */
    private List<SearchResult> parseResp(String entity) {
        List<SearchResult> results = new ArrayList<SearchResult>();
        try {
            JSONObject json = new JSONObject(entity);
            JSONArray ar = json.getJSONObject("responseData").getJSONArray("entries");
            for (int i = 0; i < ar.length(); i++) {
                try {
                    JSONObject ent = ar.getJSONObject(i);
                    String url = ent.getString("url");
                    String title = ent.getString("title");
                    String text = ent.getString("contentSnippet");
                    results.add(new SearchResult(url, title, text));
                } catch (Exception e) {
                    Log.e("NewsFeed", e.getMessage(), e);
                }
            }
            return results;
        } catch (Exception e) {
            Log.e("NewsFeed", e.getMessage(), e);
        }
        return results;
    }
}
