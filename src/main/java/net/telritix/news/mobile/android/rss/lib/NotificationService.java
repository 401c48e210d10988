/*
 * Runs one notification check per start, usually triggered by NotificationsReciever. onStart
 * creates the shared notification cache once, stores the service's manifest icon and the current
 * notification settings in ServiceCommon's static fields, then hands the work to a background
 * thread. With a home-screen widget present, that thread reuses the saved news list and fetches
 * only when the list is empty. With no widget, it requires connectivity and always fetches. In
 * both cases the list then passes through checkCacheForNotifications, is trimmed and sorted, and
 * is saved back.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class NotificationService extends Service {

	private final static String LOG = "WIDGET SERVICE";
	public static ArrayList<NewsItem> updatedNewsList = new ArrayList<NewsItem>();
	/**
	 * Static, so one cache is shared by every service instance in the process and survives between
	 * starts.
	 */
	public static MyLruCache<String, Boolean> notificationsCache = null;
	/**
	 * Holds only the first id returned for the widget provider.
	 */
	public int appWidgetId;
	private SharedPreferences mPrefs;

	@Override
	public IBinder onBind(final Intent intent) {
		// We don't need to bind to this service
		return null;
	}

	@Override
	public void onCreate() {
		MyLogger.d("SOSO", "NotificationService onCreate");
		mPrefs = getSharedPreferences("settings", MODE_PRIVATE);
		super.onCreate();
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		MyLogger.d("SOSO", "NotificationService onStart");
		// Created lazily on the first start and reused on later starts.
		if (notificationsCache == null) {
			notificationsCache = new MyLruCache<String, Boolean>(10000, 1);
		}
		ComponentName thisService = new ComponentName(this,
				this.getClass());
		
		try {
			final PackageManager pm = getPackageManager();
			final ServiceInfo si = pm.getServiceInfo(thisService, PackageManager.GET_META_DATA);

			if (si != null) {
				if (si.metaData != null) {
					final Bundle metaData = si.metaData;
				}
			}
			ServiceCommon.notificationIconId = si.icon;
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The key is ignored. This direct call refreshes the static notification flags and minimum
		// rank from "settings" on every start.
		onSharedPreferenceChanged(mPrefs, null);

		// Loading, fetching and saving happen on this thread so they stay off the main thread.
		final Thread t = new Thread() {
			public void run() {
				
				boolean isWidgetFound = true;
				final ComponentName name = new ComponentName(NotificationService.this,
						MyWidgetBRProvider.class);
				final int [] ids = AppWidgetManager.getInstance(NotificationService.this).getAppWidgetIds(name);
				// An empty id array means no widget is on screen, which switches the thread to the
				// fetch-it-yourself branch below.
				if (ids != null && ids.length == 0) {
					MyLogger.d("SOSO", "NotificationService: No widgets added to screen");
					isWidgetFound = false;
				} else {
					appWidgetId = ids[0];
					MyLogger.d("SOSO", "NotificationService: WID:" + appWidgetId);
				}
					
				MyLogger.d("T_WIDGET", "PACKAGE:" + getPackageName());
				ArrayList<NewsItem> currentNewsList = (ArrayList<NewsItem>) ServiceCommon.loadNewsList(getApplicationContext());
				// When nothing was loaded, an empty list is created and the thread ends without
				// fetching or checking notifications.
				if (currentNewsList == null) {
					 currentNewsList = new ArrayList<NewsItem>();
				} else {
					if (isWidgetFound) {
						// A widget normally keeps the saved list filled, so a fetch happens only
						// when the list is empty; if it is still empty, the thread returns before
						// saving.
						if (currentNewsList.size() == 0) {
							ServiceCommon.getLatestNews(getApplicationContext(), currentNewsList);
						}
						
						if (currentNewsList.size() == 0) {
							return;
						}
					
						// The returned list replaces the current one, so the later steps sort and
						// save the checked result.
						currentNewsList =  (ArrayList<NewsItem>) ServiceCommon.checkCacheForNotifications(
							getApplicationContext(), currentNewsList);
						final boolean sortByImportance = mPrefs.getBoolean("appSortByImportance", false);
						MyUtils.trimAndSortNewsList(currentNewsList, getApplicationContext(), sortByImportance);
						ServiceCommon.saveNewsList(currentNewsList, getApplicationContext());
						MyLogger.d("SOSO", "NotificationService: notification checked [widget found case]");
					} else { // no widget: fetch news here to check for new alerts
						if (!MyUtils.isOnline(getApplicationContext())) {
							MyLogger.d("SOSO", "NotificationService: No internet, ignore notifications...");
							return;
						}
						final boolean foundData = ServiceCommon.getLatestNews(getApplicationContext(), currentNewsList);
						currentNewsList =  (ArrayList<NewsItem>) ServiceCommon.checkCacheForNotifications(
								getApplicationContext(), currentNewsList);
						
						// Saving needs both a successful fetch and a non-empty checked list;
						// otherwise the thread exits before stopSelf.
						if (foundData && currentNewsList.size() != 0) {
							final boolean sortByImportance = mPrefs.getBoolean("appSortByImportance", false);
							MyUtils.trimAndSortNewsList(currentNewsList, getApplicationContext(), sortByImportance);
							ServiceCommon.saveNewsList(currentNewsList, getApplicationContext());
						} else {
							MyLogger.d("SOSO", "NotificationService: No Data Found - exiting");
							return; //no data found
						}
					}
					
					// Reached only when neither branch returned early.
					stopSelf();
				}
			}
		};
		t.start();

		// The service stops itself as soon as the thread is started; the thread is a plain Java
		// thread and keeps running independently of the service.
		stopSelf();
		super.onStart(intent, startId);
	}

	public void onSharedPreferenceChanged(final SharedPreferences prefs,
			final String key) {
		MyLogger.d("SOSO", "NotificationService: Service: Settings changed ");
		ServiceCommon.enableNotifications = prefs.getBoolean(
				"widget_notification", false);
		ServiceCommon.enableNotificationsSound = prefs.getBoolean(
				"widget_notification_sound", true);
		ServiceCommon.enableNotificationsVibration = prefs.getBoolean(
				"widget_notification_viberation", true);
		// The minimum rank is kept as a string, defaulting to "30".
		ServiceCommon.notificationMinRank = prefs.getString("notificationMinRank", "30");
		MyLogger.d("SOSO", "EN:" + ServiceCommon.enableNotifications);
		MyLogger.d("SOSO", "ENS:" + ServiceCommon.enableNotificationsSound);
		MyLogger.d("SOSO", "ENV:" + ServiceCommon.enableNotificationsVibration);
		MyLogger.d("SOSO", "NRANK:" + ServiceCommon.notificationMinRank);
	}
}
