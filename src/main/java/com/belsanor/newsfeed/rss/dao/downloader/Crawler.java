/*
 * Rewrites a saved HTML page so that its image and stylesheet references point at local file
 * names, then queues those files for download. downloadReference reads the whole file into memory
 * and passes the text to run. run rewrites every matching src or href attribute, writes the result
 * back over the same file, and returns a map from each new local name to the original reference.
 * downloadReference then resolves each reference that is not yet stored against the page's host
 * and hands it to DownloadManager.
 */
package com.belsanor.newsfeed.rss.dao.downloader;

import android.util.Log;

import com.belsanor.newsfeed.rss.dao.ContentStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Crawler {

	public final static Pattern pattern;
	static {
		// Group 1 is the attribute name, group 2 the whole quoted value and group 3 its last path
		// segment with extension, e.g. src="/img/a/logo.png" gives "/img/a/logo.png" and
		// "logo.png".
		pattern = Pattern.compile("(src|href)=\"([^\"]*?(([\\w]*)\\.((jpg|bmp|gif|png|css))))\"");
	}

	public static void downloadReference(String host,String foldername,File f) {
		Map<String, String> newUrls = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			StringBuilder builder = new StringBuilder();
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				// readLine drops line breaks, so each is put back.
				builder.append(line).append('\n');
			}
			reader.close();
			// Opening the stream truncates the file, so the contents must be fully read before
			// this line.
			FileOutputStream output = new FileOutputStream(f);
			newUrls = run(foldername,builder.toString(), output);
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("NewsFeed", e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("NewsFeed", e.getMessage(),e);
		}
		// newUrls stays null when reading or opening the file failed.
		if (newUrls == null)
			return;
		Log.d("NewsFeed", "Found " + newUrls.size() + " urls in "+ f.getAbsolutePath());
		for (String key : newUrls.keySet()) {
			if (!ContentStorage.isFileExists(key)) {
				String url = newUrls.get(key);
				if (!(url.startsWith("http://") || url.startsWith("https://"))) {
					if (!url.startsWith("/")){
						url = "/" + url;
					}
					url = host + url;
				}
				Log.d("NewsFeed", "Loading "+url);
				DownloadManager.getInstance().addFileDownload(url, key);
			}
		}
	}
	
	/**
	 * all urls will replace to [foldername+urlname]
	 */
	private static Map<String, String> run(String foldername,String content,
			OutputStream output) {
		Matcher m = pattern.matcher(content);
		Map<String, String> newUrls = new HashMap<String, String>();
		while (m.find()) {
			for (int i = 0; i < m.groupCount(); i++) {
				System.out.println(i + ";" + m.group(i));
			}
			String urlname = m.group(3);
			// References sharing a base name map to one key, and the last one found wins.
			newUrls.put(foldername +"_"+urlname, m.group(2));
		}
		// replaceAll resets the matcher and rewrites every match, e.g. href="css/main.css" with
		// foldername "h_com" becomes href="h_com_main.css".
		content = m.replaceAll("$1=\""+foldername+"_" + "$3"+"\"");
		try {
			output.write(content.getBytes());
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("NewsFeed", e.getMessage(),e);
		}
		return newUrls;
	}

}
