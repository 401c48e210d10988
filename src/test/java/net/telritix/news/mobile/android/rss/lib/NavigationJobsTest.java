/*
 * Drives navigation as a user would: the tutorial's pages and skip, the offline redirect and
 * retry, opening the drawer and each of its entries, the about screen, back presses and the exit
 * dialog, and the Twitter screen. The helpers share one pattern: next takes the app's next started
 * intent and resolves it through the package manager, so implicit intents are checked as Android
 * would route them; start builds an activity through setup; main starts the main screen and
 * settles. settle runs a second of main-looper time and then waits for the static refresh and
 * weather flags to clear, so background loads end before the next step.
 */
package net.telritix.news.mobile.android.rss.lib;

import static net.telritix.news.mobile.android.rss.lib.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import com.markupartist.android.widget.PullToRefreshListView;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.fragments.WeatherFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

	/**
	 * Package used for the main screen's implicit action and for the store id expected in the rate
	 * and share intents.
	 */
	private static final String PKG = "net.telritix.news.mobile.android.rss.au";

	/** The activity class the next started intent resolves to, as Android would pick it. */
	private static Intent next(Class<? extends Activity> expected) {
		// Asserting non-null first makes a missing start fail clearly instead of with a
		// NullPointerException on resolve.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(expected.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return intent;
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the activity is fully on
		// screen when returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the main screen and waits for its first news refresh (no source ticked: the no-news toast). */
	private static TelritixNewsActivity main(Intent intent) throws Exception {
		TelritixNewsActivity main = start(TelritixNewsActivity.class, intent);
		settle();
		assertFalse(main.isFinishing());
		return main;
	}

	private static void settle() throws Exception {
		// A second of looper time runs delayed posts; waitFor then polls the static flags, which
		// are cleared by work off the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TestSupport.waitFor(() -> !PullToRefreshListView.UPDATE_IN_PROGRESS && !WeatherFragment.isLoading);
	}

	/** The host draws no frames: run the drawer's slide as its frames would (computeScroll per frame). */
	private static void frames(View view) {
		// Sixty 16 ms frames move the clock about 0.96 s, calling computeScroll after each so the
		// drawer's slide advances as it would per drawn frame.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			view.computeScroll();
		}
	}

	private static TelritixNewsActivity installedMain() throws Exception {
		// Only the setup done by installedApp is needed; the returned database helper is closed at
		// once.
		TestSupport.installedApp().close();
		return main(new Intent(PKG + ".TelritixNewsActivity"));
	}

	private static void online(NetworkInfo info) {
		// A null active network is what the app reads as offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	@Test
	public void tutorial() throws Exception {
		TestSupport.device(64);
		// Only created: on first launch the main activity finishes and starts the tutorial, whose
		// intent is reused below.
		Robolectric.buildActivity(TelritixNewsActivity.class).create();
		Intent tutorialIntent = next(TutorialActivity.class);

		TutorialActivity tutorial = start(TutorialActivity.class, tutorialIntent);
		ViewFlipper pages = (ViewFlipper) tutorial.findViewById(R.id.viewSwitcher1);
		// Each click shows the next page, so seven taps reach page 7; the eighth click finishes
		// the tutorial.
		for (int tap = 1; tap <= 7; tap++) {
			pages.performClick();
			assertEquals(tap, pages.getDisplayedChild());
		}
		// RUNB4-5 is written only when the tutorial ends, so it must still be absent after seven
		// pages.
		assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("RUNB4-5", null));
		pages.performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals("YES", PreferenceManager.getDefaultSharedPreferences(app()).getString("RUNB4-5", null));
		next(TelritixNewsActivity.class);

		// Removed so the second run starts as unseen, showing that skip also writes "YES" and
		// opens the main screen.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("RUNB4-5").commit();
		tutorial = start(TutorialActivity.class, tutorialIntent);
		tutorial.findViewById(R.id.skipBut).performClick();
		assertTrue(tutorial.isFinishing());
		assertEquals("YES", PreferenceManager.getDefaultSharedPreferences(app()).getString("RUNB4-5", null));
		Intent mainIntent = next(TelritixNewsActivity.class);

		SourcesSqliteDBHelper db = new SourcesSqliteDBHelper(app());
		db.openDataBase();
		// With every source unticked the main screen has nothing to fetch, and with RUNB4-5 set it
		// must not send to the tutorial again, so no activity is started.
		db.execSql("UPDATE sources SET checked = 0");
		db.close();
		main(mainIntent);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void noConnection() throws Exception {
		TestSupport.installedApp().close();
		// The device's network info is saved so the test can go back online later.
		NetworkInfo network = ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		online(null);
		TelritixNewsActivity offline = Robolectric.buildActivity(TelritixNewsActivity.class,
				new Intent(PKG + ".TelritixNewsActivity")).create().get();
		// Offline, the main screen finishes during create and starts NoInternetActivity.
		assertTrue(offline.isFinishing());

		NoInternetActivity noInternet = start(NoInternetActivity.class, next(NoInternetActivity.class));
		// A retry while still offline keeps the screen open and shows the still-no-connection
		// message.
		noInternet.findViewById(R.id.retryInternet).performClick();
		assertEquals(app().getString(R.string.stillNoInternetConnection),
				((TextView) noInternet.findViewById(R.id.textMessage)).getText().toString());
		assertFalse(noInternet.isFinishing());

		online(network);
		// Once online, retry finishes the screen and starts the main screen.
		noInternet.findViewById(R.id.retryInternet).performClick();
		assertTrue(noInternet.isFinishing());
		TelritixNewsActivity news = main(next(TelritixNewsActivity.class));

		online(null); // a refresh tapped while offline sends to the same screen; once back online a tap refreshes
		news.findViewById(R.id.refreshNewsImageButton).performClick();
		next(NoInternetActivity.class);
		online(network);
		news.findViewById(R.id.refreshNewsImageButton).performClick();
		// The loading view shows right after the tap; settle lets that refresh end so it does not
		// run on into other tests.
		assertEquals(View.VISIBLE, news.findViewById(R.id.newsLoading).getVisibility());
		settle();
	}

	@Test
	public void drawer() throws Exception {
		TelritixNewsActivity main = installedMain();
		ListView list = (ListView) main.findViewById(R.id.left_drawer);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The settings button opens the drawer and the menu key toggles it; each change is checked
		// after the slide's frames have run.
		main.findViewById(R.id.settingsImageButton).performClick();
		frames(drawer);
		assertTrue(drawer.isDrawerOpen(list));
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		frames(drawer);
		assertFalse(drawer.isDrawerOpen(list));
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		frames(drawer);
		assertTrue(drawer.isDrawerOpen(list));

		Class<?>[] screens = {SettingsActivity.class, SourcesActivity.class, TopicsActivity.class,
				NotificationSettingsActivity.class};
		// Drawer positions 2 to 5 open these screens in this order; later positions are checked
		// one by one below.
		for (int i = 0; i < screens.length; i++) {
			list.performItemClick(null, 2 + i, 0);
			next(screens[i].asSubclass(Activity.class));
		}
		// Position 6 shows the rate dialog; its positive button dismisses it and opens the store
		// details page for PKG.
		list.performItemClick(null, 6, 0);
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(rate.isShowing());
		Intent market = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + PKG, market.getDataString());

		// Position 7 opens a chooser around a send intent whose text ends with the store details
		// id.
		list.performItemClick(null, 7, 0);
		Intent share = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + PKG));

		// Position 8 opens a chooser around a send intent, checked by the first entry of its
		// recipient list.
		list.performItemClick(null, 8, 0);
		Intent contact = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, contact.getAction());
		Intent email = contact.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("feedback@newsapp.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Position 9 opens the about screen, position 1 starts nothing, and child 0, the header
		// row, is clicked as a view to open the Twitter screen.
		list.performItemClick(null, 9, 0);
		next(AboutActivity.class);
		list.performItemClick(null, 1, 0);
		assertNull(shadowOf(app()).getNextStartedActivity());
		list.getChildAt(0).performClick();
		next(TwitterActivity.class);
	}

	@Test
	public void about() throws Exception {
		TelritixNewsActivity main = installedMain();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 9, 0);
		AboutActivity about = start(AboutActivity.class, next(AboutActivity.class));

		// The about screen must show a logo drawable and the description string.
		assertNotNull(((ImageView) about.findViewById(R.id.appLogoImageView)).getDrawable());
		assertEquals(app().getString(R.string.app_about_desc),
				((TextView) about.findViewById(R.id.app_about_desc)).getText().toString());
		about.findViewById(R.id.telritixAppsLink).performClick();
		Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://" + app().getString(R.string.telritixAppsLink), browser.getDataString());
	}

	@Test
	public void back() throws Exception {
		TelritixNewsActivity main = installedMain();
		// After the topics tab the fragment held in weatherFramgmentObj is visible; one back press
		// returns to newsFramgmentObj without finishing.
		main.findViewById(R.id.topicsTabBut).performClick();
		settle();
		assertTrue(main.weatherFramgmentObj.isVisible());

		main.onBackPressed();
		settle();
		assertFalse(main.weatherFramgmentObj.isVisible());
		assertTrue(main.newsFramgmentObj.isVisible());
		assertFalse(main.isFinishing());

		// A back press on the news fragment asks for confirmation; the negative button only closes
		// the dialog.
		main.onBackPressed();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.exit_confirmation_msg),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// A second back press and the positive button finish the main screen.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void twitter() throws Exception {
		TelritixNewsActivity main = installedMain();
		((ListView) main.findViewById(R.id.left_drawer)).getChildAt(0).performClick();
		TwitterActivity twitter = start(TwitterActivity.class, next(TwitterActivity.class));

		assertEquals(app().getString(R.string.twitter),
				((TextView) twitter.findViewById(R.id.twitter_title)).getText().toString());
		// The page is added as a view under the title's parent, so it is the second child there.
		ViewGroup page = (ViewGroup) twitter.findViewById(R.id.twitter_title).getParent();
		ShadowWebView web = shadowOf((WebView) page.getChildAt(1));
		// The page must have loaded the URL constant that TwitterActivity uses.
		assertEquals("http://mobile.twitter.com/newsreader", web.getLastLoadedUrl());
	}
}
