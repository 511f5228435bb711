/*
 * Downloads an article page and cuts out its main content: the HTML from the opening "wbcontent"
 * div marker up to, but not including, the "wbb" div marker. The news image reference in that
 * fragment is pointed at the JPEG cached on external storage. Null is returned when the download
 * fails or either marker is missing.
 */
package com.belsanor.newsfeed.rss.dao;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class PageHelper {

	public static String getContent(String newsId, String url) {
		String html = null;

		StringBuilder bld = loadPage(url);
		if (bld != null) {
			int contentStart = bld.indexOf("<div class=\"wbcontent\">");
			if (contentStart != -1) {
				// Searching from contentStart finds the end marker after the content start, not an
				// earlier occurrence.
				int contentEnd = bld.indexOf("<div class=\"wbb\">", contentStart);
				if (contentEnd != -1) {
					html = bld.substring(contentStart, contentEnd);

					// point the news image at the locally cached copy
					html = html.replaceAll("<img src=\"/i/news/" + newsId + ".jpg", "<img src=\"file:///" + ContentManager.getExternalStorageDir() + File.separator + newsId + ".jpg");
				}
			}
		}
		return html;
	}

	private static StringBuilder loadPage(String newsPath) {
		StringBuilder html = null;
		InputStream urlStream = null;
		try {
			URL url = new URL(newsPath);
			URLConnection urlConnection = url.openConnection();
			urlStream = urlConnection.getInputStream();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlStream));
			html = new StringBuilder();
			
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line breaks, so each is put back. Bytes are decoded with the
				// platform default charset.
				html.append(line).append('\n');
			}
			urlStream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("NewsFeed", e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("NewsFeed", e.getMessage(), e);
			// A read error partway through discards the text read so far, so callers get null
			// instead of a truncated page.
			html = null;
		} finally {
			try {
				if (urlStream != null) urlStream.close();
			} catch (IOException e) {
				Log.e("NewsFeed", e.getMessage(), e);
			}
		}
		return html;
	}
}
