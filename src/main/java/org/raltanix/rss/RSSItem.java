package org.raltanix.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of a channel. Text fields are null when the feed leaves them out; pubDate is the raw
 * text of the feed.
 */
public class RSSItem {

	/**
	 * Fields are package-private so that RSSParser can set them directly. An element present but
	 * empty gives "", not null.
	 */
	String title;
	Uri link;
	String description;
	String content;
	String pubDate;
	String guid;
	MediaEnclosure enclosure;
	private final List<MediaThumbnail> thumbnails = new ArrayList<MediaThumbnail>();

	public String getTitle() {
		return title;
	}

	public Uri getLink() {
		return link;
	}

	public void setLink(Uri link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getGuid() {
		return guid;
	}

	public MediaEnclosure getEnclosure() {
		return enclosure;
	}

	/**
	 * This is the live list, in document order, and may be empty.
	 */
	public List<MediaThumbnail> getThumbnails() {
		return thumbnails;
	}

	void addThumbnail(MediaThumbnail thumbnail) {
		thumbnails.add(thumbnail);
	}
}
