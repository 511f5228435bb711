/*
 * Static helpers that build the path of the RssReader directory at the root of external storage
 * and report whether that storage is mounted for reading or for writing; a read-only mount counts
 * as readable but not writeable.
 */
package com.belsanor.newsfeed.rss.dao;

import android.os.Environment;

import java.io.File;

public class ContentManager {
    public static final String DIR_NAME = "RssReader";	
    public static String getExternalStorageDir() {
    	File externalDir = Environment.getExternalStorageDirectory();
    	return externalDir.getAbsolutePath() + File.separator + DIR_NAME;
    }
    
    public static boolean isReadable() {
    	boolean result = false;
    	String extState = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(extState) ||
    		Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
    		result = true;
    	}
    	return result;
    }
    
    public static boolean isWriteable() {
    	boolean result = false;
    	String extState = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(extState)) {
    		result = true;
    	}
    	return result;
    }
}
