/*
 * Downloads an RSS document over HTTP, turns it into an RssFeed that holds only items newer than
 * the stored feed's update time, and merges that result into the stored feed. readNews is the
 * entry point. readFeed wraps readFeedOrThrow, which sends a conditional GET and passes the
 * response body to parse. parse decodes the bytes with readText and walks the elements with a SAX
 * handler, using trimText and getDate for text and dates. Any fetch or parse failure becomes null,
 * which readNews counts as zero new items. getDate keeps a static cached format, so it is
 * synchronized.
 */
package com.belsanor.newsfeed.rss.dao;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belsanor.newsfeed.rss.dao.model.Media;
import com.belsanor.newsfeed.rss.dao.model.RssFeed;
import com.belsanor.newsfeed.rss.dao.model.RssItem;
import com.belsanor.newsfeed.rss.dao.providers.ProviderHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RssChanelReader {

	 /**
	  * Fetches and parses the feed, then merges any new items, the newest item date and a missing
	  * title or image into the passed feed before saving it. Returns the number of items fetched:
	  * 0 when the fetch failed or found nothing.
	  */
	 public static int readNews(Context context, RssFeed feed) {
	        
	        RssFeed feedDto = readFeed(context, feed);
	        // Only a non-empty result is merged and saved, so a failed or unchanged fetch leaves
	        // the stored feed untouched.
	        if (feedDto != null && feedDto.getItems() != null && !feedDto.getItems().isEmpty()) {
	            feed.setUpdateTime(feedDto.getUpdateTime());
	            feed.addItems(feedDto.getItems());
	            if (TextUtils.isEmpty(feed.getTitle()) && !TextUtils.isEmpty(feedDto.getTitle())) {
	                feed.setTitle(feedDto.getTitle());
	            }
	            
	            // The image URL is only filled in when the stored feed has none, and the image
	            // load is started right away.
	            if (TextUtils.isEmpty(feed.getImageUrl()) &&  !TextUtils.isEmpty(feedDto.getImageUrl())) {
	                feed.setImageUrl(feedDto.getImageUrl());
	                ImageStorage.loadImages(feed.getImageUrl(), null);
	            }
	            
	            ProviderHelper.saveFeed(context, feed);
	        }
	        // Counts the items the fetch found, not the items the merge kept.
	        return feedDto == null || feedDto.getItems() == null ? 0 : feedDto.getItems().size();
	    }
	  /**
	   * Parses straight from the URL stream with RSSHandler, with no conditional headers and no
	   * charset sniffing. Any exception is logged and gives null instead of a feed.
	   */
	  public static RssFeed getFeeds(Context c, RssFeed feed) throws Exception {
			InputStream in = null;
			try {

				URL url = new URL(feed.getUrl());

				SAXParserFactory spf = SAXParserFactory.newInstance();
				// RSSHandler matches on localName, which only a namespace-aware parser reports.
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();

				XMLReader xr = sp.getXMLReader();

				RSSHandler myXMLHandler = new RSSHandler(feed.getUpdateTime(), feed.getUrl());
				xr.setContentHandler(myXMLHandler);

				in = url.openStream();
				InputSource is = new InputSource(in);

				xr.parse(is);
				feed = myXMLHandler.getFeed();

			} catch (Exception e) {
				Log.e("NewsFeed", "parsin XML error", e);
				// The caller's feed reference is replaced, so a failure returns null rather than
				// the input feed.
				feed = null;
			} finally {
				if (in != null)
					in.close();
			}

			return feed;
		}

	    /**
	     * Sends a GET with the stored Last-Modified and ETag values as validators, then parses the
	     * body. Network errors and any status other than 200, including 304, are thrown to the
	     * caller.
	     */
	    public static RssFeed readFeedOrThrow(Context context, RssFeed feed) throws Exception {
	        String sUrl = feed.getUrl();
	        HttpClient client = new DefaultHttpClient();
	        HttpGet get = new HttpGet(sUrl);
	        // When no validator is stored, the header is still sent with an empty value.
	        get.addHeader("If-Modified-Since",feed.getLastModified() != null ? feed.getLastModified() : "");
	        get.addHeader("If-None-Match",feed.geteTag() != null ? feed.geteTag() : "");
	        Date lastUpdate = feed.getUpdateTime();
	        Log.v("NewsFeed", "Http get: " + sUrl);
	        HttpResponse resp = client.execute(get);
	        // The connection manager is shut down before throwing, because this path never reaches
	        // the shutdown after parsing.
	        if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	            resp.setLocale(Locale.getDefault());
	            client.getConnectionManager().shutdown();
	            throw new Exception(resp.getStatusLine().getReasonPhrase());
	        } 
	        
	        Header headerLM = resp.getFirstHeader("Last-Modified");
	        Header headerETag = resp.getFirstHeader("ETag");
	        
	        // The validators are stored only when the server sends both headers, so a response
	        // that carries just one leaves the old pair in place.
	        if (headerLM != null && headerETag != null) {
	            feed.seteTag(headerETag.getValue());
	            feed.setLastModified(headerLM.getValue());
	        }
	        
	        // lastUpdate is captured before the request, so only items dated strictly after it are
	        // kept.
	        RssFeed feedDto = parse(context, resp.getEntity(), sUrl, lastUpdate);
	        // Shutdown comes after parse because parse reads the whole entity stream first.
	        client.getConnectionManager().shutdown();
	        // The validators are also copied onto the result, because the caller merges from the
	        // result rather than from the feed it passed in.
	        if (feedDto != null && headerLM != null && headerETag != null) {
                feedDto.seteTag(headerETag.getValue());
                feedDto.setLastModified(headerLM.getValue());
            } 
	        
	        return feedDto;
	    }
	    
	    /**
	     * Swallows every exception from readFeedOrThrow after logging it and returns null. Each
	     * catch branch logs the same way.
	     */
	    public static RssFeed readFeed(Context context, RssFeed feed) {
	        try {
	            return readFeedOrThrow(context, feed);
	        }catch (ClientProtocolException ex) {
	            Log.e("NewsFeed", ex.getMessage(), ex);
	        }catch (UnknownHostException ex) {
	            Log.e("NewsFeed", ex.getMessage(), ex);
	        }catch (IOException ex) {
	            Log.e("NewsFeed", ex.getMessage(), ex);
	        } catch (Exception ex) {
	            Log.e("NewsFeed", ex.getMessage(), ex);
	        }
	        
	        return null;
	    }
	    
	    /**
	     * Builds a fresh RssFeed for the url from the response entity. Returns null on parser or
	     * I/O errors. When StopProcessing cuts the walk short, it returns the items gathered so
	     * far.
	     */
	    private static RssFeed parse(final Context context, HttpEntity entity, String url, final Date lastUpdate) {
	        final RssFeed result = new RssFeed(url);
	        
	        Log.d("NewsFeed", "Current time is " + lastUpdate); 
	        try {
	            SAXParserFactory factory = SAXParserFactory.newInstance();
	            // The handler matches on localName, which only a namespace-aware parser reports.
	            factory.setNamespaceAware(true);
	            SAXParser parser = factory.newSAXParser();
	            // The whole body is read into memory and closed here, so the entity is consumed
	            // before the caller shuts the connection down.
	            String s = readText(entity.getContent());
	            // s is already decoded, so the parser reads its characters, not the declared
	            // encoding.
	            parser.parse(new InputSource(new StringReader(s)), new DefaultHandler() {
	                // Character data gathered since the last start tag. It is reset on every
	                // startElement, so in mixed content an end tag only sees the text after the
	                // last child.
	                private String text;
	                
	                // Non-null only between an item start and end tag. This is how title, link and
	                // similar tags decide between the item and the channel.
	                private RssItem item;
	                // chanel and img together mark a url element inside the channel's image block.
	                private boolean chanel;
	                private boolean img;

	                @Override
	                public void startElement(String uri, String localName, String qName, Attributes attributes)
	                        throws SAXException {
	                    text = null;
	                    
	                    if ("channel".equals(localName)) {
	                        chanel = true;
	                    }
	                    
	                    // Both img and image tags open the image block.
	                    if ("img".equals(localName) || "image".equals(localName)) {
	                        img = true;
	                    }
	                    
	                    if ("item".equals(localName)) {
	                        item = new RssItem();
	                    } else if ("enclosure".equals(localName) && item != null) {
	                        // An enclosure outside an item is ignored.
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
	                                int index = text.indexOf("/", start + 3);
	                                if (index != -1) {
	                                    text = text.substring(0, index);
	                                    text += "/favicon.ico";
	                                }
	                            }
	                            
	                            // A later channel url or link overwrites this image URL, so
	                            // whichever comes last in the document wins.
	                            result.setImageUrl(text);
	                            if (!ImageStorage.isImageLoaded(text)) {
	                                ImageStorage.loadImages(text, null);
	                            }
	                        }
	                    } else if ("item".equals(localName)) {
	                        // With a lastUpdate, only items dated strictly after it are kept, and
	                        // an item without a pubDate is dropped. The feed's update time tracks
	                        // the newest kept date.
	                        if (lastUpdate != null && item.getDate() != null 
	                                && item.getDate().after(lastUpdate)) {
	                            result.addItem(item);
	                            if (result.getUpdateTime() == null) {
	                                result.setUpdateTime(item.getDate());
	                            } else if (item.getDate().after(result.getUpdateTime())) {
	                                result.setUpdateTime(item.getDate());
	                            }
	                        } else if (lastUpdate == null) {
	                            // With no lastUpdate, every item is kept and the update time stays
	                            // null.
	                            result.addItem(item);
	                        }
	                        item = null;
	                        // Once more than 100 items are kept, which is the 101st,
	                        // StopProcessing unwinds the parser. parse then returns the partial
	                        // result.
	                        if (result.getItems() != null && result.getItems().size() > 100) {
	                            throw new StopProcessing();
	                        }
	                    } else if ("title".equals(localName)) {
	                        // A title outside any item is taken as the channel title. That
	                        // includes titles inside the image block.
	                        if (item == null) {
	                            result.setTitle(trimText(text));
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
	                        } else if (text != null && result != null) {
	                            Uri linkUri = Uri.parse(text);
	                            result.setImageUrl(linkUri.getScheme() + "://" + linkUri.getHost()
	                                    + (linkUri.getPort() == -1 ? "" : ":" + linkUri.getPort()) + "/" + "favicon.ico");
	                            if (!ImageStorage.isImageLoaded(result.getImageUrl())) {
	                                ImageStorage.loadImages(result.getImageUrl(), null);
	                            }
	                             
	                        }
	                    } else if ("description".equals(localName)) {
	                        if (item != null) {
	                            item.setDescription(trimText(text), context);
	                        }
	                    } else if ("author".equals(localName)) {
	                        if (item != null) {
	                            item.setAuthor(text);
	                        }
	                    } else if ("pubDate".equals(localName)) {
	                        // getDate never returns null: an unparseable date becomes the current
	                        // time, so such items pass the newer-than check.
	                        Date d = getDate(text);
	                        if (item != null) {
	                            item.setDate(d);
	                        } 
	                    }
	                }

	                @Override
	                public void characters(char[] ch, int start, int length) throws SAXException {
	                    // SAX may split one text node across several calls, so the pieces are
	                    // joined.
	                    if (text == null) {
	                        text = new String(ch, start, length);
	                    } else {
	                        text += new String(ch, start, length);
	                    }
	                }
	            });
	            
	            return result;
			} catch (ParserConfigurationException e) {
				Log.e("NewsFeed", e.getMessage(), e);
			} catch (SAXException e) {
				Log.e("NewsFeed", e.getMessage(), e);
			} catch (FactoryConfigurationError e) {
				Log.e("NewsFeed", e.getMessage(), e);
			} catch (IllegalStateException e) {
	            Log.e("NewsFeed", e.getMessage(), e);
			} catch (IOException e) {
	            Log.e("NewsFeed", e.getMessage(), e);
			} catch (StopProcessing ex) {
				// A deliberate stop, not an error, so the items gathered so far are returned.
				return result;
			}
	        
	        return null;
	    }
	    
	    /**
	     * Reads the whole stream and closes it. It lower-cases up to the first 51 bytes, stopping
	     * early at "?>", and looks for a windows-1251 declaration there. If one is found the bytes
	     * are decoded as Cp1251; otherwise the platform default charset is used.
	     */
	    private static String readText(InputStream is) throws IOException {
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        byte []buffer = new byte[1024];
	        int len;
	        
	        while ((len = is.read(buffer)) > 0) {
	            bos.write(buffer, 0, len);
	        }
	        
	        is.close();
	        buffer = bos.toByteArray();
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < buffer.length; i++) {
	            char c = (char) buffer[i];
	            // Bytes 0 to 50 are examined, so a declaration that starts later is not seen.
	            if (i > 50) {
	                break;
	            }
	            if (c == '?' && i + 1 < buffer.length && buffer[i + 1] == '>') {
	                break;
	            }
	            sb.append(Character.toLowerCase(c));
	        }
	        
	        if (sb.indexOf("windows-1251") != -1) {
	            return new String(buffer, "Cp1251");
	        } else {
	            return new String(buffer);
	        }
	    }
	    
	    /**
	     * Trims the string, then cuts leading and trailing tab, CR and LF characters. After trim()
	     * none remain at the ends, so a non-empty result comes back whole and an all-whitespace
	     * input gives "". Null stays null.
	     */
	    private static String trimText(String str) {
	        if (str != null) {
	            str = str.trim();
	            int start = -1;
	            for (int i = 0; i < str.length(); i++) {
	                if (str.charAt(i) != '\n' && str.charAt(i) != '\r'
	                        && str.charAt(i) != '\t') {
	                    start = i;
	                    break;
	                }
	            }

	            int end = -1;
	            for (int i = str.length() - 1; i >= 0; i--) {
	                if (str.charAt(i) != '\n' && str.charAt(i) != '\r'
	                        && str.charAt(i) != '\t') {
	                    end = i;
	                    break;
	                }
	            }

	            if (start != -1 || end != -1) {
	                if (start == -1) {
	                    start = 0;
	                }
	                if (end == -1) {
	                    end = str.length();
	                }
	                // end is the last kept index, so it is incremented to make substring's
	                // exclusive bound.
	                if (end != str.length()) {
	                    end++;
	                }

	                str = str.substring(start, end);
	            }
	        }
	        
	        return str;
	    }
	    
	    /**
	     * Date patterns tried in order until one parses. They cover RFC 822 style dates with or
	     * without a weekday, seconds or zone, and with named zones (z) and numeric offsets (Z).
	     * SimpleDateFormat parses a leading match, so the order decides which pattern wins.
	     */
	    private static final SimpleDateFormat[] rfc822DateFormats = new SimpleDateFormat[] {
	          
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
	     * The last pattern that parsed, tried first on the next call because feeds tend to use one
	     * format throughout. It is shared by all callers, so access goes through the synchronized
	     * getDate.
	     */
	    private static SimpleDateFormat _preferredFormat;

	    /**
	     * Synchronized because SimpleDateFormat instances and _preferredFormat are shared static
	     * state. SimpleDateFormat is not thread-safe.
	     */
	    private static synchronized Date getDate(String ds) {
	        // An empty element gives null, which counts as unparseable.
	        if (ds == null)
	            ds = "";
	        // Runs of spaces are collapsed to one, because the patterns expect single spaces. For
	        // example, "Mon,  3 Jun" becomes "Mon, 3 Jun".
	        while (ds.contains("  ")) {
	            ds = ds.replaceAll("  ", " ");
	        }
	        
	        Date d = null;
	        if (_preferredFormat != null) {
	            try {
	                d = _preferredFormat.parse(ds);
	            } catch (ParseException pe) {
	                // A failure clears the cache so the full list is searched again.
	                _preferredFormat = null;
	                Log.w("NewsFeed", "not parse, try next format");
	            }
	        }
	        
	        if (d == null) {
    	        for (SimpleDateFormat f : rfc822DateFormats) {
    	            try {
    	                d = f.parse(ds);
    	                // The first pattern that parses becomes the preferred one for later calls.
    	                _preferredFormat = f;
    	                break;
    	            } catch (ParseException pe) {
    	                Log.e("NewsFeed", "try next format");
    	            }
    	        }
    	    
    	        if (d == null) {
    	            Log.d("NewsFeed", "Unparseable: " + ds);
    	            // The fallback is the current time, so an unparseable pubDate never yields
    	            // null.
    	            d = new Date();
    	        }
	        }
	        
	        return d;
	    }
}
