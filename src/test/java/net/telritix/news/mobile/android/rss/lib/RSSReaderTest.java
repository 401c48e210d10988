/*
 * Tests RSSReader against local servers. It covers parsing an RSS 2.0 document into a feed and its
 * items, the error raised for a missing path, the release of connections after error answers, use
 * of a client the caller supplies, and loading over TLS. Each test starts its own server and stops
 * it in a finally block, so a failing assertion does not leave the port bound.
 */
package net.telritix.news.mobile.android.rss.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.DefaultHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSConfig;
import org.raltanix.rss.RSSItem;
import org.raltanix.rss.RSSReader;
import org.raltanix.rss.RSSReaderException;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {

	@Test
	public void readsTheItemsOfAnRss2Feed() throws Exception {
		// The first item carries an escaped description, a CDATA body, a date and two thumbnails;
		// the second has only a guid, an unparsable date and an enclosure, to show which fields
		// stay null or empty.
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

			// getLink returns the URL that was loaded; this channel has no link of its own, only
			// one inside image.
			assertEquals(TestSupport.url(server, "/feed.xml"), feed.getLink().toString());
			List<RSSItem> items = feed.getItems();
			assertEquals(2, items.size());
			RSSItem first = items.get(0);
			assertEquals("First & best", first.getTitle());
			assertEquals("http://news.example/1", first.getLink().toString());
			// Entities are decoded once, so the escaped paragraph comes back as markup, while
			// CDATA content is taken as it stands.
			assertEquals("<p>Short</p>", first.getDescription());
			assertEquals("<p>Long body</p>", first.getContent());
			assertEquals("Sat, 12 Dec 2026 10:00:00 +0000", first.getPubDate());
			assertEquals(2, first.getThumbnails().size());
			// Thumbnails keep document order; the second is the one 144 wide.
			assertEquals(144, first.getThumbnails().get(1).getWidth());
			assertEquals("http://img.example/l.jpg", first.getThumbnails().get(1).getUrl().toString());
			assertNull(first.getEnclosure());
			RSSItem second = items.get(1);
			// A guid is not taken as the link: getLink stays null and the value comes from
			// getGuid.
			assertNull(second.getLink());
			assertEquals("http://news.example/2", second.getGuid());
			// The date is kept as raw text; parsing it is left to the caller.
			assertEquals("yesterday-ish", second.getPubDate());
			assertEquals("http://img.example/e.jpg", second.getEnclosure().getUrl().toString());
			assertEquals(0, second.getThumbnails().size());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The smallest feed, used where only the single item title is checked.
	 */
	static final String ONE_ITEM = "<rss version=\"2.0\"><channel><title>T</title><item><title>Only</title></item></channel></rss>";

	@Test
	public void errorAnswersGiveBackTheirConnectionAndTheCallersClientIsUsed() throws Exception {
		HttpServer server = TestSupport.serve("/feed.xml", ONE_ITEM);
		final RSSReader reader = new RSSReader();
		try {
			// the pool holds two connections to a host: a third answer that keeps its connection would wait for ever
			RSSFeed feed = Executors.newSingleThreadExecutor().submit(() -> {
				// Running in another thread lets the 20-second limit on get turn a hang into a
				// test failure instead of a stalled run.
				for (int i = 0; i < 3; i++) {
					try {
						reader.load(TestSupport.url(server, "/gone.xml"), "UTF-8");
						fail();
					} catch (RSSReaderException e) {
						// The message is the server's status line, code then reason.
						assertEquals("404 Not Found", e.getMessage());
					}
				}
				return reader.load(TestSupport.url(server, "/feed.xml"), "UTF-8");
			}).get(20, TimeUnit.SECONDS);
			assertEquals("Only", feed.getItems().get(0).getTitle());

			DefaultHttpClient client = new DefaultHttpClient();
			final AtomicInteger requests = new AtomicInteger();
			// Counts requests sent through this client, showing that the reader uses the client
			// passed in rather than one of its own.
			client.addRequestInterceptor((request, context) -> requests.incrementAndGet());
			new RSSReader(client, new RSSConfig()).load(TestSupport.url(server, "/feed.xml"), "UTF-8");
			assertEquals(1, requests.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void loadsAFeedOverHttps() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// Reuses the JVM trust store file as the server's key store, so the client side already
		// trusts the certificate the server presents.
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the defaults; the server only needs key
		// managers to present its certificate.
		tls.init(keyManagers.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		TestSupport.serveOn(server, "/feed.xml", ONE_ITEM);
		try {
			// The helper builds an http URL, so the scheme is swapped to reach the TLS listener.
			String url = TestSupport.url(server, "/feed.xml").replace("http:", "https:");
			assertEquals("Only", new RSSReader().load(url, "UTF-8").getItems().get(0).getTitle());
		} finally {
			server.stop(0);
		}
	}
}
