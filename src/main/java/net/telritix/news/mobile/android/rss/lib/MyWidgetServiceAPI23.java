/*
 * Refreshes a fixed five-row news widget from a started, unbound Service. It keeps the same static
 * list and running flag, and the same worker-thread flow of widget check, connectivity check,
 * cached draw, fetch, sort and save. Instead of a collection adapter, buildRViewUpdateWidget fills
 * the first five items into widget2 with per-item click intents and switches the loading view
 * through its argument. changeRemoteViewLoadingText only logs, so the loading state shows only
 * through that argument. When no data arrives, the cached list is redrawn and nothing is saved.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

import net.telritix.news.mobile.android.lib.R;

public class MyWidgetServiceAPI23  extends Service implements SharedPreferences.OnSharedPreferenceChangeListener  {

	private static final String LOG = "WIDGET SERVICE";
	
    /**
     * Static, so the saved list outlives service instances. onCreate replaces it from the file
     * only when no refresh is running.
     */
    public static ArrayList<NewsItem> updatedNewsList = new ArrayList<NewsItem>();
    /**
     * Set in onStart and cleared on each return path of the worker. An overlapping start sees it
     * set and stops itself.
     */
    public static boolean SERVICE_INSTANCE_RUNNING = false;
    /**
     * First id reported for MyWidgetBRProvider. It is rewritten each time buildRViewUpdateWidget
     * finds widgets.
     */
    public int appWidgetId;
    private SharedPreferences mPrefs;
    
	@Override
	public void onCreate() {
		MyLogger.d("T_WIDGET","onCreate");
		// With null, only the locale is applied before the list loads. No redraw happens here.
		onConfigurationChanged(null);
		if(!MyWidgetServiceAPI23.SERVICE_INSTANCE_RUNNING) {
			MyLogger.d("T_WIDGET","Loading Data From File");
			updatedNewsList=(ArrayList) ServiceCommon.loadNewsList(getApplicationContext());
		} else {
			MyLogger.d("T_WIDGET","onCreate called while in progress");
		}
		mPrefs = getSharedPreferences("settings", MODE_PRIVATE);
	    mPrefs.registerOnSharedPreferenceChangeListener(this);
		super.onCreate();
		
	}
	/**
	 * Returns null because binding is not supported. The service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    public void onStart(final Intent intent, int startId) {
		MyLogger.d("T_WIDGET","onStart");
		// An overlapping start leaves the running worker and its flag untouched.
		if ( SERVICE_INSTANCE_RUNNING ) {
			MyLogger.d("T_WIDGET","SERVICE_INSTANCE_RUNNING = true [EXIT]");
			this.stopSelf();
			return;
		}
		// Taken before the worker starts, so a start right after this one sees it.
		SERVICE_INSTANCE_RUNNING = true;
		// Get Icon from Metadata
		ComponentName thisService = new ComponentName(this,getClass());
        // The icon of this service's manifest entry is stored in ServiceCommon.widgetIconId and
        // later drawn into R.id.imageView1. A lookup failure is logged and the earlier value kept.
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
        	MyLogger.d("T_WIDGET", "Exception while getting PackageInfo");
            e.printStackTrace();
        }
        // END - Get Icon from Metadata
        
        onSharedPreferenceChanged(mPrefs,null);
		Thread t = new Thread() {
			public void run() {
				boolean foundData = false;
				ComponentName name = new ComponentName(MyWidgetServiceAPI23.this,   MyWidgetBRProvider.class);
				int[] ids = AppWidgetManager.getInstance(MyWidgetServiceAPI23.this).     getAppWidgetIds(name);
				// An empty id array means no widget is placed, so the flag is cleared and the
				// service stops before any network check.
				if(ids.length==0) {
					MyLogger.d("T_WIDGET","No widgets added to screen");
					MyWidgetServiceAPI23.SERVICE_INSTANCE_RUNNING = false;
					MyWidgetServiceAPI23.this.stopSelf();
					return;
				} 
				appWidgetId =  ids[0];
		        MyLogger.d("T_WIDGET","WID:" + appWidgetId);
				boolean isOnline = MyUtils.isOnline(getApplicationContext());
				if(!isOnline) {
					MyLogger.d("T_WIDGET","No internet, ignore update...");
					changeRemoteViewLoadingText(appWidgetId,getApplicationContext().getResources().getString(R.string.noInternetConnection));
					// When offline the service clears the flag and stops.
					MyWidgetServiceAPI23.SERVICE_INSTANCE_RUNNING = false;
					MyWidgetServiceAPI23.this.stopSelf();
					return;
			    } else {
			    	// A null intent ends the refresh without fetching.
			    	if(intent == null ) {
			    		MyLogger.d("T_WIDGET","No Intent - exiting");
			    		MyWidgetServiceAPI23.SERVICE_INSTANCE_RUNNING = false;
			    		MyWidgetServiceAPI23.this.stopSelf();
			    		changeRemoteViewLoadingText(appWidgetId,"");
			    		return;
			    	} 
			    	// Update local app configuration
			    	MyCommonUtils.updateAppConfigWithCurrentLocale(getApplicationContext());
			    	
			    	// Initial Widget drawing before loading new data
			    	if(updatedNewsList!=null && updatedNewsList.size() > 0 ) {
			    		MyLogger.d("T_WIDGET","Initial Widget drawing before loading new data");
			    		// Passing true keeps the loading view visible over the cached items while
			    		// the fetch runs.
			    		buildRViewUpdateWidget(true);
			    	}
			    	
			    	// Get latest news from server; the loading flag was taken in onStart
			    	foundData = ServiceCommon.getLatestNews(getApplicationContext(),updatedNewsList);
			    
			    } 
				
				// Entered this part in case something went wrong and there's no data
		    	if(!foundData) {
					// Without data, the cached list is redrawn with loading hidden and the service
					// stops. The list is neither sorted nor saved.
					MyLogger.d("T_WIDGET","No Data Found - exiting");
					changeRemoteViewLoadingText(appWidgetId,"");
					buildRViewUpdateWidget(false);
					MyWidgetServiceAPI23.this.stopSelf();
					MyWidgetServiceAPI23.SERVICE_INSTANCE_RUNNING = false;
				} else {
					// On success the list is trimmed and sorted by the "widgetSortByImportance"
					// setting, default false. It is saved, the flag is cleared, and then the
					// widget is redrawn with loading hidden.
					changeRemoteViewLoadingText(appWidgetId,"");
					boolean sortByImportance= mPrefs.getBoolean("widgetSortByImportance", false);
					MyUtils.trimAndSortNewsList(updatedNewsList, getApplicationContext(), sortByImportance);
					ServiceCommon.saveNewsList(updatedNewsList,getApplicationContext());
					MyWidgetServiceAPI23.SERVICE_INSTANCE_RUNNING = false;
					if(updatedNewsList!=null)
						MyLogger.d("T_WIDGET","News List Length after widget update:"+updatedNewsList.size());
		    		buildRViewUpdateWidget(false);
		    		MyWidgetServiceAPI23.this.stopSelf();
				}
			}
		};
		
		t.start();
		super.onStart(intent, startId);
    }
	
    /**
     * Only logs. Loading state is shown through the argument of buildRViewUpdateWidget instead.
     */
    public void changeRemoteViewLoadingText(int appWidgetId,String  updatedText) {
		MyLogger.d("T_WIDGET","changeRemoteViewLoadingText");
	}


	/**
	 * Registered in onCreate. It only logs, so settings are read fresh at the next refresh.
	 */
	public void  onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
    	MyLogger.d("T_WIDGET","Widget Service: Settings changed key:[" + key + "] ");
    }
    
    /**
     * Same notification as the collection-widget service, built with NotificationCompat. The id is
     * both the PendingIntent request code and the notification id, so repeating an id replaces
     * both.
     */
    public static void doImportantNewsNotifications(Context ctx,int id,NewsItem newsItem) {
    	Intent openNewsIntent = new Intent(MyCommonUtils.getShowNewsActivityIntent(ctx));
    	openNewsIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    	openNewsIntent.putExtra("NewsItem",newsItem);
    	
		PendingIntent pIntent = PendingIntent.getActivity(ctx, id, openNewsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
        
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(ctx)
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
        // Auto-cancel dismisses the notification on tap.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(id, noti);
    }

	/**
	 * Rebuilds the whole widget2 layout. An empty list returns early, so the widget keeps whatever
	 * it showed before.
	 */
	private void buildRViewUpdateWidget(boolean loading) {
		MyLogger.d("T_WIDGET","buildRViewUpdateWidget");
		if(updatedNewsList!=null && updatedNewsList.size()==0 ){
			MyLogger.d("T_WIDGET","empty updatedNewsList " );
			return ;
		}
		
		ComponentName name = new ComponentName(this,  MyWidgetBRProvider.class);
		int[] ids = AppWidgetManager.getInstance(this). getAppWidgetIds(name);
		if(ids!= null && ids.length>0) {
			appWidgetId =  ids[0];
	        MyLogger.d("T_WIDGET","WID:" + appWidgetId + " " + getPackageName());

	        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget2);
	 		// One Bundle and one Intent are reused for every row. Each row still gets its own
	 		// PendingIntent because the request code is the item id. FLAG_UPDATE_CURRENT swaps in
	 		// the new extras when that code already exists. Example: items with ids 5 and 9 get
	 		// codes 5 and 9, and an unset id gives code -1.
	 		Bundle bundle = new Bundle();
	        Intent clickIntent = new Intent(MyCommonUtils.getShowNewsActivityIntent(this));
	   		int[] viewsTitle={R.id.newsTitle1,R.id.newsTitle2,R.id.newsTitle3,
	    				R.id.newsTitle4,R.id.newsTitle5};
	   		int[] viewsDates={R.id.newsDate1,R.id.newsDate2,R.id.newsDate3,R.id.newsDate4,R.id.newsDate5};

	   		for(int i=0;i< 5;i++) {
				// Fewer than five items leave the remaining rows untouched
				NewsItem nItem = i < updatedNewsList.size() ? updatedNewsList.get(i) : null;
				if(nItem!=null) {
					rv.setTextViewText(viewsTitle[i], nItem.title);
					// Dates are converted by toArabicDate only when the LANGUAGE_PREFIX string
					// resource equals "ar". The date line is always the source name, " - " and the
					// date label.
					if("ar".equals(MyCommonUtils.getStringResByName(this, "LANGUAGE_PREFIX"))){
						 rv.setTextViewText(viewsDates[i],nItem.sourceName+" - "+MyUtils.toArabicDate(nItem.postdatelabel));	
					} 
					else {
						 rv.setTextViewText(viewsDates[i],nItem.sourceName+" - "+nItem.postdatelabel);
					}
					bundle.putSerializable("NewsItem", nItem);
					clickIntent.putExtras(bundle);
					PendingIntent clickPI= PendingIntent.getActivity(getApplicationContext(), (int) nItem.id, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					rv.setOnClickPendingIntent(viewsTitle[i], clickPI);
				}
			}
			Intent appIntent=new Intent(MyCommonUtils.getTelritixActivityIntent(getApplicationContext()));
		  	// The app button uses fixed request code 0. FLAG_CANCEL_CURRENT replaces any earlier
		  	// intent for it.
		  	PendingIntent appIntentPI = PendingIntent.getActivity(getApplicationContext(), 0,appIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		    rv.setOnClickPendingIntent(R.id.appBut, appIntentPI);

	        MyLogger.d("T_WIDGET","AFter Filling RemoteViews");

			rv.setImageViewResource(R.id.imageView1,ServiceCommon.widgetIconId);

			AppWidgetManager awm = AppWidgetManager.getInstance(this);
	        MyLogger.d("T_WIDGET","Redrawing widget ID:"+appWidgetId);
	        // INVISIBLE hides the loading view but keeps its space, so the rows do not shift
	        // between states.
	        if(loading) {
	        	rv.setViewVisibility(R.id.loading, View.VISIBLE);
	        } else {
	        	rv.setViewVisibility(R.id.loading, View.INVISIBLE);
	        }
	        // Update the Appwidget
			awm.updateAppWidget(ids,rv);
		} else {
			MyLogger.d("T_WIDGET","not widgetId found:"+(ids == null ? 0 : ids.length));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only a real configuration triggers a redraw. onCreate passes null to apply the locale
		// alone.
		MyLogger.d("T_WIDGET","onConfigurationChanged WidgetService  [newConfig:" + newConfig + "]");
		MyCommonUtils.updateAppConfigWithCurrentLocale(getBaseContext());
		if(newConfig!=null) {
			buildRViewUpdateWidget(false);
		}
	}

}
