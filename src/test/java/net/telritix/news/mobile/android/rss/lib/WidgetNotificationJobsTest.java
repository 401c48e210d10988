package net.telritix.news.mobile.android.rss.lib;

import static net.telritix.news.mobile.android.rss.lib.TestSupport.app;
import static net.telritix.news.mobile.android.rss.lib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.telritix.news.mobile.android.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetNotificationJobsTest {

	@Before
	public void resetStatics() {
		// A fresh empty list, the running flag cleared and the notification cache dropped, for
		// every test.
		MyWidgetService.updatedNewsList = new ArrayList<>();
		MyWidgetService.SERVICE_INSTANCE_RUNNING = false;
		NotificationService.notificationsCache = null;
	}

	@Test
	public void bootSchedulesTheAlarmWhoseServiceNotifiesFreshTopicNewsOnceWithOrWithoutWidget() throws Exception {
		// Feed dates and item ids are set relative to this, so "one hour ago" holds whatever the
		// clock says.
		long now = System.currentTimeMillis();
		SourcesSqliteDBHelper db = TestSupport.installedApp();
		// newest first: the two that must not notify come after the one that does (all take the id of
		// the host's frozen uptime clock, so a later notification would replace it)
		HttpServer server = TestSupport.serve("/au.xml", rss(item("Bushfire near Sydney", "/n/1", now - 3600000),
				item("Cricket scores", "/n/3", now - 2 * 3600000), item("Bushfire of last week", "/n/2", now - 5 * 3600000)));
		db.addNewSource("Local", TestSupport.url(server, "/au.xml"));
		// Only titles matching this topic are candidates; of the three served items the test
		// expects just the one-hour-old match to notify.
		db.addOrReplaceTopic("bushfire", "NOTIFICATION_TOPICS");
		db.close();
		// Sound on and vibration off are what the check on the shown notification expects: a sound
		// set and no vibrate pattern.
		app().getSharedPreferences("settings", 0).edit().putBoolean("widget_notification", true)
				.putBoolean("widget_notification_sound", true).putBoolean("widget_notification_viberation", false).commit();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(nm);

		// The boot receiver is expected to schedule a repeating alarm for NotificationsReciever;
		// 600000 ms is a ten-minute interval.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(600000, alarmFor(NotificationsReciever.class, alarms).interval);
		runNotificationServiceOnAlarm(alarms); // no widget: it fetches the news itself
		waitFor(() -> firstSaved().startsWith("Bushfire near")); // saved after the check
		// Exactly one notification, although two served titles contain the topic.
		assertEquals(1, notifications.size());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("Bushfire near Sydney", shown.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(shown.sound != null && shown.vibrate == null);

		nm.cancelAll(); // the user dismisses it and puts the widget on the home screen; news comes in
		// A widget now exists, so the second run takes the widget path.
		shadowOf(AppWidgetManager.getInstance(app())).createWidget(MyWidgetBRProvider.class, R.layout.widget_black);
		List<NewsItem> saved = ServiceCommon.loadNewsList(app());
		// Appended at the end of the list, one minute old; finding it first afterwards shows the
		// service re-saved the list sorted.
		saved.add(newsItem("Bushfire warning issued", now - 60000));
		ServiceCommon.saveNewsList(saved, app());
		runNotificationServiceOnAlarm(alarms);
		waitFor(() -> firstSaved().startsWith("Bushfire warning")); // saved, sorted, after the check
		// One notification after cancelAll means the new item was notified and the hour-old match
		// was not shown again.
		assertEquals(1, notifications.size());
		assertEquals("Bushfire warning issued", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// Frees the server's port; the test's alarms and statics go with the Robolectric
		// environment.
		server.stop(0);
	}

	@Test
	public void widgetDrawsTheSavedListFetchesSortsOpensAndCancelsItsAlarm() throws Exception {
		long now = System.currentTimeMillis();
		SourcesSqliteDBHelper db = TestSupport.installedApp();
		HttpServer server = TestSupport.serve("/w.xml", rss(item("Fresh from the feed", "/w/1", now - 60000)));
		db.addNewSource("Local", TestSupport.url(server, "/w.xml"));
		db.close();
		NewsItem saved = newsItem("Saved story", now - 3600000);
		// Marked as an interest, so its row must show the interest label and hide the importance
		// label.
		saved.isInUsersInterests = true;
		ServiceCommon.saveNewsList(new ArrayList<>(Arrays.asList(saved)), app());
		// Stored as a string; the first row's title is checked at text size 18.
		app().getSharedPreferences("settings", 0).edit().putString("widgetFontSize", "18").commit();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));

		int id = widgets.createWidget(MyWidgetBRProvider.class, R.layout.widget_black);
		View widget = widgets.getViewFor(id);
		ListView list = onHomeScreen(id, widget);
		// The intent the real adapter would bind with; it builds MyWidgetService and gets the
		// factory that supplies rows.
		Intent serviceIntent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		RemoteViewsFactory rows = Robolectric.buildService(MyWidgetService.class, serviceIntent).create().get()
				.onGetViewFactory(serviceIntent);
		list.setAdapter(launcherRows(rows));
		// The list creates child views only once it is measured and laid out.
		layout(widget);
		View row = list.getChildAt(0);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		assertEquals("Saved story", title.getText().toString());
		assertEquals(18f, title.getTextSize(), 0.01f);
		// Built from the saved item: sourceName, category in brackets, two spaces, then
		// postdatelabel, giving "Local [Local]  today".
		assertEquals("Local [Local]  today", ((TextView) row.findViewById(R.id.newsDate)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.newsInterestLabel).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.newsImportanceLabel).getVisibility());

		// The click goes through the fill-in intent the row's flag enables; the started intent
		// carries the item as a serializable extra.
		title.performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(app().getPackageName() + ".ShowNewsActivity", open.getAction());
		assertEquals("Saved story", ((NewsItem) open.getSerializableExtra("NewsItem")).title);
		// Resolving through the package manager checks the manifest maps the custom action to
		// ShowNewsActivity.
		assertEquals(ShowNewsActivity.class.getName(), app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
		widget.findViewById(R.id.appBut).performClick();
		assertEquals(TelritixNewsActivity.class.getName(),
				app().getPackageManager().resolveActivity(shadowOf(app()).getNextStartedActivity(), 0).activityInfo.name);

		widget.findViewById(R.id.refreshBut).performClick(); // the refresh button and the alarm start the same fetch
		idle();
		assertEquals(MyWidgetService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// The alarm's receiver is expected to start MyWidgetService just as the refresh button
		// did.
		alarms.fireAlarm(alarmFor(AlarmBRReciever.class, alarms));
		idle();
		// startCommand(0, 1) runs onStartCommand with no flags and start id 1.
		MyWidgetService fetching = Robolectric.buildService(MyWidgetService.class, shadowOf(app()).getNextStartedService())
				.create().startCommand(0, 1).get();
		// a start right after this one finds it running, and it stays until its thread has drawn the update
		assertTrue(MyWidgetService.SERVICE_INSTANCE_RUNNING && !shadowOf(fetching).isStoppedBySelf());
		// Polls until the fetched item is saved first, the running flag has been cleared and the
		// service has stopped itself.
		waitFor(() -> firstSaved().startsWith("Fresh") && !MyWidgetService.SERVICE_INSTANCE_RUNNING && shadowOf(fetching).isStoppedBySelf());
		// The factory reloads the saved list, the adapter is told, and a new layout draws both
		// stories, the fresher one first.
		rows.onDataSetChanged();
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		layout(widget);
		assertEquals(2, list.getChildCount());
		assertEquals("Fresh from the feed", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

		int second = widgets.createWidget(MyWidgetBRProvider.class, R.layout.widget_black); // both updated: the first one's buttons still work
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), MyWidgetBRProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id, second}));
		idle();
		// The sort button is expected to flip widgetSortByImportance from its default false to
		// true.
		widget.findViewById(R.id.sortByButton).performClick();
		idle();
		assertTrue(app().getSharedPreferences("settings", 0).getBoolean("widgetSortByImportance", false));
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app(), MyWidgetBRProvider.class));
		idle();
		// After the last widget is disabled no alarm for AlarmBRReciever remains, which alarmFor
		// reports as null.
		assertNull(alarmFor(AlarmBRReciever.class, alarms));
		server.stop(0);
	}

	/** The launcher: the widget's frame on the home screen, which then asks the provider for an update. */
	private static ListView onHomeScreen(int id, View widget) {
		AppWidgetHostView frame = new AppWidgetHostView(app());
		frame.setAppWidget(id, AppWidgetManager.getInstance(app()).getAppWidgetInfo(id));
		frame.addView(widget);
		// Only this widget's id is sent; idling lets the provider's update set its views before
		// the list is looked up.
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), MyWidgetBRProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		idle();
		return (ListView) widget.findViewById(R.id.newsList);
	}

	/** The launcher's rows from the factory, each marked as Android marks a collection's rows (for its fill-in intents). */
	static BaseAdapter launcherRows(RemoteViewsFactory rows) {
		// Called once before the adapter is used, as a host would before asking for rows.
		rows.onCreate();
		return new BaseAdapter() {
			public int getCount() { return rows.getCount(); }
			public Object getItem(int position) { return null; }
			// Ids are positions; getItem gives nothing, as the launcher rows need only views.
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				RemoteViews row = rows.getViewAt(position);
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				// Inflates the RemoteViews into the list's context and applies its actions, such
				// as texts and visibilities.
				return row.apply(parent.getContext(), parent);
			}
		};
	}

	static void layout(View widget) {
		// A fixed 480x800 exact size gives the list height to lay out its rows.
		widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 480, 800);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ScheduledAlarm alarmFor(Class<?> receiver, ShadowAlarmManager alarms) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Matches on the component class of the intent saved in the alarm's PendingIntent; the
			// first scheduled match is returned.
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	static void runNotificationServiceOnAlarm(ShadowAlarmManager alarms) {
		alarms.fireAlarm(alarmFor(NotificationsReciever.class, alarms));
		// Lets the receiver run and start the service, which Robolectric only records.
		idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		// The service runs as onCreate then onStartCommand with start id 1; the test's poll then
		// waits on its work.
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
	}

	static String firstSaved() {
		List<NewsItem> saved = ServiceCommon.loadNewsList(app()); // empty while the service writes it
		// "" while the list is empty makes every startsWith check fail, so waitFor keeps polling.
		return saved.isEmpty() ? "" : saved.get(0).title;
	}

	static NewsItem newsItem(String title, long timestamp) {
		NewsItem item = new NewsItem();
		// Id and timestamp share one value, and the title doubles as hashId, so distinct titles
		// give distinct items.
		item.id = item.timestamp = timestamp;
		item.title = item.hashId = title;
		item.sourceName = item.category = "Local";
		item.postdatelabel = "today";
		return item;
	}

	static String item(String title, String link, long time) {
		// The pubDate has no time zone and is formatted in the JVM's default zone, in English day
		// and month names.
		return "<item><title>" + title + "</title><link>http://127.0.0.1" + link + "</link><pubDate>"
				+ new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(time)) + "</pubDate></item>";
	}

	static String rss(String... items) {
		// Items appear in the given order inside one RSS 2.0 channel; with no items the channel is
		// empty.
		return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><link>http://127.0.0.1/</link>" + String.join("", items)
				+ "</channel></rss>";
	}
}
