/*
 * Holds an enclosure's url and type as given; only the url can be read back.
 */
package com.belsanor.newsfeed.rss.dao.model;

/**
 * Enclosure of a feed item: its url and MIME type.
 */
public class Media {
	private String url;
	private String type;

	public Media(String url, String type) {
		this.url = url;
		this.type = type;
	}

	public String getMediaUrl() {
		return url;
	}
}
