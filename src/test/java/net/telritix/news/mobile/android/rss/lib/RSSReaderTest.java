package net.telritix.news.mobile.android.rss.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;
import org.raltanix.rss.RSSReader;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {

	@Test
	public void readsTheItemsOfAnRss2Feed() throws Exception {
		HttpServer server = TestSupport.serve("/feed.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
				+ "<channel><title>Local</title><image><link>http://image.example/</link></image>"
				+ "<item><title>First &amp; best</title><link>http://news.example/1</link>"
				+ "<description>&lt;p&gt;Short&lt;/p&gt;</description><content:encoded><![CDATA[<p>Long body</p>]]></content:encoded>"
				+ "<pubDate>Sat, 12 Dec 2026 10:00:00 +0000</pubDate>"
				+ "<media:thumbnail url=\"http://img.example/s.jpg\" width=\"66\"/><media:thumbnail url=\"http://img.example/l.jpg\" width=\"144\"/></item>"
				+ "<item><title>Second</title><guid>http://news.example/2</guid><pubDate>yesterday-ish</pubDate>"
				+ "<enclosure url=\"http://img.example/e.jpg\" type=\"image/jpeg\"/></item>"
				+ "</channel></rss>");
		try {
			RSSFeed feed = new RSSReader().load(TestSupport.url(server, "/feed.xml"), "UTF-8");

			assertEquals(TestSupport.url(server, "/feed.xml"), feed.getLink().toString());
			List<RSSItem> items = feed.getItems();
			assertEquals(2, items.size());
			RSSItem first = items.get(0);
			assertEquals("First & best", first.getTitle());
			assertEquals("http://news.example/1", first.getLink().toString());
			assertEquals("<p>Short</p>", first.getDescription());
			assertEquals("<p>Long body</p>", first.getContent());
			assertEquals("Sat, 12 Dec 2026 10:00:00 +0000", first.getPubDate());
			assertEquals(2, first.getThumbnails().size());
			assertEquals(144, first.getThumbnails().get(1).getWidth());
			assertEquals("http://img.example/l.jpg", first.getThumbnails().get(1).getUrl().toString());
			assertNull(first.getEnclosure());
			RSSItem second = items.get(1);
			assertNull(second.getLink());
			assertEquals("http://news.example/2", second.getGuid());
			assertEquals("yesterday-ish", second.getPubDate());
			assertEquals("http://img.example/e.jpg", second.getEnclosure().getUrl().toString());
			assertEquals(0, second.getThumbnails().size());
		} finally {
			server.stop(0);
		}
	}
}
