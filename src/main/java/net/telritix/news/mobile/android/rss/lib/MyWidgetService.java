/*
 * Keeps the home-screen list widget filled with news through a RemoteViewsService. onCreate loads
 * the saved list into a static list, and onGetViewFactory hands that list to WidgetViewFactory. In
 * onStart a static flag stops a second start while a refresh runs. Otherwise a worker thread
 * checks for placed widgets and connectivity, shows a loading label and draws the cached items. It
 * then fetches newer news, trims, sorts and saves the list, and asks the widget to reload. Each
 * return path of the worker clears the flag and stops the service.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import net.telritix.news.mobile.android.lib.R;

public class MyWidgetService  extends RemoteViewsService implements SharedPreferences.OnSharedPreferenceChangeListener  {

	private static final String LOG = "WIDGET SERVICE";
	
    /**
     * Static, so it outlives service instances. It is the same object that onGetViewFactory passes
     * to the factory, unless onCreate later replaces it with a freshly loaded list.
     */
    public static ArrayList<NewsItem> updatedNewsList = new ArrayList<NewsItem>();
    /**
     * True from onStart until the worker finishes. onCreate and onStart both read it, so an
     * overlapping start neither reloads the file nor launches a second fetch.
     */
    public static boolean SERVICE_INSTANCE_RUNNING = false;
    /**
     * Holds the first id the provider reports. Only that widget receives the loading text, while
     * buildRViewUpdateWidget notifies every id.
     */
    public int appWidgetId;
    private SharedPreferences mPrefs;
    /**
     * Layout used only to build partial updates. It must contain R.id.loading for
     * changeRemoteViewLoadingText to work.
     */
    int widgetLayoutId = R.layout.widget_black ;
    
	@Override
	public void onCreate() {
		MyLogger.d("T_WIDGET","Service onCreate");
		// The file is reloaded only when no refresh is running, so a list being filled by a worker
		// is not swapped out under it.
		if(!MyWidgetService.SERVICE_INSTANCE_RUNNING) {
			MyLogger.d("T_WIDGET","Loading Data From File");
			updatedNewsList=(ArrayList) ServiceCommon.loadNewsList(getApplicationContext());
		} else {
			MyLogger.d("T_WIDGET","onCreate called while in progress");
		}
		// With null, only the locale is applied. The widget is redrawn only when the system
		// reports a real configuration.
		onConfigurationChanged(null);
		mPrefs = getSharedPreferences("settings", MODE_PRIVATE);
	    mPrefs.registerOnSharedPreferenceChangeListener(this);
		super.onCreate();
	}
	
    public void onStart(final Intent intent, int startId) {
		MyLogger.d("T_WIDGET","onStart");
		// An overlapping start stops at once and leaves the running worker and its flag alone.
		if ( SERVICE_INSTANCE_RUNNING ) {
			MyLogger.d("T_WIDGET","SERVICE_INSTANCE_RUNNING = true [EXIT]");
			this.stopSelf();
			return;
		}
		// Taken before the worker starts, so a start right after this one sees it.
		SERVICE_INSTANCE_RUNNING = true;
		// Get Icon from Metadata
		ComponentName thisService = new ComponentName(this,getClass());
        // The icon declared on this service's manifest entry goes into ServiceCommon.widgetIconId.
        // A lookup failure is only printed, and the earlier value is kept.
        try {
            PackageManager pm = getPackageManager();
            // Retrieve both the service metadata and icon from
            // ServiceInfo.metaData and ServiceInfo.icon, respectively.
            ServiceInfo si = pm.getServiceInfo(thisService, PackageManager.GET_META_DATA);
            if (si != null && (si.metaData != null)) {
                Bundle b = si.metaData;
            }
            ServiceCommon.widgetIconId = si.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // END - Get Icon from Metadata
        
        onSharedPreferenceChanged(mPrefs,null);
		Thread t = new Thread() {
			public void run() {
				boolean foundData = false;
				ComponentName name = new ComponentName(MyWidgetService.this,   MyWidgetBRProvider.class);
				// Ids come from MyWidgetBRProvider. A null or empty result means no widget is
				// placed, so there is nothing to refresh.
				int[] ids = AppWidgetManager.getInstance(MyWidgetService.this).     getAppWidgetIds(name);
				if(ids!=null && ids.length!=0) {
					appWidgetId =  ids[0];
					MyLogger.d("T_WIDGET","PACKAGE:"+getPackageName());
			        MyLogger.d("T_WIDGET","WID:" + appWidgetId);
				} else {
					MyLogger.d("T_WIDGET","No widgets added to screen");
					MyWidgetService.SERVICE_INSTANCE_RUNNING = false;
					MyWidgetService.this.stopSelf();
					return;
				}
				boolean isOnline = MyUtils.isOnline(getApplicationContext());
				// When offline the service shows the message, clears the flag and stops.
				if(!isOnline) {
					MyLogger.d("T_WIDGET","No internet, ignore update...");
					changeRemoteViewLoadingText(appWidgetId,getApplicationContext().getResources().getString(R.string.noInternetConnection));
					MyWidgetService.SERVICE_INSTANCE_RUNNING = false;
					MyWidgetService.this.stopSelf();
					return;
			    } else {
			    	// A null intent ends the refresh without fetching and blanks the loading
			    	// label.
			    	if(intent == null ) {
			    		MyLogger.d("T_WIDGET","No Intent - exiting");
			    		MyWidgetService.SERVICE_INSTANCE_RUNNING = false;
			    		MyWidgetService.this.stopSelf();
			    		changeRemoteViewLoadingText(appWidgetId,"");
			    		return;
			    	} 
			    	// The locale is applied before the loading string is read, so the label comes
			    	// out in the current language.
			    	MyCommonUtils.updateAppConfigWithCurrentLocale(getApplicationContext());
			    	changeRemoteViewLoadingText(appWidgetId,getApplicationContext().getResources().getString(R.string.widget_loading));
			    	// Cached items are drawn first, so the widget shows the old news while the
			    	// fetch runs.
			    	if(updatedNewsList!=null && updatedNewsList.size() > 0 ) {
			    		MyLogger.d("T_WIDGET","Initial Widget drawing before loading new data");
			    		buildRViewUpdateWidget();
			    	}
			    	foundData = ServiceCommon.getLatestNews(getApplicationContext(),updatedNewsList);
					MyLogger.d("T_WIDGET","SIZE AFTER getLatestNews function:" + updatedNewsList.size());
			    } 
				// Entered this part in case something went wrong and there's no data
		    	if(!foundData || (updatedNewsList != null && updatedNewsList.size() == 0) ) {
					MyLogger.d("T_WIDGET","No Data Found or No New Data to update Widget" );
					changeRemoteViewLoadingText(appWidgetId,"");
					MyWidgetService.SERVICE_INSTANCE_RUNNING = false;
				}
				
				// The sort option comes from the "settings" preferences and defaults to false.
				boolean sortByImportance= mPrefs.getBoolean("widgetSortByImportance", false);
				MyUtils.trimAndSortNewsList(updatedNewsList, getApplicationContext(), sortByImportance);
				ServiceCommon.saveNewsList(updatedNewsList,getApplicationContext());
				MyWidgetService.SERVICE_INSTANCE_RUNNING = false;
				if(updatedNewsList!=null)
					MyLogger.d("T_WIDGET","News List Length after widget update:"+updatedNewsList.size());
				changeRemoteViewLoadingText(appWidgetId,"");
	    		buildRViewUpdateWidget();
	    		// Stopped only once the update is drawn, so the service lives while the thread works.
	    		MyWidgetService.this.stopSelf();
			}
		};
		
		t.start();
		super.onStart(intent, startId);
    }
	
    /**
     * The partial update merges only the label text and its visibility into the current widget, so
     * the list stays as it is. The label is made visible even when the text is empty.
     */
    public void changeRemoteViewLoadingText(int appWidgetId,String  updatedText) {
    	RemoteViews rv = new RemoteViews(getPackageName(), widgetLayoutId);
    	rv.setTextViewText(R.id.loading, updatedText); 
		rv.setViewVisibility(R.id.loading, View.VISIBLE);
		AppWidgetManager awm = AppWidgetManager.getInstance(this);
        awm.partiallyUpdateAppWidget(appWidgetId,rv);
	}


	/**
	 * Registered in onCreate. It only logs, so changed settings take effect at the next refresh.
	 */
	public void  onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
    	MyLogger.d("T_WIDGET","Widget Service: Settings changed key:[" + key + "] ");
    }
    
    /**
     * Static, so it can be called without a running service. A tap opens the news activity with
     * the item as the "NewsItem" extra, and a later call with the same id replaces the shown
     * notification.
     */
    public static void doImportantNewsNotifications(Context ctx,int id,NewsItem newsItem) {
    	Intent openNewsIntent = new Intent(MyCommonUtils.getShowNewsActivityIntent(ctx));
    	openNewsIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    	openNewsIntent.putExtra("NewsItem",newsItem);
    	
    	MyLogger.d("SOSO","NOTIFICATION ID:"+id);
		// The request code is the notification id, so each id gets its own PendingIntent.
		PendingIntent pIntent = PendingIntent.getActivity(ctx, id, openNewsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
        
        Notification.Builder notiBuilder = new Notification.Builder(ctx)
                .setContentTitle(newsItem.title)
                .setContentText(newsItem.title)
                .setSmallIcon(ServiceCommon.notificationIconId)
                .setContentIntent(pIntent);
        if(ServiceCommon.enableNotificationsSound) {
	        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        notiBuilder.setSound(alarmSound);
        }
        if(ServiceCommon.enableNotificationsVibration) {
        	// Waits 0 ms, vibrates for 1000 ms, then pauses for 1000 ms.
        	long []pattern={0,1000,1000};
	        notiBuilder.setVibrate(pattern);
        }
         
        Notification noti = notiBuilder.getNotification();
        NotificationManager notificationManager =(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once the user taps it.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, noti);
    }

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		MyLogger.d("T_WIDGET","onGetViewFactory");
		return (new  WidgetViewFactory(this.getApplicationContext(),  intent, updatedNewsList));
	}

	/**
	 * This does not rebuild the layout. notifyAppWidgetViewDataChanged on R.id.newsList makes
	 * every placed widget ask its factory for the rows again.
	 */
	private void buildRViewUpdateWidget() {
		MyLogger.d("T_WIDGET","buildRViewUpdateWidget");
		ComponentName name = new ComponentName(this,  MyWidgetBRProvider.class);
		int[] ids = AppWidgetManager.getInstance(this). getAppWidgetIds(name);
		if(ids!= null && ids.length>0) {
			appWidgetId =  ids[0];
	        MyLogger.d("T_WIDGET","WID:" + appWidgetId);
	        
	        AppWidgetManager awm = AppWidgetManager.getInstance(this);
	        awm.notifyAppWidgetViewDataChanged(ids, R.id.newsList);
		} else {
			MyLogger.d("T_WIDGET","no widgetId found:"+(ids == null ? 0 : ids.length));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLogger.d("T_WIDGET","onConfigurationChanged WidgetService");
		MyCommonUtils.updateAppConfigWithCurrentLocale(getBaseContext());
		if(newConfig!=null) {
			buildRViewUpdateWidget();
		}
	}
	
	

}
