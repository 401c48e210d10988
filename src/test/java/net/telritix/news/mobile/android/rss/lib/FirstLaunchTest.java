/*
 * Checks the first launch with no sources database: creating the main activity must finish it and
 * start the tutorial, and by then the database must have been copied with more than one category,
 * sources in the first category and at least one ticked source.
 */
package net.telritix.news.mobile.android.rss.lib;

import static net.telritix.news.mobile.android.rss.lib.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

	@Test
	public void firstLaunchCopiesTheSourcesAndOpensTheTutorial() {
		TestSupport.device(64);
		// Precondition: the database file must not exist yet, or the test would not be checking
		// the first launch.
		assertFalse(app().getDatabasePath("news-sources.db").exists());

		TelritixNewsActivity activity = Robolectric.buildActivity(TelritixNewsActivity.class).create().get();

		// The main activity hands over to the tutorial during create, so it is already finishing
		// when create returns.
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		SourcesSqliteDBHelper db = new SourcesSqliteDBHelper(app());
		db.openDataBase();
		ArrayList<NewsSourceItem> categories = db.getSourceCategories();
		assertTrue(categories.size() > 1);
		assertFalse(db.getSourcesByCategory(categories.get(0).sourceId).isEmpty());
		assertFalse(db.getUserCheckedSources().isEmpty());
		db.close();
	}
}
