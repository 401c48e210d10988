package net.telritix.news.mobile.android.rss.lib.handlers.image;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Makes URL.getContent() of an image return the connection's stream, as Android does, where the
 * JVM would build an AWT image producer. Named by java.content.handler.pkgs in the test JVM.
 */
public class png extends ContentHandler {
	@Override
	public Object getContent(URLConnection connection) throws IOException {
		return connection.getInputStream();
	}
}
