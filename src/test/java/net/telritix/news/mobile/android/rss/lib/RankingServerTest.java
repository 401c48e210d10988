/*
 * Runs the whole app against a local feed and a local RankingServer. It checks that reading and
 * sharing a story raises its rank, and that sorting by importance then brings that story first.
 * The feed holds three stories dated 10, 20 and 30 minutes back, so Story 3 is the oldest. The
 * main activity loads them; the test opens and shares Story 3, waits until the ranking service
 * reports it, then taps sort and reads the saved list.
 */
package net.telritix.news.mobile.android.rss.lib;

import static net.telritix.news.mobile.android.rss.lib.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.markupartist.android.widget.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.telritix.news.mobile.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ranking.RankingServer;

@RunWith(RobolectricTestRunner.class)
public class RankingServerTest {

	@Test
	public void itemsReadAndSharedComeFirstWhenSortedByImportance() throws Exception {
		// RFC 822 dates in an English locale, so day and month names parse whatever the device
		// locale is.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Local</title>");
		for (int i = 1; i <= 3; i++) {
			rss.append("<item><title>Story ").append(i).append("</title><link>http://news.example/").append(i)
					.append("</link><pubDate>").append(rfc822.format(new Date(System.currentTimeMillis() - i * 600000L)))
					.append("</pubDate></item>");
		}
		HttpServer feeds = TestSupport.serve("/feed.xml", rss.append("</channel></rss>").toString());
		// Port 80 is the default port of the ranking URL queried below.
		RankingServer ranking = new RankingServer().start(80);
		try {
			SourcesSqliteDBHelper db = TestSupport.installedApp();
			db.addNewSource("Local", TestSupport.url(feeds, "/feed.xml"));
			db.close();
			final TelritixNewsActivity main = Robolectric.buildActivity(TelritixNewsActivity.class).setup().get();
			final ListView list = (ListView) main.findViewById(R.id.newsListView);
			// The count is one more than the number of stories, and Story 3, the oldest, sits at
			// position 3; the wait also requires the pull-to-refresh update to have finished.
			TestSupport.waitFor(() -> !PullToRefreshListView.UPDATE_IN_PROGRESS && list.getAdapter() != null && list.getAdapter().getCount() == 4);
			ListAdapter adapter = list.getAdapter();
			assertEquals("Story 3", ((NewsItem) adapter.getItem(3)).title);

			// Clicking the row records an intent instead of launching the screen, so the test
			// builds the reading activity itself from that intent.
			adapter.getView(3, null, list).performClick();
			Intent read = shadowOf(app()).getNextStartedActivity();
			ShowNewsActivity reading = Robolectric.buildActivity(ShowNewsActivity.class, read).setup().get();
			reading.findViewById(R.id.shareButton).performClick();
			final String readId = ((NewsItem) adapter.getItem(3)).hashId;
			// The read and the share together must give that story a total rank of 3 in the
			// service's answer.
			TestSupport.waitFor(() -> ServiceCommon.getWebpageContent("http://api.newsapp.example/nuzi-pull.php?country=AU")
					.toString().contains("{\"news_id\":\"" + readId + "\",\"total_rank\":3}"));

			main.findViewById(R.id.sortByButton).performClick();
			assertTrue(main.getSharedPreferences("settings", 0).getBoolean("appSortByImportance", false));
			TestSupport.waitFor(() -> !PullToRefreshListView.UPDATE_IN_PROGRESS);
			List<NewsItem> saved = ServiceCommon.loadNewsList(app());
			assertEquals("Story 3", saved.get(0).title);
			// After the importance sort the ranked story leads and is flagged important, while the
			// next one is not.
			assertTrue(saved.get(0).isImportant);
			assertFalse(saved.get(1).isImportant);
			// Position 1 is the first story row, which must show the important label.
			View firstRow = list.getAdapter().getView(1, null, list);
			assertEquals(View.VISIBLE, firstRow.findViewById(R.id.newsLabelImportant).getVisibility());
		} finally {
			ranking.stop();
			feeds.stop(0);
		}
	}
}
