/*
 * Holds a parsed channel's link and its items in the order the parser adds them; addItem is
 * package-private, so only code in this package fills the list.
 */
package org.raltanix.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel: its link and its items in document order.
 */
public class RSSFeed {

	private final List<RSSItem> items = new ArrayList<RSSItem>();
	private Uri link;

	public List<RSSItem> getItems() {
		return items;
	}

	public Uri getLink() {
		return link;
	}

	public void setLink(Uri link) {
		this.link = link;
	}

	void addItem(RSSItem item) {
		items.add(item);
	}

	@Override
	public String toString() {
		return "RSSFeed[" + link + ", " + items.size() + " items]";
	}
}
