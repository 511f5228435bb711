/*
 * Caches images in memory and as JPEG files under ContentManager's external storage directory,
 * both keyed by the URL's hashCode. getImage reads memory, then disk, and never downloads.
 * loadImages queues a download on one background thread, stores the result in memory, signals the
 * optional handler and then writes the file. isImageLoaded checks memory only and counts a failed
 * download as not loaded.
 */
package com.belsanor.newsfeed.rss.dao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageStorage {
	/**
	 * Can hold null values, because a failed download is stored as null. Lookups must check the
	 * bitmap, not just the key.
	 */
	private static final Map<Integer, Bitmap> images = Collections.synchronizedMap(new HashMap<Integer, Bitmap>());
	/**
	 * Hash ids of downloads in progress, added and removed on the executor thread.
	 */
	private static final List<Integer> loadingItems = Collections.synchronizedList(new LinkedList<Integer>());
	
    private static final String IMAGE_EXT = ".jpg";
    /**
     * One worker thread, so downloads and their saves run one at a time in submission order.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor(); 
	
	public static Bitmap getImage(String url) {
		Bitmap img = null;
		if (url != null && !"".equals(url)) {
			Integer photoId = url.hashCode();
			// A null from the map, whether there is no entry or a stored failed download, falls
			// through to the disk copy.
			img = images.get(photoId);
			if (img == null) {
				img = getImageFromCard(photoId);
				if (img != null) {
					images.put(photoId, img);
				}
			}
		}
		return img;
	}
	
	public static boolean isLoading(String photoId) {
		return loadingItems.contains(photoId);
	}

	public static boolean isImageLoaded(String imageUrl) {
		boolean isLoaded = false;
		Bitmap bm = null;
		if (imageUrl != null && imageUrl.length() != 0) {
			Integer photoId = imageUrl.hashCode();
			isLoaded = images.containsKey(photoId);
			if (isLoaded) {
				bm = images.get(photoId);
			}
			// A key mapped to null after a failed download reports false, so callers such as
			// RSSHandler queue the download again.
			isLoaded = isLoaded && bm != null;
		}
		return isLoaded;
	}
	
	public static void loadImages(String url, final Handler handler) {
		if (url != null && !"".equals(url)) {
			
			final String photoPath = url;
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					
					Integer photoId = photoPath.hashCode();
					loadingItems.add(photoId);
					Bitmap bitmap = loadImageFromInet(photoPath);
					// Stored before the handler is signalled, so a handler that calls getImage
					// finds the bitmap in memory without reading the disk.
					images.put(photoId, bitmap);
					
					loadingItems.remove(photoId);
					// The message carries what = 0 and no url, so the handler cannot tell which
					// image arrived.
					if (handler != null)
						handler.sendEmptyMessage(0);
					
					// Saving comes after the signal, so the handler is not held up by the file
					// write. A null bitmap is skipped inside saveImage.
					saveImage(photoId, bitmap);
				}
			});
		}
	}
	
	private static Bitmap loadImageFromInet(String photoPath) {
		Log.v("NewsFeed", "Load image " + photoPath);
		Bitmap bitmap = null;
		if (photoPath != null && !"".equals(photoPath)) {
	    	try {
		    	URL url = new URL(photoPath);
				URLConnection urlConnection = url.openConnection();
				InputStream urlStream = urlConnection.getInputStream();
				
				bitmap = BitmapFactory.decodeStream(urlStream);
				
				urlStream.close();
	    	} catch (MalformedURLException e) {
				e.printStackTrace();
				Log.e("NewsFeed", e.getMessage(), e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("NewsFeed", e.getMessage(), e);
			}
		}
		return bitmap;
	}
    
	private static Bitmap getImageFromCard(Integer photoId) {
    	Bitmap bitmap = null;

    	if (ContentManager.isReadable()) {
    		String fileName = ContentManager.getExternalStorageDir() + File.separator + photoId + IMAGE_EXT;
    		File file = new File(fileName);
    		if (file.exists()) {
    			bitmap = BitmapFactory.decodeFile(fileName);
    		}
    	}
    	return bitmap;
    }
	
	private static void saveImage(Integer photoId, Bitmap bitmap) {
		if (bitmap != null && ContentManager.isWriteable()) {
    		File dir = new File(ContentManager.getExternalStorageDir());
    		if (!dir.exists()) {
    			// mkdir creates only the last directory level, and if it fails nothing is saved.
    			// The .nomedia file, made only when the directory is new, keeps the Android media
    			// scanner from listing the cached images.
    			if (dir.mkdir()) {
    				File noMedia = new File(ContentManager.getExternalStorageDir(), ".nomedia");
    				try {
						noMedia.createNewFile();
					} catch (IOException e) {
						Log.e("NewsFeed", e.getMessage(), e);
					}
    			} else {
    				return;
    			}
    		}
    		
    		String fileName = ContentManager.getExternalStorageDir() + File.separator + photoId + IMAGE_EXT;

    		Log.d("NewsFeed", "Save image " + fileName);
            FileOutputStream out = null;
            try {
            	out = new FileOutputStream(fileName);
            	// Always written as JPEG at quality 100 under a .jpg name, whatever the source
            	// format, so getImageFromCard can find the file from the id alone.
            	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("NewsFeed", e.getMessage(), e);
            } finally {
               try{
            	   if (out != null) {
            		   out.close();
            	   }
               } catch(IOException e) {
                   e.printStackTrace();
                   Log.e("NewsFeed", e.getMessage(), e);
               }
            }
    	}
	}

}
