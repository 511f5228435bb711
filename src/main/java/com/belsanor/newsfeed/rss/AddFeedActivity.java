/*
 * Previews a feed URL handed in by the launching intent before the feed is saved. onCreate builds
 * the item list and the category spinner, keeps the add button disabled and starts a LoadFeed task
 * that reads the feed off the main thread. On success setFeed fills the list, enables the button
 * and retitles the screen with the feed title; on failure a toast explains the error and the
 * screen closes. Pressing add copies the chosen category id onto the loaded feed, hands the feed
 * to RssAddService and finishes, and onDestroy cancels a load that is still running.
 */
package com.belsanor.newsfeed.rss;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.belsanor.newsfeed.R;
import com.belsanor.newsfeed.rss.adapter.RssAdapter;
import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.RssChanelReader;
import com.belsanor.newsfeed.rss.dao.model.Category;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.service.RssAddService;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class AddFeedActivity extends Activity {

	/**
	 * Intent extra key for the feed URL; AddFeedHelper.showFeedDialog puts the URL under this key.
	 */
	public static final String URL_KEY = "URL_KEY";

	private RssAdapter adapter;
	private ListView listView;
	private View progressView;
	private Button btnView;
	private Spinner spinner;
	private RssFeed feed;
	private String url;
	/**
	 * Kept so onDestroy can cancel a load that outlives the screen.
	 */
	private AsyncTask<String, Void, RssFeed> loadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_add_feed_view);
		url = getIntent().getStringExtra(AddFeedActivity.URL_KEY);
		setTitle(url);
		progressView = findViewById(R.id.progress);
		adapter = new RssAdapter(this, R.layout.rss_item);
		adapter.setPreviewOnly(true);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				RssItem item = adapter.getItem(position);
				openRssItem(item);
			}
		});
		btnView = (Button)findViewById(R.id.add);
		// Stays disabled until setFeed receives a loaded feed; saveFeed also does nothing while
		// feed is still null.
		btnView.setEnabled(false);
		btnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFeed();
			}
		});
		setupFooter();
		if (loadTask!=null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loadTask.cancel(true);
		loadTask = new LoadFeed().execute(url);
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops the task from delivering onPostExecute to an activity that is being
		// destroyed.
		if (loadTask != null
				&& loadTask.getStatus() == AsyncTask.Status.RUNNING)
			loadTask.cancel(true);
		super.onDestroy();
	}
	private void setupFooter(){
		spinner = (Spinner)findViewById(R.id.categories);
		// Index of the category with id 0; if none has that id, or there is no CategoryManager, it
		// stays -1 and the spinner is left on its default item.
		int selected = -1;
		List<Category> categories = null;
		CategoryManager cm = CategoryManager.getInstance();
		if (cm!=null){
			categories = cm.getCategories();
			for (int i=0; i<categories.size(); i++){
				Category c = categories.get(i);
				if (c.getId() == 0){
					selected = i;
					break;
				}
			}
		}
		
		ArrayAdapter<Category> adapter = new ArrayAdapter<Category>(this, 
				android.R.layout.simple_spinner_item,categories);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (selected!=-1){
			spinner.setSelection(selected);
		}
		
	}
	private void openRssItem(RssItem item) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
		startActivity(myIntent); 
	}
	private void setFeed(RssFeed feed){
		this.feed = feed;
		if (feed.getItems()!=null)
			adapter.addAll(feed.getItems());
		findViewById(R.id.add).setEnabled(true);
		setTitle(feed.getTitle());
	}
	
	private void saveFeed(){
		if (feed!=null){
			Category category = (Category)spinner.getSelectedItem();
			// With no selected category the feed keeps whatever category id it already had.
			if (category!=null)
				feed.setCategoryId(category.getId());
			startService(RssAddService.buildIntent(this, feed));
			finish();
		}
	}

	
	private class LoadFeed extends AsyncTask<String, Void, RssFeed> {
		/**
		 * String resource id of the failure message, set in doInBackground; -1 means no exception
		 * was caught, which happens when the reader returns null on its own.
		 */
		private int errorString = -1;

		@Override
		protected RssFeed doInBackground(String... params) {
			try {
				String url = params[0];
				RssFeed feed = new RssFeed(url);
				return RssChanelReader.readFeedOrThrow(AddFeedActivity.this, feed);
			} catch (ClientProtocolException e) {
				errorString = R.string.error_network_unreachable;
			} catch (IOException e) {
				errorString = R.string.error_network_unreachable;
			} catch (Exception e) {
				errorString = R.string.rss_invalid_feed;
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressView.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(RssFeed feed) {
			progressView.setVisibility(View.GONE);
			if (feed == null) {
				// A null feed with errorString still -1 (no exception caught) falls back to the
				// invalid-feed message, so every failure shows some text.
				String message = getString(errorString == -1 ? R.string.rss_invalid_feed : errorString);
				Toast.makeText(AddFeedActivity.this, message,
						Toast.LENGTH_LONG).show();
				AddFeedActivity.this.finish();
			} else {
				AddFeedActivity.this.setFeed(feed);
			}
		}

	}


}
