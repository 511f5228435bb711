/*
 * Downloads URLs into named files one at a time on a single background thread, keeping the pending
 * list in CategoryManager so unfinished entries can be replayed. init must be called with a
 * Context before getInstance returns anything but null. The constructor registers for
 * data-connection changes and, when online, replays the stored list; a later offline-to-online
 * change replays it again. Each DownloadTask fetches the URL, saves it through ContentStorage and
 * marks the entry complete. For pages, it then passes the saved file to Crawler, which queues the
 * page's images and stylesheets back through addFileDownload.
 */
package com.belsanor.newsfeed.rss.dao.downloader;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.newsfeed.rss.dao.CategoryManager;
import com.belsanor.newsfeed.rss.dao.ContentStorage;
import com.belsanor.newsfeed.utils.ConnectivityUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadManager extends PhoneStateListener {
	/**
	 * One thread means tasks run strictly in submission order, never in parallel.
	 */
	private Executor executor = Executors.newSingleThreadExecutor();
	private Context context;
	private ConnectivityManager conMgr;
	private TelephonyManager telephonyManager;
	private static DownloadManager instance; 
	/**
	 * Tracks the last known state so a connection change triggers a replay only on the transition
	 * from offline to online.
	 */
	private boolean connected = true;
	
	private DownloadManager(Context context) {
		this.context = context;
		conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(this, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		if (ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_WIFI) ||
			ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_MOBILE)) {
		    executor.execute(new Runnable() {
				
				@Override
				public void run() {
					// Runs on the executor so the list query stays off the caller's thread, and
					// any tasks it queues run after it finishes.
					initDownload();
				}
			});
		} else {
			connected = false;
		}
		
	}
	
	private void initDownload() {
		Log.d("NewsFeed","initDownload");
		Cursor cursor = CategoryManager.getInstance().getDownloadList();
	    while (cursor.moveToNext()) {
	    	String file = cursor.getString(0);
	    	String url = cursor.getString(1);
	    	Log.d("NewsFeed","add "+file);
			// Files already stored are marked complete without being downloaded again.
			if (!ContentStorage.isFileExists(file))
				executor.execute(new DownloadTask(file, url));
			else 
				CategoryManager.getInstance().completeDownload(file);
	    }
	    cursor.close();
	}	
	
	@Override
	public void onDataConnectionStateChanged(int state) {
		if (ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_WIFI) ||
			ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_MOBILE)) {
			// This call runs on the thread that delivers the phone-state callback, not on the
			// executor.
			if (!connected)
				initDownload();
			connected = true;
		} else {
			connected = false;
		}
		
	}
	
	/**
	 * Only the first Context is kept; later calls return the existing instance unchanged.
	 */
	public static synchronized DownloadManager init(Context context) {
		if (instance == null)
			instance = new DownloadManager(context);
		return instance;
	}
	
	public static synchronized DownloadManager getInstance() {
		return instance;
	}

	class DownloadTask implements Runnable {
		private String url;
		private String file;

		public DownloadTask(String file, String url) {
			this.url = url;
			this.file = file;
		}

		@Override
		public void run() {
			// Connectivity is checked again because a task may wait in the queue. Returning here
			// skips completeDownload, so the entry remains in the list and is replayed on
			// reconnection.
			if (!ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_WIFI) &&
			    !ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_MOBILE)) {
				Log.d("NewsFeed", "We don't have connection");
				return;
			} 
			HttpClient httpclient = new DefaultHttpClient();
			String fullPath2File = null;
			try {
				Log.d("NewsFeed", "Download url: " + url);
				HttpGet request = new HttpGet(url);	
				request.setHeader("User-Agent","Mozilla/5.0 (Linux; U; Android 1.0; en-us; dream) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2");
				request.setHeader("Accept-Charset","utf-8;q=0.7,*;q=0.7");
				HttpResponse response = httpclient.execute(request);
				// Any status other than 200 leaves fullPath2File null, so the method stops after
				// marking the entry complete.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream in = response.getEntity().getContent();
					ByteArrayOutputStream content = DownloadManager.readBytes(in);
					fullPath2File = ContentStorage.saveContent(
							file, content);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Log.e("NewsFeed", e.getMessage(),e);
				httpclient.getConnectionManager().shutdown();
				return;
			} finally {
				// Runs after success, a failed request or a non-200 status, so every attempted
				// entry is removed from the pending list.
				CategoryManager.getInstance().completeDownload(file);
			}
			// when HttpClient instance is no longer needed,
			httpclient.getConnectionManager().shutdown();
			Log.d("NewsFeed", "fullPath2File: " + fullPath2File);
			if (fullPath2File == null || "".equals(fullPath2File)) {
				return;
			}
			int indexOfDot = url.lastIndexOf(".");
			if (indexOfDot == -1)
				return;
			String postfix = url.substring(indexOfDot + 1);
			// Images and stylesheets that Crawler queued are kept as downloaded; only pages are
			// crawled.
			if (postfix.matches("(?i)jpg|bmp|gif|png|css"))
				return;
			Uri uri = Uri.parse(url);
			// The host becomes a file-name prefix, e.g. "a.b.com" gives "a_b_com".
			String foldername = uri.getHost().replaceAll("\\.", "_");
			String host = null;
			if (uri.getPort() != -1)
				host = uri.getScheme() + "://" + uri.getHost() + ":"
						+ uri.getPort();
			else
				host = uri.getScheme() + "://" + uri.getHost();
			Crawler.downloadReference(host,foldername, new File(fullPath2File));
		}
	}

	private static ByteArrayOutputStream readBytes(InputStream is) throws IOException {

		int c;
		byte[] buf = new byte[5000];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads in 5000-byte chunks until read returns 0 or -1, then closes the input stream.
		while ((c = is.read(buf)) > 0) {
			bos.write(buf, 0, c);
			bos.flush();
		}
		is.close();
		return bos;
	}
	
	public void add2download(String url, String name) {
		// Pages are stored under the given name plus ".html".
		addFileDownload(url, name + ".html");
	}

	public void addFileDownload(String url, String file) {
		// Empty URLs or file names are ignored. The entry is recorded before the connectivity
		// check, so requests made while offline run after reconnection.
		if (!TextUtils.isEmpty(file) && !TextUtils.isEmpty(url)) {
			CategoryManager.getInstance().addDownload(file, url);
			if (ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_WIFI) ||
				ConnectivityUtil.isConnected(conMgr, ConnectivityManager.TYPE_MOBILE))
				executor.execute(new DownloadTask(file, url));
		}
	}
}
