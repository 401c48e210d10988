package org.raltanix.rss;

import android.net.Uri;

/**
 * A media:thumbnail of an item; width is 0 when the feed gives none.
 */
public class MediaThumbnail {

	private final Uri url;
	private final int width;

	/**
	 * A width of 0 means the feed gave no width or one that isn't a plain integer.
	 */
	public MediaThumbnail(Uri url, int width) {
		this.url = url;
		this.width = width;
	}

	public Uri getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}
}
