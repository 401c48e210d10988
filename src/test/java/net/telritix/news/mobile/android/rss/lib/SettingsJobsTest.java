/*
 * Drives the settings, sources, interests and notification screens through their visible controls.
 * It then checks the stored preferences, database rows, scheduled alarms and resulting UI. The
 * helpers act like a user: row finds a preference's list row after idling the main looper, and tap
 * clicks it. pick chooses a list-dialog entry, colour presses a swatch by its content description,
 * and addTopic and paste go through their dialogs. Screens that load topics in the background are
 * read through loaded, only after the progress dialog closes.
 */
package net.telritix.news.mobile.android.rss.lib;

import static net.telritix.news.mobile.android.rss.lib.TestSupport.app;
import static net.telritix.news.mobile.android.rss.lib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.telritix.news.mobile.android.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, Sources, Interests and Notification settings, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Set by mainScreen so that settings can deliver the settings screen's result back to the same
	 * main activity.
	 */
	private ActivityController<TelritixNewsActivity> main;
	/**
	 * The preferences file the screens write; the tests read each choice back from it.
	 */
	private final SharedPreferences prefs = app().getSharedPreferences("settings", 0);

	@Test
	public void settings() throws Exception {
		TestSupport.installedApp().close();
		Intent intent = drawer(mainScreen(), 1);
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Each tap opens the preference's dialog, and the pick or colour that follows answers it;
		// list indexes select entries, so index 3 of the font size stores 30.
		tap(s, "themeSelection"); pick(1);
		tap(s, "app_show_news_images");
		tap(s, "newsFontSize"); pick(3);
		tap(s, "news_color"); colour("#CC3333");
		tap(s, "news_bg_color"); colour("#000000");
		tap(s, "weather_color"); colour("#FF8800");
		tap(s, "newsUpdateInterval"); pick(2);
		tap(s, "widgetFontSize"); pick(2);
		assertEquals(String.valueOf(R.style.BlackThemeAR), prefs.getString("themeSelection", null));
		assertFalse(prefs.getBoolean("app_show_news_images", true));
		assertEquals("30", prefs.getString("newsFontSize", null));
		assertEquals("26", prefs.getString("widgetFontSize", null));
		// The news update alarm is rescheduled at once with the new interval, in milliseconds.
		assertEquals(30 * 60000L, alarm(AlarmBRReciever.class).interval);

		int toasts = ShadowToast.shownToastCount();
		// Hands the settings result to the main activity as if the settings screen had finished,
		// so it applies the theme and colours.
		shadowOf(main.get()).receiveResult(intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		// the restored news fragment and the new one each refresh, each ending with the toast
		waitFor(() -> ShadowToast.shownToastCount() == toasts + 2);
		TelritixNewsActivity news = main.get();
		TypedValue text = new TypedValue();
		// The theme picked above makes the drawer text colour resolve to this value.
		news.getTheme().resolveAttribute(R.attr.drawer_list_color, text, true);
		assertEquals(0xFFEEEEEE, text.data);
		// Tab and list backgrounds are gradients whose first colour is the chosen value with full
		// alpha.
		assertEquals(0xFFCC3333, colourOf(news.findViewById(R.id.newsTabBut)));
		assertEquals(0xFFFF8800, colourOf(news.findViewById(R.id.topicsTabBut)));
		assertEquals(0xFF000000, colourOf(news.findViewById(R.id.newsListView)));
	}

	@Test
	public void sources() throws Exception {
		SourcesSqliteDBHelper db = TestSupport.installedApp();
		SourcesActivity a = Robolectric.buildActivity(SourcesActivity.class, new Intent(app(), SourcesActivity.class)).setup().get();
		LinearLayout rows = a.findViewById(R.id.linearLayoutRows);
		// Rows are filled after setup returns, so the test waits for the first child.
		waitFor(() -> rows.getChildCount() > 0);
		NewsSourceItem category = (NewsSourceItem) db.getSourceCategories().get(0);
		// The first row is the category's image, a drawable named after its source id.
		assertEquals(app().getResources().getIdentifier("source_" + category.sourceId, "drawable", app().getPackageName()),
				shadowOf(((ImageView) rows.getChildAt(0)).getDrawable()).getCreatedFromResId());
		MyCustomCheckbox first = (MyCustomCheckbox) rows.getChildAt(1);
		assertEquals(source(db, category.sourceId).category, first.getText().toString());
		// Each click toggles the source's checked value in the database between 1 and 0.
		first.performClick();
		assertEquals(1, source(db, category.sourceId).checked);
		first.performClick();
		assertEquals(0, source(db, category.sourceId).checked);

		a.findViewById(R.id.addNewSourceImage).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.addNewsSourceArea).getVisibility());
		paste(a, R.id.sourceNameTF, "My feed");
		// With the feed URL still empty, submitting only shows the empty-fields toast.
		a.findViewById(R.id.submitNewSource).performClick();
		assertEquals(a.getString(R.string.empty_fields),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text_1)).getText().toString());
		paste(a, R.id.sourceRSSTF, "http://127.0.0.1/mine.xml");
		a.findViewById(R.id.submitNewSource).performClick();
		// The source the user adds is stored under category 100.
		NewsSourceItem mine = source(db, "100");
		assertEquals("http://127.0.0.1/mine.xml", mine.mainFeedURL);
		// The new row's view id is the source's database id, and the row starts checked.
		View added = rows.findViewById(mine.id);
		assertTrue(((MyCustomCheckbox) added).isChecked());
		// The delete control is the view right after the source's row.
		View delete = rows.getChildAt(rows.indexOfChild(added) + 1);
		assertEquals(a.getString(R.string.delete), ((TextView) delete).getText().toString());
		delete.performClick();
		// Deleting hides the row and removes the source from the database.
		assertEquals(View.GONE, added.getVisibility());
		assertTrue(db.getSourcesByCategory("100").isEmpty());
		db.close();
	}

	@Test
	public void interests() throws Exception {
		SourcesSqliteDBHelper db = TestSupport.installedApp();
		db.addOrReplaceTopic("Economy", "TOPICS");
		prefs.edit().putString("LANGUAGE_PREFIX", "en").commit(); // as the main screen has set it
		ArrayList<NewsItem> saved = new ArrayList<>();
		// Sixty one-word titles plus three cricket headlines: Cricket (three titles) and Final
		// (two) follow the stored Economy topic, The is left out although it appears twice, and
		// the list stops at 50.
		for (int i = 0; i < 60; i++) {
			saved.add(item("word" + i));
		}
		saved.add(item("The cricket final"));
		saved.add(item("Cricket: the final over"));
		saved.add(item("Cricket crowd"));
		// The screen builds its topics from the saved news, so the news must be stored before the
		// screen starts.
		ServiceCommon.saveNewsList(saved, app());
		ActivityController<TopicsActivity> c = Robolectric.buildActivity(TopicsActivity.class, new Intent(app(), TopicsActivity.class)).setup();
		PreferenceGroup topics = loaded(c.get(), 0);
		assertEquals(50, topics.getPreferenceCount());
		assertEquals("Economy", topics.getPreference(0).getTitle());
		assertTrue(((CheckBoxPreference) topics.getPreference(0)).isChecked());
		assertEquals("Cricket", topics.getPreference(1).getTitle());
		assertEquals("Final", topics.getPreference(2).getTitle());
		assertNull(c.get().findPreference("TOPICS_The"));

		// Checking a topic writes it to the user's TOPICS set.
		tap(c.get(), "TOPICS_Cricket");
		assertTrue(db.getUserCheckedTopics("TOPICS").containsKey("Cricket"));
		// A topic typed in lower case is stored with its first letter upper-cased.
		addTopic(c.get(), topics, "sport");
		assertTrue(db.getUserCheckedTopics("TOPICS").containsKey("Sport"));
		// The screen recreates itself after adding, so the category is read again.
		assertTrue(((CheckBoxPreference) loaded(c.get(), 0).findPreference("TOPICS_Sport")).isChecked());
		db.close();
	}

	@Test
	public void notificationSettings() throws Exception {
		SourcesSqliteDBHelper db = TestSupport.installedApp();
		Intent intent = drawer(mainScreen(), 4);
		ActivityController<NotificationSettingsActivity> c = Robolectric.buildActivity(NotificationSettingsActivity.class, intent).setup();
		// Waits for the topics to load before touching the screen.
		loaded(c.get(), 1);
		// With no notification topic chosen, enabling notifications is refused: the preference
		// stays off and a dialog asks for at least one topic.
		tap(c.get(), "widget_notification");
		assertFalse(prefs.getBoolean("widget_notification", false));
		assertEquals(app().getString(R.string.atleast_one_topic), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().cancel();

		addTopic(c.get(), (PreferenceGroup) c.get().getPreferenceScreen().getPreference(1), "cricket");
		assertTrue(db.getUserCheckedTopics("NOTIFICATION_TOPICS").containsKey("Cricket"));
		NotificationSettingsActivity a = c.get();
		assertTrue(((CheckBoxPreference) loaded(a, 1).findPreference("NOTIFICATION_TOPICS_Cricket")).isChecked());
		tap(a, "widget_notification");
		assertTrue(prefs.getBoolean("widget_notification", false));
		// Once enabled, the notifications alarm repeats every 10 minutes.
		assertEquals(10 * 60000L, alarm(NotificationsReciever.class).interval);
		tap(a, "widget_notification_sound");
		assertFalse(prefs.getBoolean("widget_notification_sound", true));
		tap(a, "widget_notification_viberation");
		assertFalse(prefs.getBoolean("widget_notification_viberation", true));
		// Index 3 of the interval list stores 60 and reschedules the alarm to an hour.
		tap(a, "notificationUpdateInterval"); pick(3);
		assertEquals("60", prefs.getString("notificationUpdateInterval", null));
		assertEquals(60 * 60000L, alarm(NotificationsReciever.class).interval);
		db.close();
	}

	/** The main screen after its first refresh, which ends with the no-news toast. */
	private TelritixNewsActivity mainScreen() throws Exception {
		main = Robolectric.buildActivity(TelritixNewsActivity.class).setup();
		// The first refresh ends with a toast, so any toast means the screen is ready.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		return main.get();
	}

	/** Opens the drawer and taps its item (1 = Settings); returns the intent the app sent. */
	private static Intent drawer(TelritixNewsActivity a, int item) {
		a.findViewById(R.id.settingsImageButton).performClick();
		ListView nav = a.findViewById(R.id.left_drawer);
		// Uses position item + 1 because the drawer list has one extra row ahead of its items.
		nav.performItemClick(nav.getAdapter().getView(item + 1, null, nav), item + 1, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void idle() {
		// Runs everything posted to the main looper, so list adapters and dialogs are current.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The preference's row as the list shows it, its position in the tag. */
	private static View row(PreferenceActivity a, Preference p) {
		idle();
		ListAdapter adapter = a.getListView().getAdapter();
		int i = 0;
		// Matches by identity, since the list adapter holds the preference objects themselves.
		while (adapter.getItem(i) != p) {
			i++;
		}
		View row = adapter.getView(i, null, a.getListView());
		row.setTag(i);
		return row;
	}

	/** A tap on the preference's row: the row's own click listener, else the list's item click. */
	private static void tap(PreferenceActivity a, String key) {
		View row = row(a, a.findPreference(key));
		// performClick returns false when the row has no listener of its own; then the list's item
		// click does the work, using the position that row stored in the tag.
		if (!row.performClick()) {
			a.getListView().performItemClick(row, (Integer) row.getTag(), 0);
		}
		idle();
	}

	private static void pick(int index) {
		// Clicks an entry of the latest list dialog by position; no row view is needed, so null is
		// passed.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
		idle();
	}

	private static void colour(String rgb) {
		ArrayList<View> buttons = new ArrayList<>();
		// Swatches are found by a content description equal to the colour text.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(buttons, rgb, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		buttons.get(0).performClick();
		idle();
	}

	private static int colourOf(View view) {
		// Reads the gradient's first colour as ARGB.
		return ((GradientDrawable) view.getBackground()).getColors()[0];
	}

	private static ScheduledAlarm alarm(Class<?> receiver) {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// Matches the alarm by the receiver class its pending intent targets; returns null
			// when none is scheduled.
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/** The screen's topic category once TopicsLoadingAsyncTask has filled it. */
	private static PreferenceGroup loaded(PreferenceActivity a, int index) throws Exception {
		// The latest dialog is the loading progress dialog; once it stops showing, the category
		// has been filled.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return (PreferenceGroup) a.getPreferenceScreen().getPreference(index);
	}

	/** The category's + icon, then the add-topic dialog; the screen recreates itself. */
	private static void addTopic(PreferenceActivity a, PreferenceGroup category, String topic) {
		// The + icon sits inside the category's own row.
		row(a, category).findViewById(R.id.prefIcon).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		idle();
		((EditText) dialog.findViewById(R.id.topicNameTF)).setText(topic);
		dialog.findViewById(R.id.submitNewTopicBut).performClick();
		assertTrue(shadowOf(dialog).hasBeenDismissed()); // no second submit, and its window goes with the screen
		idle();
	}

	/** The text on the clipboard, a long press on the field, then Paste in its context menu. */
	private static void paste(SourcesActivity a, int field, String text) {
		((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
		EditText view = a.findViewById(field);
		// The long press opens the field's context menu as a list dialog, whose first entry
		// pick(0) chooses.
		view.performLongClick();
		idle();
		pick(0);
		assertEquals(text, view.getText().toString());
	}

	private static NewsSourceItem source(SourcesSqliteDBHelper db, String category) {
		// First source of the category; the category must have at least one.
		return (NewsSourceItem) db.getSourcesByCategory(category).get(0);
	}

	private static NewsItem item(String title) {
		NewsItem item = new NewsItem();
		item.title = title;
		return item;
	}
}
