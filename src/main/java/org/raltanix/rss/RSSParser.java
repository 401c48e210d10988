/*
 * Turns an RSS 2.0 document into an RSSFeed with a namespace-aware SAX parse driven by a private
 * handler, wrapping any SAX, I/O or parser-configuration error in the unchecked RSSFault. The
 * handler counts element depth and remembers the depth of the first channel element: elements one
 * level below it are items or the channel link, and elements two levels below are fields of the
 * open item. Character data is buffered per element and cleared at every start and end tag, so
 * each leaf field gets only its own trimmed text.
 */
package org.raltanix.rss;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * RSS 2.0 parser (Atom feeds arrive here already converted to RSS 2.0 by FeedConverter).
 * Reads the channel link and, per item, title, link, description, content:encoded, pubDate,
 * guid, the enclosure url and every media:thumbnail (url and width).
 */
public class RSSParser implements RSSParserSPI {

	/**
	 * Compared with equals, so only this exact namespace string marks content:encoded.
	 */
	private static final String CONTENT_NS = "http://purl.org/rss/1.0/modules/content/";
	// feeds write it with and without the trailing slash
	private static final String MEDIA_NS = "http://search.yahoo.com/mrss";

	/**
	 * The config is not read; the parser has no settings.
	 */
	public RSSParser(RSSConfig config) {
	}

	public RSSFeed parse(InputStreamReader feed) {
		FeedHandler handler = new FeedHandler();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// The input is a character stream, so the reader's own decoding applies and the
			// encoding in the XML declaration is not used to decode it.
			factory.newSAXParser().parse(new InputSource(feed), handler);
		} catch (SAXException e) {
			throw new RSSFault(e);
		} catch (IOException e) {
			throw new RSSFault(e);
		} catch (ParserConfigurationException e) {
			throw new RSSFault(e);
		}
		return handler.feed;
	}

	private static class FeedHandler extends DefaultHandler {

		final RSSFeed feed = new RSSFeed();
		private RSSItem item = null;
		/** depth of the current element, the root being 1 */
		private int depth = 0;
		/**
		 * Stays -1 until the first channel starts; the channel test requires -1, so any later
		 * channel element is not taken as the channel.
		 */
		private int channelDepth = -1;
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			depth++;
			text.setLength(0);
			// Plain RSS 2.0 elements carry no namespace, so an empty uri is what tells them apart
			// from media: or content: elements.
			boolean rssElement = uri.length() == 0;
			if (rssElement && channelDepth == -1 && "channel".equals(localName)) {
				// With rss at depth 1 and channel at depth 2, items start at depth 3 and their
				// fields such as title sit at depth 4.
				channelDepth = depth;
			} else if (rssElement && depth == channelDepth + 1 && "item".equals(localName)) {
				item = new RSSItem();
			} else if (item != null && rssElement && "enclosure".equals(localName)) {
				String url = attributes.getValue("url");
				if (url != null) {
					item.enclosure = new MediaEnclosure(Uri.parse(url.trim()));
				}
			} else if (item != null && uri.startsWith(MEDIA_NS) && "thumbnail".equals(localName)) {
				String url = attributes.getValue("url");
				if (url != null) {
					// A missing or non-numeric width becomes 0 through toInt, so a thumbnail is
					// kept as long as it has a url.
					item.addThumbnail(new MediaThumbnail(Uri.parse(url.trim()), toInt(attributes.getValue("width"))));
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// Read before depth is lowered, so depth still names the element that is ending.
			String value = text.toString().trim();
			boolean rssElement = uri.length() == 0;
			// Only direct children of the item count as fields, so a title nested deeper inside an
			// item is ignored.
			if (item != null && depth == channelDepth + 2) {
				if (rssElement) {
					if ("title".equals(localName)) {
						item.title = value;
					} else if ("link".equals(localName)) {
						// An empty link gives null rather than an empty Uri.
						item.link = value.length() > 0 ? Uri.parse(value) : null;
					} else if ("description".equals(localName)) {
						item.description = value;
					} else if ("pubDate".equals(localName)) {
						item.pubDate = value;
					} else if ("guid".equals(localName)) {
						item.guid = value;
					}
				} else if (CONTENT_NS.equals(uri) && "encoded".equals(localName)) {
					item.content = value;
				}
			} else if (item != null && depth == channelDepth + 1) {
				// With an item open, the only element that can end one level below the channel is
				// that item, because item is only set when an item starts at that depth.
				feed.addItem(item);
				item = null;
			} else if (item == null && depth == channelDepth + 1 && rssElement && "link".equals(localName)) {
				if (value.length() > 0) {
					feed.setLink(Uri.parse(value));
				}
			}
			depth--;
			// Cleared so text following a child element does not carry the child's text into its
			// parent.
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		/**
		 * " 100 " gives 100, while null or "wide" gives 0 instead of throwing.
		 */
		private static int toInt(String value) {
			if (value == null) {
				return 0;
			}
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
