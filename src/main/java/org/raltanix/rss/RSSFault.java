package org.raltanix.rss;

/**
 * A feed that could not be read or parsed.
 */
public class RSSFault extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is unchecked, so callers of parse are not forced to catch it.
	 */
	public RSSFault(Throwable cause) {
		super(cause);
	}
}
