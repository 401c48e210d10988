package org.raltanix.rss;

import java.io.InputStreamReader;

/**
 * Turns a feed document into an RSSFeed.
 */
public interface RSSParserSPI {

	/**
	 * Implementations report an unreadable feed by throwing; RSSParser throws RSSFault.
	 */
	RSSFeed parse(InputStreamReader feed);
}
