/*
 * Runs the news jobs end to end against a local HTTP server that serves feed and image bodies from
 * a map by path and answers 404 for any other path. Every request is recorded and counted while in
 * progress, and a latch can hold all answers while an activity is being built. setUp clears the
 * static news cache, starts the server, writes an RSS feed with five items and an Atom feed with
 * one entry per market note, and installs the app's database; tearDown closes it and stops the
 * server. settle waits on the AsyncTask serial executor and then runs the main looper, so each
 * check sees finished refreshes.
 */
package net.telritix.news.mobile.android.rss.lib;

import static net.telritix.news.mobile.android.rss.lib.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.fragments.TopicsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Refresh, sort, reading, the topics screen, low memory and the snippet, driven as a user runs them, with feeds from a local server. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

	/**
	 * The PNG body served for /img.png, the only image path with a body.
	 */
	static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAACgAAAAeCAIAAADRv8uKAAAAK0lEQVR42u3NMQ0AAAgDsGmZfymIQgYcTfo3056IWCwWi8VisVgsFov/xgvJ+vs9XlQuNAAAAABJRU5ErkJggg==");
	/**
	 * Paths without an entry are answered with 404, which the broken-source and missing-image
	 * cases rely on.
	 */
	final Map<String, byte[]> bodies = new HashMap<String, byte[]>();
	/**
	 * Synchronized because server threads add to it while the test thread reads it.
	 */
	final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * inFlight counts requests being answered and maxInFlight keeps its peak, which the low-memory
	 * test uses to tell a sequential fetch from a parallel one.
	 */
	final AtomicInteger inFlight = new AtomicInteger();
	final AtomicInteger maxInFlight = new AtomicInteger();
	/** The server answers once it opens, so no item arrives while Robolectric starts an activity. */
	volatile CountDownLatch gate = new CountDownLatch(0);
	HttpServer server;
	SourcesSqliteDBHelper db;

	@Before
	public void setUp() throws Exception {
		RSSDataLoader.newsHashCache.evictAll(); // a static: it outlives the test methods of a class
		TestSupport.imagesAsStreams();
		// Port 0 lets the system pick a free port; url() reads it back from the server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each request its own thread, so two requests can wait at the gate at
		// once; with one thread the peak would stay 1 in any case.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requested.add(path);
			// The peak is updated atomically so concurrent requests cannot lose a higher value.
			maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
			try {
				// The default latch count is 0, so requests pass at once unless openMainScreen has
				// closed the gate; the wait gives up after 20 seconds.
				gate.await(20, TimeUnit.SECONDS);
				byte[] body = bodies.get(path);
				exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/xml");
				// A length of -1 sends no body for the 404; a 200 declares the exact body length.
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				exchange.getResponseBody().write(body == null ? new byte[0] : body);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} finally {
				// Done in finally so the in-flight count stays balanced and the exchange is closed
				// even when the wait is interrupted.
				inFlight.decrementAndGet();
				exchange.close();
			}
		});
		server.start();
		// Built after start because the URL needs the port the server was given.
		String img = url("/img.png");
		bodies.put("/img.png", PNG);
		// Five items cover the parsing cases: two thumbnails of different widths, an item with
		// guid and enclosure but no link, an unparseable pubDate, a future pubDate, and a last
		// item repeating the first item's link, which the refresh test expects to be dropped.
		bodies.put("/rss", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
				+ "<channel><title>Feed</title><link>http://news.example/</link>"
				+ "<item><title>Koala rescued in Sydney</title><link>http://news.example/koala</link>"
				+ "<description>&lt;p&gt;A koala was &lt;b&gt;rescued&lt;/b&gt; today.&lt;/p&gt;</description>"
				+ "<pubDate>Mon, 01 Jan 2024 10:00:00 +0000</pubDate><media:thumbnail url=\"" + img + "\" width=\"100\"/>"
				+ "<media:thumbnail url=\"" + url("/big.png") + "\" width=\"2000\"/></item>"
				+ "<item><title>Election results</title><guid>http://news.example/election</guid><enclosure url=\"" + img + "\"/>"
				+ "<pubDate>Tue, 02 Jan 2024 10:00:00 +0000</pubDate></item>"
				+ "<item><title>Weather turns cold</title><link>http://news.example/cold</link><pubDate>yesterday</pubDate></item>"
				+ "<item><title>Koala census planned</title><link>http://news.example/census</link><pubDate>Fri, 01 Jan 2100 10:00:00 +0000</pubDate></item>"
				+ "<item><title>Koala rescued again</title><link>http://news.example/koala</link></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
		StringBuilder atom = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<title>Atom</title><link href=\"http://atom.example/\"/><id>urn:atom</id><updated>2024-01-03T10:00:00Z</updated>");
		for (String title : MARKET_NOTES) { // enough rows to scroll past 20; ROME 1.0 keeps <published> dates only
			// The day for published comes from the title: "Market note 10".substring(12) is "10".
			atom.append("<entry><title>" + title + "</title><link href=\"http://atom.example/" + title.hashCode() + "\"/><id>urn:" + title.hashCode()
					+ "</id><published>2023-12-" + title.substring(12) + "T08:00:00Z</published><summary>Stocks</summary></entry>");
		}
		bodies.put("/atom", atom.append("</feed>").toString().getBytes(StandardCharsets.UTF_8));
		// Kept open so tests can add sources and topics; closed in tearDown.
		db = TestSupport.installedApp();
	}

	static final List<String> MARKET_NOTES = new ArrayList<String>();
	static {
		// Days 10 to 31 give 22 titles, one per Atom entry.
		for (int day = 10; day <= 31; day++) {
			MARKET_NOTES.add("Market note " + day);
		}
	}

	@After
	public void tearDown() {
		db.close();
		// Delay 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	String url(String path) {
		return TestSupport.url(server, path);
	}

	void addFeeds() {
		db.addNewSource("Feeds", url("/rss"));
		db.addNewSource("Atom", url("/atom"));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the background tasks started so far without running the main looper meanwhile, then runs it. */
	static void settle() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in submission order, so once this marker runs, every task
		// queued before it has ended; only then does idle deliver their main-looper results.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		idle();
	}

	TelritixNewsActivity openMainScreen() throws Exception {
		// The gate holds every server answer while setup builds the activity, then opens so the
		// first refresh can finish before settle returns.
		gate = new CountDownLatch(1);
		TelritixNewsActivity activity = Robolectric.buildActivity(TelritixNewsActivity.class).setup().get();
		gate.countDown();
		settle();
		return activity;
	}

	static ListView newsList(TelritixNewsActivity activity) {
		return (ListView) activity.findViewById(R.id.newsListView);
	}

	static String shown(ListView list, int row) {
		return ((NewsItem) list.getItemAtPosition(row)).title;
	}

	/** The row showing that title, scrolled into view. */
	static View row(ListView list, String title) {
		// Starts at 1 because position 0 is the pull-to-refresh header; the row's view index is
		// its position minus the first visible position after scrolling.
		for (int position = 1; position < list.getCount(); position++) {
			if (title.equals(shown(list, position))) {
				list.setSelection(position);
				idle();
				return list.getChildAt(position - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + title);
	}

	static void save(String... titles) {
		ArrayList<NewsItem> list = new ArrayList<NewsItem>();
		for (String title : titles) {
			NewsItem item = new NewsItem();
			// The title doubles as hashId; each item is a minute older than the one before, so the
			// first title is the newest.
			item.title = item.hashId = title;
			item.timestamp = System.currentTimeMillis() - 60000 * list.size();
			list.add(item);
		}
		ServiceCommon.saveNewsList(list, app());
	}

	static Intent started(Class<?> activity) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		// Checks the explicit component directly, unlike NavigationJobsTest's next, which resolves
		// the intent.
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void refreshFetchesDedupesSortsMarksSavesAndShowsTheNews() throws Exception {
		// Its URL answers 404, so the first open, with only this source, ends in the no-news
		// toast.
		db.addNewSource("Broken", url("/missing"));
		TelritixNewsActivity activity = openMainScreen();
		assertEquals(app().getString(R.string.no_news_error), text(ShadowToast.getLatestToast().getView(), R.id.toast_text_1));

		addFeeds();
		ListView list = newsList(activity);
		list.getChildAt(0).performClick(); // row 0: the pull-to-refresh header
		settle();
		List<NewsItem> saved = ServiceCommon.loadNewsList(app());
		// 22 Atom titles plus four RSS titles make 26; "Koala rescued again" is left out because
		// its link repeats the first item's.
		List<String> expected = new ArrayList<String>(MARKET_NOTES);
		expected.addAll(Arrays.asList("Koala rescued in Sydney", "Election results", "Weather turns cold", "Koala census planned"));
		assertEquals(expected.size(), saved.size());
		// The list holds one more row than the saved news: the header at position 0.
		assertEquals(saved.size() + 1, list.getCount());
		for (int i = 0; i < saved.size(); i++) {
			// remove succeeds only once per title, so a duplicate or unexpected title fails here.
			assertTrue(expected.remove(saved.get(i).title));
			assertEquals(saved.get(i).title, shown(list, i + 1));
			// Saved news must be newest first, with equal timestamps allowed.
			assertTrue(i == 0 || saved.get(i - 1).timestamp >= saved.get(i).timestamp);
		}

		db.addOrReplaceTopic("koala", "TOPICS");
		activity.findViewById(R.id.refreshNewsImageButton).performClick();
		settle();
		saved = ServiceCommon.loadNewsList(app());
		// A second refresh of the same feeds still saves 26 items, so nothing is added twice.
		assertEquals(26, saved.size());
		for (NewsItem item : saved) {
			// Each item's interest flag must be true exactly when its title contains "Koala"; the
			// title is the failure message.
			assertEquals(item.title, item.title.contains("Koala"), item.isInUsersInterests);
		}

		// Scrolling to row 25 shows the go-to-top control; its click hides it and returns to
		// position 1, the first row after the header.
		list.setSelection(25);
		idle();
		View goToTop = activity.findViewById(R.id.goToTopLayout);
		assertEquals(View.VISIBLE, goToTop.getVisibility());
		goToTop.performClick();
		idle();
		assertEquals(View.GONE, goToTop.getVisibility());
		assertEquals(1, list.getFirstVisiblePosition());
	}

	@Test
	public void sortButtonTogglesImportanceOrderAndRefreshes() throws Exception {
		// "Rain in Melbourne" is saved as the newer item and "Koala joey born" a minute older, so
		// time order puts Rain first while the koala topic moves Koala to the top.
		save("Rain in Melbourne", "Koala joey born");
		db.addOrReplaceTopic("koala", "TOPICS");
		TelritixNewsActivity activity = openMainScreen();
		SharedPreferences settings = activity.getSharedPreferences("settings", 0);

		activity.findViewById(R.id.sortByButton).performClick();
		settle();
		assertTrue(settings.getBoolean("appSortByImportance", false));
		assertEquals("Koala joey born", shown(newsList(activity), 1));
		// Sorting also rewrites the saved list, not only the rows shown.
		assertEquals("Koala joey born", ServiceCommon.loadNewsList(app()).get(0).title);

		// A second tap clears the preference and returns to time order, with Rain first again.
		activity.findViewById(R.id.sortByButton).performClick();
		settle();
		assertFalse(settings.getBoolean("appSortByImportance", true));
		assertEquals("Rain in Melbourne", shown(newsList(activity), 1));
	}

	@Test
	public void readingAnItemShowsItAndKeepsTheReadersChoices() throws Exception {
		addFeeds();
		row(newsList(openMainScreen()), "Koala rescued in Sydney").performClick();
		Intent intent = started(ShowNewsActivity.class);
		ShowNewsActivity activity = Robolectric.buildActivity(ShowNewsActivity.class, intent).setup().get();
		View screen = activity.getWindow().getDecorView();
		assertEquals("Koala rescued in Sydney", text(screen, R.id.titleText));
		// The source label joins the source name given to addNewSource with the item's
		// postdatelabel.
		assertEquals("My Sources [Feeds] - " + ((NewsItem) intent.getSerializableExtra("NewsItem")).postdatelabel, text(screen, R.id.sourceDateTV));
		// The description's escaped HTML must show as plain text with its tags removed.
		assertEquals("A koala was rescued today.", text(screen, R.id.bodyText));
		final ImageView image = (ImageView) activity.findViewById(R.id.newsImage);
		// The image loads off the main thread, so this polls until a bitmap is set; only /img.png
		// has a body, /big.png answers 404.
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		activity.findViewById(R.id.shareButton).performClick();
		Intent share = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Shared text starts with the title, a newline and the item's link.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Koala rescued in Sydney\nhttp://news.example/koala"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// One plus tap stores 22; two minus taps then bring the size to 18, and one tap on the
		// background button sets black, both checked on the reopened screen.
		activity.findViewById(R.id.fontPlusBut).performClick();
		assertEquals(22f, prefs.getFloat("newsFontSizeReading", 0), 0);
		activity.findViewById(R.id.fontMinusBut).performClick();
		activity.findViewById(R.id.fontMinusBut).performClick();
		activity.findViewById(R.id.changeBGColor).performClick();
		activity.findViewById(R.id.readOnSourceWebiste).performClick();
		Intent view = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://news.example/koala", view.getDataString());

		// Reopened from the same intent, the screen must read back the stored background and font
		// size.
		ShowNewsActivity again = Robolectric.buildActivity(ShowNewsActivity.class, intent).setup().get();
		assertEquals(Color.BLACK, ((ColorDrawable) again.findViewById(R.id.mainShowNewsLayout).getBackground()).getColor());
		float scaled = app().getResources().getDisplayMetrics().scaledDensity;
		assertEquals(18f * scaled, ((TextView) again.findViewById(R.id.bodyText)).getTextSize(), 0.01);
	}

	@Test
	public void topicsFragmentGroupsSavedNewsAndOpensAChild() throws Exception {
		save("Koala joey born at zoo", "Koala habitat grows", "Rain floods Melbourne streets", "Melbourne rain continues");
		// A bare FragmentActivity hosts the topics fragment on its own, without the main screen.
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity activity = controller.get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, TopicsFragment.newInstance(activity)).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		settle();
		ExpandableListView topics = (ExpandableListView) activity.findViewById(R.id.topicsListView);
		ExpandableListAdapter groups = topics.getExpandableListAdapter();
		// With no user topics the groups are frequent words from the saved titles, the first three
		// being rain, melbourne and koala.
		assertEquals(10, groups.getGroupCount()); // the most frequent words, less stopwords
		assertEquals(Arrays.asList("rain", "melbourne", "koala"), Arrays.asList(groups.getGroup(0), groups.getGroup(1), groups.getGroup(2)));
		// The add-topics button opens TopicsActivity.
		activity.findViewById(R.id.addTopicsLLButton).performClick();
		started(TopicsActivity.class);

		db.addOrReplaceTopic("koala", "TOPICS");
		// Pausing and resuming rebuilds the groups from the user's topics: only koala remains,
		// with its two saved news, and the add button is hidden.
		controller.pause().resume(); // back from Interests
		settle();
		groups = topics.getExpandableListAdapter();
		assertEquals(1, groups.getGroupCount());
		assertEquals(2, groups.getChildrenCount(0));
		assertEquals(View.GONE, activity.findViewById(R.id.addTopicsLLButton).getVisibility());
		topics.expandGroup(0);
		idle();
		topics.getChildAt(2).performClick(); // group, its first child, its second child
		Intent intent = started(ShowNewsActivity.class);
		assertEquals("Koala habitat grows", ((NewsItem) intent.getSerializableExtra("NewsItem")).title);
	}

	@Test
	public void lowMemoryDeviceIsWarnedOnceFetchesOneByOneAndLoadsNoImages() throws Exception {
		// A memory class of 16 must show the images-disabled warning, fetch the two sources one
		// after another and request no image.
		TestSupport.device(16);
		addFeeds();
		TelritixNewsActivity activity = openMainScreen();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(text(shadowOf(alert).getView(), android.R.id.message).startsWith("News images has been disabled"));
		// Sequential fetching keeps the peak at 1; two parallel requests would both wait at the
		// gate and give 2.
		assertEquals(1, maxInFlight.get()); // a parallel fetch has both sources waiting at the gate
		// 26 news plus the header row.
		assertEquals(27, newsList(activity).getCount());
		row(newsList(activity), "Koala rescued in Sydney");
		row(newsList(activity), "Election results");
		// Rows with a thumbnail and an enclosure are scrolled into view, then the test waits
		// briefly before checking no image was requested.
		Thread.sleep(500); // time for an image request, were one made
		assertFalse(requested.contains("/img.png"));

		openMainScreen();
		// Opening the main screen again shows no new alert: the latest alert is still the first
		// one, so the warning appears once.
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void snippetLogsTheHexOfSoso() {
		// MyLogger writes only when Constants.DEBUG_MODE is on, so the expected SOSO line is
		// captured by ShadowLog only with that flag set.
		MySnippt.main(new String[0]);
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SOSO")) {
			logged |= "HEX:534f534f".equals(item.msg);
		}
		assertTrue(logged);
	}
}
