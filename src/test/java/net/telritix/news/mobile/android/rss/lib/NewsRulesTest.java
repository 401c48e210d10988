/*
 * Checks the rules behind a news refresh: date parsing and the fallback time for bad dates,
 * choosing a thumbnail, skipping links already held, trimming the list and the two sort orders.
 * Each feed test goes through refresh. It serves a generated RSS 2.0 document from a local HTTP
 * server, makes that document the user's source and runs RSSDataLoader.loadDataFromDBSources on
 * it. Before each test, setUp empties the loader's hash cache and installs the app database.
 * Afterwards, tearDown restores the default time zone, closes the database and stops the last
 * server, so no test passes seen links, zones or ports to the next.
 */
package net.telritix.news.mobile.android.rss.lib;

import static net.telritix.news.mobile.android.rss.lib.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the news refresh rests on, each group through the code that holds it. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

	/**
	 * Opened fresh by setUp for each test; refresh writes the user's source into it.
	 */
	SourcesSqliteDBHelper db;
	/**
	 * The server of the latest refresh; refresh stops the previous one before starting another,
	 * and tearDown stops the last.
	 */
	HttpServer server;
	/**
	 * Captured when the test object is built, so a test that changes the default zone cannot
	 * affect later tests.
	 */
	final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		// The cache remembers link hashes across loads; without clearing it, links from an earlier
		// test would count as already seen and be skipped.
		RSSDataLoader.newsHashCache.evictAll();
		db = TestSupport.installedApp();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
		db.close();
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Builds one RSS item; more is appended as is inside it, so callers pass pubDate, thumbnail or
	 * enclosure markup, or an empty string.
	 */
	static String item(String title, String link, String more) {
		return "<item><title>" + title + "</title><link>" + link + "</link>" + more + "</item>";
	}

	/**
	 * Width is what the loader compares among several thumbnails; the URL ends in the name so the
	 * test can tell which one won.
	 */
	static String thumb(String name, int width) {
		return "<media:thumbnail url=\"http://img.example/" + name + "\" width=\"" + width + "\"/>";
	}

	/**
	 * Serves an RSS 2.0 feed of the items, ticks it as the only source and fetches it as the news
	 * screen's task does; returns the items of the loader's time-ordered result by title.
	 */
	Map<String, NewsItem> refresh(List<NewsItem> current, String... items) throws Exception {
		String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
				+ "<channel><title>F</title><link>http://news.example/</link>" + String.join("", items) + "</channel></rss>";
		if (server != null) {
			server.stop(0);
		}
		server = TestSupport.serve("/feed", feed);
		// Drops user sources left by an earlier refresh in the same test, whose server has already
		// been stopped.
		db.execSql("DELETE FROM sources WHERE user_source = 1");
		db.addNewSource("Feed", TestSupport.url(server, "/feed"));
		final Map<String, NewsItem> fresh = new HashMap<String, NewsItem>();
		// The empty TreeMap is the time-keyed result the loader fills; current is the list already
		// held, whose hash ids make matching links be skipped.
		for (NewsItem item : RSSDataLoader.loadDataFromDBSources(app(), false, null, new TreeMap<Long, NewsItem>(), new MyAbstractAsyncTask() {
			// A do-nothing task; the test reads the returned map rather than anything the task
			// receives.
			@Override
			protected Object doInBackground(Object... args) {
				return null;
			}

			@Override
			public void publishShit(NewsItem item) {
			}
		}, (ArrayList<NewsItem>) current).values()) {
			// Keyed by title, so items with equal titles would collapse into one; each test gives
			// its items distinct titles.
			fresh.put(item.title, item);
		}
		return fresh;
	}

	static NewsItem news(String title, long timestamp, boolean important, boolean interesting) {
		NewsItem item = new NewsItem();
		item.title = title;
		item.timestamp = timestamp;
		item.isImportant = important;
		item.isInUsersInterests = interesting;
		return item;
	}

	@Test
	public void datesParseInTheirZoneAndUnparsableOrFutureOnesBecomeRecent() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney")); // a device in Australia (UTC+11 in January)
		long instant = 1704103200000L; // 2024-01-01 10:00 UTC
		// Every format must give the same instant: explicit offsets and GMT are honoured, while
		// the forms without a zone are read in the default zone, so 21:00 in Sydney is 10:00 UTC.
		for (String date : Arrays.asList("Mon, 01 Jan 2024 10:00:00 +0000", "Mon, 01 Jan 2024 10:00:00 GMT",
				"Mon, 01 Jan 2024 21:00:00 +1100", "2024-01-01 21:00:00.000", "Jan 01, 2024 09:00:00 PM", "01/01/2024 09:00 PM")) {
			assertEquals(date, instant, MyUtils.extractTimestampInput(date).getTime());
		}

		Map<String, NewsItem> fresh = refresh(new ArrayList<NewsItem>(),
				item("dated", "http://news.example/1", "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate>"),
				item("same time", "http://news.example/5", "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate>"),
				item("unparsable", "http://news.example/2", "<pubDate>yesterday-ish</pubDate>"),
				item("future", "http://news.example/3", "<pubDate>Fri, 01 Jan 2100 10:00:00 +0000</pubDate>"),
				item("undated", "http://news.example/4", ""));
		assertEquals(instant, fresh.get("dated").timestamp);
		assertEquals(instant - 1, fresh.get("same time").timestamp); // kept, a millisecond behind
		long now = System.currentTimeMillis();
		// Unparsable, future and missing dates all get a time a little before now; the check
		// allows 4 to 365 minutes back rather than an exact value.
		for (String title : Arrays.asList("unparsable", "future", "undated")) {
			long minutesBack = (now - fresh.get(title).timestamp) / 60000;
			assertTrue(title + " " + minutesBack, minutesBack >= 4 && minutesBack <= 365);
		}
	}

	@Test
	public void thumbnailIsChosenByWidth() throws Exception {
		// The expected picks show a lone thumbnail taken, 200 wide preferred to 100, 500 preferred
		// to both 100 and 1000, 900 preferred to 1000, and an image enclosure used when there is
		// no thumbnail.
		Map<String, NewsItem> fresh = refresh(new ArrayList<NewsItem>(),
				item("single", "http://news.example/1", thumb("single", 300)),
				item("max fits", "http://news.example/2", thumb("small", 100) + thumb("fits", 200)),
				item("three", "http://news.example/3", thumb("min", 100) + thumb("huge", 1000) + thumb("middle", 500)),
				item("two too big", "http://news.example/4", thumb("big", 1000) + thumb("smaller", 900)),
				item("enclosure", "http://news.example/5", "<enclosure url=\"http://img.example/enclosure\" type=\"image/jpeg\"/>"));
		assertEquals("http://img.example/single", fresh.get("single").imageURL);
		assertEquals("http://img.example/fits", fresh.get("max fits").imageURL);
		assertEquals("http://img.example/middle", fresh.get("three").imageURL);
		assertEquals("http://img.example/smaller", fresh.get("two too big").imageURL);
		assertEquals("http://img.example/enclosure", fresh.get("enclosure").imageURL);
	}

	@Test
	public void aLinkAlreadySavedOrSeenIsSkipped() throws Exception {
		// Only the hash id matters for the skip; it is the hash of the link, computed as the
		// loader does.
		NewsItem saved = news("saved", 0, false, false);
		saved.hashId = MyUtils.hashString("http://news.example/saved");
		List<NewsItem> current = new ArrayList<NewsItem>(Arrays.asList(saved));
		String[] items = { item("saved again", "http://news.example/saved", ""), item("new", "http://news.example/new", ""),
				item("new repeated", "http://news.example/new", "") };

		// With the saved item held, only the first new link comes back; its repeat within the same
		// feed is skipped too.
		assertEquals(Arrays.asList("new"), new ArrayList<String>(refresh(current, items).keySet()));
		// Links seen by the first refresh stay in the loader's hash cache, so a second refresh of
		// the same feed yields nothing even with an empty current list.
		assertTrue(refresh(new ArrayList<NewsItem>(), items).isEmpty());
	}

	@Test
	public void theListIsTrimmedTo2000Or250OnALowMemoryDevice() {
		List<NewsItem> list = new ArrayList<NewsItem>();
		// Timestamps equal the index, so after the newest-first sort the first title is n2099 and
		// the 2000th is n100: the 100 oldest are dropped.
		for (int i = 0; i < 2100; i++) {
			list.add(news("n" + i, i, false, false));
		}
		MyUtils.trimAndSortNewsList(list, app(), false);
		assertEquals(2000, list.size());
		assertEquals("n2099", list.get(0).title);
		assertEquals("n100", list.get(1999).title);

		// With the low-memory flag set, the same list is cut to 250 items, n2099 down to n1850.
		app().getSharedPreferences("settings", 0).edit().putBoolean("LOW_MEMCLASS", true).commit();
		MyUtils.trimAndSortNewsList(list, app(), false);
		assertEquals(250, list.size());
		assertEquals("n1850", list.get(249).title);
	}

	@Test
	public void newsSortByTimeOrByImportanceThenInterest() {
		// Timestamps run opposite to importance, so the two sorts give reversed orders: by
		// importance both flags lead, then important before interesting; by time the highest
		// timestamp leads.
		List<NewsItem> list = new ArrayList<NewsItem>(Arrays.asList(news("plain", 4, false, false),
				news("interesting", 3, false, true), news("important", 2, true, false), news("both", 1, true, true)));
		MyUtils.trimAndSortNewsList(list, app(), true);
		assertEquals(Arrays.asList("both", "important", "interesting", "plain"), titles(list));
		MyUtils.trimAndSortNewsList(list, app(), false);
		assertEquals(Arrays.asList("plain", "interesting", "important", "both"), titles(list));
	}

	static List<String> titles(List<NewsItem> items) {
		List<String> titles = new ArrayList<String>();
		for (NewsItem item : items) {
			titles.add(item.title);
		}
		return titles;
	}
}
