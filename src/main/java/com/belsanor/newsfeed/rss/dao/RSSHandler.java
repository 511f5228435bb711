/*
 * SAX callbacks that build an RssFeed from an RSS document. characters gathers element text into a
 * shared buffer that startElement clears, and endElement assigns that text to the open item, or to
 * the feed when no item is open. With a cut-off date, only items published after it are kept, and
 * the feed's update time follows the newest kept item. A favicon URL is derived from the channel
 * image or link and queued in ImageStorage. Parsing stops with StopProcessing once more than 100
 * items are kept.
 */
package com.belsanor.newsfeed.rss.dao;

import android.net.Uri;
import android.util.Log;

import com.belsanor.newsfeed.rss.dao.model.Media;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {

	private RssFeed feed; 
	private RssItem item;

	/**
	 * Cut-off date. Null means every item is kept and the feed update time is left unset.
	 */
	private Date lastUpdate;
	
	private String url = null;
	private String text;
	/**
	 * True between the channel's start and end tags. Together with img, it marks a url element as
	 * the channel image's.
	 */
	private boolean chanel;
	private boolean img;

	public RSSHandler(Date lastUpdate, String url) {
		this.lastUpdate = lastUpdate;
		this.url = url;
	}
	
	RssFeed getFeed() {
		return this.feed;
	}

	@Override
	public void startDocument() throws SAXException {
		// set default values
		this.feed = new RssFeed();
		// No item until the first item element, so channel elements before it go to the feed.
		this.item = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Each start tag discards earlier text, so at endElement the text holds only what was read
		// since the most recent start tag.
		text = null;
		if ("channel".equals(localName)) {
			chanel = true;
		} 
		if ("img".equals(localName) || "image".equals(localName)) {
			img = true;
		}
		if ("item".equals(localName)) {
			item = new RssItem();
		} else if ("enclosure".equals(localName) && item != null) {
			item.addMedia(new Media(attributes.getValue("url"), attributes.getValue("type")));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if ("channel".equals(localName)) {
			chanel = false;
		} else if ("img".equals(localName) || "image".equals(localName)) {
			img = false;
		} else if ("url".equals(localName)) {
			if (chanel && img && text != null) {
				int start = text.indexOf("://");
				if (start != -1) {
					int end = text.indexOf("/", start + 3);
					if (end != -1) {
						text = text.substring(0, end);
						text = text + "/favicon.ico";
					}
				}
				feed.setImageUrl(text);
				// Nothing is queued when the icon is already in memory, but a download that failed
				// earlier is retried.
				if (!ImageStorage.isImageLoaded(text)) {
					ImageStorage.loadImages(text, null);
				}
			}
		} else if ("item".equals(localName)) {
			// With a cut-off, items without a pubDate and items dated at or before it are dropped.
			// Example: with lastUpdate 10:00, items at 11:00 and 12:00 are kept and the update
			// time becomes 12:00, while an item at 10:00 is dropped.
			if (lastUpdate != null && item.getDate() != null && item.getDate().after(lastUpdate)) {
				feed.addItem(item);
				if (feed.getUpdateTime() == null) {
					feed.setUpdateTime(item.getDate());
				} else if (item.getDate().after(feed.getUpdateTime())) {
					feed.setUpdateTime(item.getDate());
					Log.d("NewsFeed", "update time by item=" + item.getDescription());
				}
			} else if (lastUpdate == null) {
				feed.addItem(item);
			}
			// Cleared so that channel-level elements after the item go to the feed again.
			item = null;
			
			// Checked after each item, so the 101st kept item stops parsing. Items dropped by date
			// do not count.
			if (feed.getItems() != null && feed.getItems().size() > 100) {
				throw new StopProcessing();
			}
			
		} else if ("title".equals(localName)) {
			// Any title outside an item, including the channel image's, sets the feed title, and
			// the last one read wins.
			if (item == null) {
				feed.setTitle(trimText(text));
			} else {
				item.setTitle(trimText(text));
			}
		} else if ("guid".equals(localName)) {
			if (item != null) {
				item.setGuid(trimText(text));
			}
		} else if ("link".equals(localName)) {
			if (item != null) {
				item.setLink(text);
			} else if (text != null && feed != null) {
				Uri linkUri = Uri.parse(text);
				feed.setImageUrl(linkUri.getScheme() + "://" + linkUri.getHost() + (linkUri.getPort() == -1 ? "" : ":" + linkUri.getPort()) + "/favicon.ico");
				if (!ImageStorage.isImageLoaded(feed.getImageUrl())) {
					ImageStorage.loadImages(feed.getImageUrl(), null);
				}
			}
		} else if ("description".equals(localName) && item != null) {
			item.setDescription(trimText(text), null);
		} else if ("author".equals(localName) && item != null) {
			item.setAuthor(text);
		} else if ("pubDate".equals(localName)) {
			// A channel-level pubDate is parsed and then dropped, but that parse still updates the
			// cached preferred format.
			Date date = getDate(text);
			if (item != null) {
				item.setDate(date);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so the chunks are concatenated.
		if (text == null) {
			text = new String(ch, start, length);
		} else {
			text += new String(ch, start, length);
		}
	}
	
	/**
	 * Returns null for null input, otherwise the text without leading or trailing whitespace.
	 * All-blank text gives an empty string.
	 */
	private static String trimText(String text) {
		String result = null;
		if (text != null) {
			result = text.trim();
			int newStart = -1;
			for (int i = 0; i < result.length(); i++) {
				if (result.charAt(i) != '\n' && result.charAt(i) != '\r' && result.charAt(i) != '\t') {
					newStart = i;
					break;
				}
			}
			int newEnd = -1;
			for (int i = result.length() - 1; i >= 0; i--) {
				if (result.charAt(i) != '\n' && result.charAt(i) != '\r' && result.charAt(i) != '\t') {
					newEnd = i;
					break;
				}
			}
			if (newStart != -1 || newEnd != -1) {
				if (newStart == -1) {
					newStart = 0;
				}
				if (newEnd == -1) {
					newEnd = result.length();
				}

				if (newEnd != result.length()) {
					newEnd++;
				}
				result = result.substring(newStart, newEnd);
			}
		}
		
		return result;
	}

	/**
	 * Tried in array order. z reads zone names such as GMT, and Z reads numeric offsets such as
	 * +0300. The one pattern without a zone is read in the default time zone.
	 */
	private static final SimpleDateFormat rfc822DateFormats[] = {
        new SimpleDateFormat("EEE, d MMM yy HH:mm:ss z", Locale.ENGLISH),
        new SimpleDateFormat("EEE, d MMM yy HH:mm z", Locale.ENGLISH),
        new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH),
        new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.ENGLISH),
        new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.ENGLISH),
        new SimpleDateFormat("EEE, d MMM yy HH:mm:ss Z", Locale.ENGLISH),
        new SimpleDateFormat("EEE, d MMM yy HH:mm Z", Locale.ENGLISH),
        new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
        new SimpleDateFormat("EEE, d MMM yyyy HH:mm Z", Locale.ENGLISH),
        new SimpleDateFormat("d MMM yy HH:mm z", Locale.ENGLISH),
        new SimpleDateFormat("d MMM yy HH:mm:ss z", Locale.ENGLISH),
        new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.ENGLISH),
        new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.ENGLISH),
        new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.ENGLISH),
    };

	/**
	 * The last format that parsed, shared by all handlers. It is tried first on the next call, so
	 * a feed with one consistent format needs one parse per date.
	 */
	private static SimpleDateFormat _preferredFormat = null;

	/**
	 * A null strDate (an empty element) counts as unparseable. This method never returns null.
	 */
	private static Date getDate(String strDate) {
		Date date = null;
		if (strDate == null)
			strDate = "";

		// Collapses runs of spaces, so "Mon,  5 Jan 2015" matches the single-space patterns.
		while (strDate.contains("  ")) {
			strDate = strDate.replaceAll("  ", " ");
		}

	    if (_preferredFormat != null) {
	        try {
	            date = _preferredFormat.parse(strDate);
	        } catch (ParseException e) {
	            Log.d("NewsFeed", _preferredFormat.toPattern() + " : " + strDate);
	            // Cleared on failure, so the full list below is scanned and a new preferred format
	            // is chosen.
	            _preferredFormat = null;
	            Log.w("NewsFeed", "not parse, try next format");
	        }
	    }

	    if (date == null) {
	        for (SimpleDateFormat f : rfc822DateFormats) {
	            try {
	                date = f.parse(strDate);
	                // The first format that parses becomes the preferred one.
	                _preferredFormat = f;
	                break;
	            } 
	            catch (ParseException e) {
	                Log.e("NewsFeed", "try next format");
	                continue;
	            }
	        }

	        if (date == null) {
	        	Log.d("NewsFeed", "Unparseable: " + strDate);
	        	// An empty or unparseable date becomes the current time, so such an item still
	        	// passes a cut-off that lies in the past.
	        	date = new Date();
	        }
	    }

	    return date;
	}
}
