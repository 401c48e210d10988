/*
 * Drives the home-screen news widget. It schedules a repeating alarm broadcast to AlarmBRReciever
 * every newsUpdateInterval minutes while any widget exists, and cancels that alarm when the last
 * widget is removed. Each redraw gives every widget instance buttons for refresh, sort mode and
 * opening the app. The "settings" preferences are the shared state: "newsUpdateInterval" sets the
 * alarm period, and "widgetSortByImportance" is flipped by the sort button and shown by its icon.
 * A "PreferencesUpdated" broadcast reschedules the alarm with the current interval.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.RemoteViews;

import net.telritix.news.mobile.android.lib.R;

public class MyWidgetBRProvider extends AppWidgetProvider {
 
	private SharedPreferences mPrefs;
	private PendingIntent servicePI = null;
	private int newsUpdateInterval = 10; 
	private AlarmManager am = null;

	/**
	 * Icon resource of this receiver from the manifest, set in doUpdateWork; stays 0 if the lookup
	 * fails on a fresh instance.
	 */
	private int widgetIconId = 0;
	 
	/**
	 * Runs when the first widget instance is placed.
	 */
	@Override
	public void onEnabled (Context context) {
		MyLogger.d("T_WIDGET", "onEnabled");
		MyCommonUtils.logAnalyticsEvent(context,"EVENT_APP_PERSONALIZATION","WIDGET_ENABLED","",0L);
		
		Intent intent = new Intent(context, AlarmBRReciever.class);
		// Built from an Intent for AlarmBRReciever with request code 0. onReceive and onDisabled
		// rebuild the identical PendingIntent, so their cancel calls match this alarm.
		servicePI = PendingIntent.getBroadcast(context, 0, intent, 0);
        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The interval is stored as a string of minutes with "10" as default; a non-numeric value
        // throws NumberFormatException.
        newsUpdateInterval = Integer.valueOf( context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("newsUpdateInterval", "10") );
        // Converts minutes to milliseconds: the default 10 gives 600000 ms.
        int nextUpdateInterval = 60000 * newsUpdateInterval;
		// A start time 10 ms in the past makes the first broadcast fire at once; RTC_WAKEUP wakes
		// the device for each repeat.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() - 10 , nextUpdateInterval, servicePI);
		
		super.onEnabled(context);
	}
	
	/**
	 * The sort action is handled here and not passed on to the superclass. Every other intent,
	 * including standard widget broadcasts, reaches super.onReceive, which dispatches to onUpdate,
	 * onEnabled and the other callbacks.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		MyLogger.d("T_WIDGET", "onReceive:" + (intent.getAction() != null ? intent.getAction() : ""));
		
		// When the sort action string is null, this branch is never taken.
		if( MyCommonUtils.getWidgetSortActivityIntent(context) != null &&  MyCommonUtils.getWidgetSortActivityIntent(context).equals(intent.getAction()) ) {
			// Toggle widget sorting
			mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			boolean sortByImportance = mPrefs.getBoolean("widgetSortByImportance", false);
			
			// Flips the stored sort mode; commit writes synchronously, so the redraw below reads
			// the new value.
			if( sortByImportance ) {
				mPrefs.edit().putBoolean( "widgetSortByImportance", false ).commit();
			} else {
				mPrefs.edit().putBoolean( "widgetSortByImportance", true ).commit();
			}
			
			// Update views immediately
			Intent updateWidgetIntent = new Intent(context, AlarmBRReciever.class);
			// Asks AlarmBRReciever to refresh, then redraws every instance of this widget so the
			// sort icon changes at once.
			context.sendBroadcast( updateWidgetIntent );
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds( new ComponentName(context, getClass()) );
    	
			doUpdateWork(context, appWidgetManager, appWidgetIds);
		} else {
			if( intent.getAction() != null && intent.getAction().equals("PreferencesUpdated") ) {
				MyLogger.d("T_WIDGET", " IF PreferencesUpdated ");
				am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
				mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
				newsUpdateInterval = Integer.valueOf( mPrefs.getString("newsUpdateInterval", "10") );
				Intent sIntent = new Intent(context, AlarmBRReciever.class);
				servicePI = PendingIntent.getBroadcast(context, 0, sIntent, 0);
				// Cancels the running alarm before scheduling the new interval, so only one
				// schedule stays active.
				am.cancel( servicePI );
				// The first broadcast comes 3 seconds from now; an interval of "30" gives a period
				// of 1800000 ms.
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, 60000 * newsUpdateInterval, servicePI );
				MyLogger.d("T_WIDGET", "NU Interval:" + newsUpdateInterval);
			}
		 
			super.onReceive( context, intent );
		}
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {		
		doUpdateWork( context, appWidgetManager, appWidgetIds );
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Builds and pushes a RemoteViews for each given widget id; an empty id array does nothing.
	 * Called from onUpdate and after a sort toggle.
	 */
	public void doUpdateWork(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		MyLogger.d("T_WIDGET", "onUpdate" );
		mPrefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		MyCommonUtils.updateAppConfigWithCurrentLocale(context);
		ComponentName thisReciever = new ComponentName(context, getClass());
		
		try {
			// Reads this receiver's manifest entry to reuse its icon as the widget logo.
			ActivityInfo ai = context.getPackageManager().getReceiverInfo(thisReciever, PackageManager.GET_META_DATA);
			if( ai != null ) {
				widgetIconId = ai.icon;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
				
		// Go through each appWidegetId and update it
		for (int i=0; i<appWidgetIds.length; i++) {
			
			// All pending intents here use request code 0 and are shared by every widget instance.
			// With FLAG_UPDATE_CURRENT, each rebuild replaces the extras of the matching pending
			// intent.
			Intent clickIntent = new Intent( MyCommonUtils.getShowNewsActivityIntent(context) );
			PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			Intent intent = new Intent(context, AlarmBRReciever.class);
			PendingIntent refreshPI = PendingIntent.getBroadcast(context, 0, intent, 0);
			
			Intent appIntent = new Intent( MyCommonUtils.getTelritixActivityIntent(context) );
			PendingIntent appIntentPI = PendingIntent.getActivity(context, 0, appIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);			
			
			// Sort By Intent
			Intent sortIntent = new Intent( MyCommonUtils.getWidgetSortActivityIntent(context) );
			PendingIntent sortIntentPI = PendingIntent.getBroadcast(context, 0, sortIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			RemoteViews remoteViews;
			MyLogger.d("T_WIDGET", "SDKVR:" + Build.VERSION.SDK_INT);
			// List widgets backed by setRemoteAdapter need API 11 (Honeycomb); older devices get a
			// plain layout with a loading message.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				remoteViews = new RemoteViews( context.getPackageName(), R.layout.widget_black );
				Intent updateIntent = new Intent(context, MyWidgetService.class);
				// The widget id extra tells MyWidgetService which instance its list serves.
				updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetIds[i]);
				
				// On a row tap, this template is combined with that row's fill-in intent, if the
				// row sets one.
				remoteViews.setPendingIntentTemplate(R.id.newsList, clickPI);
				
				remoteViews.setRemoteAdapter(appWidgetIds[i], R.id.newsList,
						updateIntent);
				remoteViews.setOnClickPendingIntent(R.id.refreshBut, refreshPI);
				remoteViews.setOnClickPendingIntent(R.id.sortByButton, sortIntentPI);
	
				// Shows the red medal when importance sorting is on, the disabled medal otherwise.
				if( mPrefs.getBoolean("widgetSortByImportance", false) ) {
					remoteViews.setImageViewResource(R.id.sortByButton, R.drawable.medal_red );
				} else {
					remoteViews.setImageViewResource(R.id.sortByButton, R.drawable.medal_red_disabled );
				} 
			} else {
				// No collection widgets before API 11: show a loading text only
				remoteViews = new RemoteViews(context.getPackageName(),
						R.layout.widget2);
			
				String loadingText = context.getResources().getString(R.string.widget_loading);
				remoteViews.setTextViewText(R.id.loading, loadingText);
			}
			
			// Applies to both layouts, so each must contain imageView1 and appBut.
			remoteViews.setImageViewResource( R.id.imageView1, widgetIconId );
			
			remoteViews.setOnClickPendingIntent(R.id.appBut, appIntentPI);
			
			// Replaces the whole view of this widget instance.
			appWidgetManager.updateAppWidget(appWidgetIds[i], remoteViews);
		}
	}
	
	/**
	 * Runs when the last widget instance is removed. It cancels the alarm by rebuilding the
	 * PendingIntent that onEnabled created.
	 */
	@Override
	public void onDisabled(Context context) {
		MyLogger.d("T_WIDGET", "onDisabled");
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmBRReciever.class);
		servicePI = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.cancel( servicePI );
		MyCommonUtils.logAnalyticsEvent(context,"EVENT_APP_PERSONALIZATION","WIDGET_DISABLED","",0L);
	}
	
	/**
	 * Only logs; the alarm keeps running until onDisabled.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		MyLogger.d("T_WIDGET", "onDeleted");
		super.onDeleted(context, appWidgetIds);
	}
}
