package org.raltanix.rss;

/**
 * A feed request that the server answered with a status other than 200.
 */
public class RSSReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is the status and the text, for example 404 and "Not Found" give "404 Not
	 * Found".
	 */
	public RSSReaderException(int status, String message) {
		super(status + " " + message);
	}
}
