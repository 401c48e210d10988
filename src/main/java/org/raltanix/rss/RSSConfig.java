package org.raltanix.rss;

/**
 * Parser settings; the defaults are all the app uses.
 */
public class RSSConfig {

	/**
	 * It takes no options, and RSSParser ignores the instance.
	 */
	public RSSConfig() {
	}
}
