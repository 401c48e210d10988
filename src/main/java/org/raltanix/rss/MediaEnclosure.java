package org.raltanix.rss;

import android.net.Uri;

/**
 * The enclosure of an item (its url attribute).
 */
public class MediaEnclosure {

	private final Uri url;

	public MediaEnclosure(Uri url) {
		// The url can be null, as nothing here checks it.
		this.url = url;
	}

	public Uri getUrl() {
		return url;
	}
}
