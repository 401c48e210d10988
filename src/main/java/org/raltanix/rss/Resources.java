/*
 * Closes the given Closeable, returning at once for null and ignoring an IOException from close;
 * other exceptions from close still propagate.
 */
package org.raltanix.rss;

import java.io.Closeable;
import java.io.IOException;

public class Resources {

	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
