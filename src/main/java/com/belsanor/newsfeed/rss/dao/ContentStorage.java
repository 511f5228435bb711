/*
 * Keeps downloaded article HTML and other files in ContentManager's directory, naming an article
 * file after its item id plus .html. getContent reads a file back as text, the two saveContent
 * overloads write a string or a byte buffer, and clearArticles deletes the .html files. I/O errors
 * are logged and end as a null result or a silent no-op, never an exception to the caller.
 */
package com.belsanor.newsfeed.rss.dao;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class ContentStorage {
	public static final String HTML_EXT = ".html";

    public static String getContentUrl(String itemId){
    	String result = null;
    	String fileName = (ContentManager.getExternalStorageDir()+File.separator+itemId+HTML_EXT);
		result = "file:///"+fileName;
    	return result;
    }
    
    public static String getContentFileName(String itemId){
    	return (ContentManager.getExternalStorageDir()+File.separator+itemId+HTML_EXT);
    }
    
    public static boolean isContentStored(String itemId){
    	boolean result = false;
    	String fileName = (ContentManager.getExternalStorageDir()+File.separator+itemId+HTML_EXT);
    	File f = new File(fileName);
    	result = f.exists();
    	return result;
    }
    /**
     * Unlike isContentStored, the name is used as given, with no .html added.
     */
    public static boolean isFileExists(String file) {
    	boolean result = false;
    	String fileName = (ContentManager.getExternalStorageDir()+File.separator+file);
    	File f = new File(fileName);
    	result = f.exists();
    	return result;		
	}
    
    public static String getContent(String itemId) {
    	String result = null;
    	// The result stays null when storage is not readable or the file cannot be read.
    	if (ContentManager.isReadable()) {
    		String fileName = (ContentManager.getExternalStorageDir()+File.separator+itemId+HTML_EXT);
    		BufferedReader in = null;
    		try {
				in = new BufferedReader(new FileReader(fileName));
				StringBuilder buf = new StringBuilder();
	            String line;
	            while ((line = in.readLine()) != null) buf.append(line).append('\n');
	            // readLine drops line ends and the loop puts '\n' back after each line, so a file
	            // holding the single line a yields "a\n".
	            result = buf.toString();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("NewsFeed", e.getMessage(), e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("NewsFeed", e.getMessage(), e);
			}  finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e("NewsFeed", e.getMessage(), e);
					}
				}
			}    		
    	}
    	return result;
    }
    
    public static void saveContent(String fileName, String content) {
    	if (content == null) {
    		return;
    	}
    	if (ContentManager.isWriteable()) {
    		File dir = new File(ContentManager.getExternalStorageDir());
    		// mkdir creates only the last directory level; if that fails, nothing is written.
    		if (dir.exists() || dir.mkdir()) {
    			String fullName = (ContentManager.getExternalStorageDir()+File.separator+fileName);
    			FileOutputStream out = null;
    			try {
					// A file of the same name is overwritten, not appended to.
					out = new FileOutputStream(fullName);
					// Written as UTF-8 whatever the platform default charset is.
					byte []  bytes = content.getBytes("UTF-8");
					out.write(bytes);
					out.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("NewsFeed", e.getMessage(), e);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("NewsFeed", e.getMessage(), e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("NewsFeed", e.getMessage(), e);
						}
					}
				}
    			
    		}
    	}    	
    }

	/**
	 * Returns the full path written, or null if the buffer is null, storage is not writeable, the
	 * directory can't be made, or writing fails.
	 */
	public static String saveContent(String fileName, ByteArrayOutputStream resultFile) {
		if (resultFile == null) return null;
		String result = null;
		if (ContentManager.isWriteable()) {
			File dir = new File(ContentManager.getExternalStorageDir());
			if (dir.exists() || dir.mkdir()) {
				String fullName = (ContentManager.getExternalStorageDir()+File.separator+fileName);
				Log.d("NewsFeed", "Save file: "+fullName);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(fullName);
					out.write(resultFile.toByteArray());
					out.flush();
					// Closing a ByteArrayOutputStream has no effect on its bytes, so the caller's
					// buffer stays usable.
					resultFile.close();
					result = fullName;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("NewsFeed", e.getMessage(), e);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("NewsFeed", e.getMessage(), e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
							Log.e("NewsFeed", e.getMessage(), e);
						}
					}
				}
			}
		}
		return result;		
	}

	public static void clearArticles() {
		Log.d("NewsFeed", "clearArticles");
	   	File dir = new File(ContentManager.getExternalStorageDir());
	   	if (dir.exists() && dir.isDirectory()) {
	   		for ( File f : dir.listFiles()) {
				// Only .html files, the saved articles, are deleted; other files written through
				// saveContent stay.
				if (f.getName().endsWith(HTML_EXT)) {
					try {
						Log.v("NewsFeed", "delete: "+f.getName());
						f.delete();
					} catch (Exception e) {
						Log.e("NewsFeed", "can't delete: "+f.getName(), e);
					}
				}
			}
	   	}
	}
}
