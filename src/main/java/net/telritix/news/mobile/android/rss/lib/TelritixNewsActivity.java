/*
 * Runs the app's main screen: on create it sizes a shared image cache from the device memory class
 * and screen, creates the bundled sources database when it is absent, and then either sends
 * first-time users to a tutorial or, after some one-time analytics and per-version database
 * updates, exits if the device is offline. When online it builds the UI: a drawer list with two
 * header views and eight items, a news and a weather fragment that take turns in the same content
 * frame, and top buttons whose refresh action follows whichever fragment was last loaded. Markers
 * saved in the default shared preferences make the first-run and upgrade blocks run once. Changes
 * to the "settings" preferences reschedule the repeating notification alarm or notify the widget.
 * An embedded web view client turns share, search and store links into intents.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebView.PictureListener;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.adapters.DrawerListAdapter;
import net.telritix.news.mobile.android.rss.lib.fragments.NewsFragment;
import net.telritix.news.mobile.android.rss.lib.fragments.WeatherFragment;

/**
 * Registered in onCreate as the listener for the "settings" preferences, so notification and
 * widget settings take effect as soon as they change. As a touch listener it never consumes
 * events.
 */
public class TelritixNewsActivity extends FragmentActivity implements OnSharedPreferenceChangeListener, OnTouchListener {
    /**
     * Created the first time showLoadingDialog runs and then reused; hideLoadingDialog only hides
     * it, so the same instance can be shown again.
     */
    ProgressDialog progressDialog=null;
    final Map<String, String> extraHeaders = new HashMap<String, String>();
    WebView myWebView=null;
    WebView tftWebView1=null;
    private String DEBUG_TAG="SOSO";
    private boolean showNewsActivityFlag=false;
    /**
     * Set when a pull-down gesture fires a refresh and cleared in hideLoadingDialog, so one pull
     * starts at most one refresh until the page reports it has finished.
     */
    private boolean disableScroll=false;
    private boolean inPullRequest=false;
    private GestureDetectorCompat mDetector;
    private GestureDetector mGestureDetector;
    ImageView pullRefreshImage;
    private SharedPreferences mPrefs;
    /**
     * The order matters: the click handler maps adjusted positions 1 to 8 onto these entries in
     * this order, so index 0 (settings) is position 1 and index 7 (app information) is position 8.
     * Reordering this array without changing the handler opens the wrong screen.
     */
    final Integer[] drawerItems = new Integer[] {
            R.string.settings,
            R.string.sources,
            R.string.interests,
            R.string.notifications,
            R.string.app_rating,
            R.string.share_app,
            R.string.contact_us,
            R.string.app_information,
    };
    final String[] fragments=new String[]{};

    /**
     * Obtained only when notifications are enabled and a relevant preference changes.
     */
    AlarmManager am=null;
    Typeface defaultFontFace=null;
    Vibrator vibrator=null;
    public boolean[] checkedSources;
    public final int FRAGMENT_NEWS=1;
    public final int FRAGMENT_WEATHER=2;
    /**
     * Tracks which fragment was last put into the content frame. Only loadNewsFragment and
     * loadWeatherFragment change it, and the refresh button reads it to choose which fragment to
     * refresh.
     */
    public int LOADED_FRAGMENT=FRAGMENT_NEWS;
    DrawerLayout drawer=null;
    ListView navList=null;
    /**
     * A single instance is created in onCreate and put back on every switch to news, so its state
     * survives tab changes.
     */
    NewsFragment newsFramgmentObj=null;
    WeatherFragment weatherFramgmentObj=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the current locale to the app configuration before anything is inflated; the
        // null argument is passed straight through to the superclass.
        onConfigurationChanged(null);

        final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();
        // Uses a sixth of the memory class, in whole megabytes, because of integer division: a
        // memory class of 64 gives 64 / 6 = 10, so 10 * 1024 * 1024 = 10,485,760 bytes. A memory
        // class below 6 gives a size of 0.
        final int cacheSize = 1024 * 1024 * (memClass / 6);
        MyLogger.d(DEBUG_TAG, "IMAGE CACHE INIT SIZE:"+cacheSize+" memClass:"+memClass);

        //New Image Cache (Instanc from MyCommonUtils.imageCache)
        int maxW=MyCommonUtils.getScreenWidth(this);
        int maxH=MyCommonUtils.getScreenHeight(this);
        // Estimates one full-screen image at 4 bytes per pixel, in kilobytes: a 720 x 1280 screen
        // gives 720 * 1280 * 4 / 1024 = 3600 KB.
        int maxImageSize=(maxW*maxH*4)/1024;
        MyLogger.d(DEBUG_TAG,"CALCULATED MAX IMAGE SIZE:"+maxImageSize+" kb");
        // The first argument is the total cache budget in bytes and the second turns the per-image
        // limit back into bytes (3600 * 1024 = 3,686,400 for the example above). The cache is
        // stored in a static field, so each create replaces it.
        MyCommonUtils.imageCache=new MyLruCache<>(cacheSize,maxImageSize*1024);

        vibrator= (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //=============== Init DB Stuff =================================
        File db = this.getDatabasePath("news-sources.db");
        SourcesSqliteDBHelper sDB = null;

        // The database is created only when its file does not exist yet. A failure here is only
        // printed and startup continues with no database file.
        if (!db.exists()) {
            sDB = new SourcesSqliteDBHelper(this);
            try {
                sDB.createDataBase();
                MyLogger.d(DEBUG_TAG, " @@ DB Created");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            MyLogger.d(DEBUG_TAG, "@@ DB Exists");
        }
        //============================================

        SharedPreferences rb4=PreferenceManager.getDefaultSharedPreferences(this);
        // A missing or empty "RUNB4-5" marker means the tutorial has not been completed yet. The
        // tutorial is started and this activity finishes so it does not stay behind it; the else
        // branch, including every UI setup step, is skipped.
        if( rb4.getString("RUNB4-5", null) == null ||
                rb4.getString("RUNB4-5", null).length() == 0){
            //Start Tutorial Activity
            Intent tutorialIntent = new Intent(this,TutorialActivity.class);
            startActivity(tutorialIntent);
            finish();
        }else{
			//data analytics stuff ...
            if( rb4.getString("RUNB4-5OT", null) == null ||
                    rb4.getString("RUNB4-5OT", null).length() == 0){
                MyCommonUtils.logAnalyticsEvent(this, "EVENT_ENVIRONMENT_DATA", "MEMORY_CLASS", String.valueOf(memClass), 0);
                ConnectivityManager cm=(ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo ni=cm.getActiveNetworkInfo();
				// With no active network nothing is logged for the connection type, but the marker
				// below is still written, so that value is not retried.
				if(ni != null){
					String networkType="";
					// Wi-Fi maps to "WIFI" and mobile to "DATA"; any other type is logged with its
					// numeric type, for example "OTHER:9".
					if(ni.getType() == ConnectivityManager.TYPE_WIFI){
						networkType="WIFI";
					}else if(ni.getType() == ConnectivityManager.TYPE_MOBILE){
						networkType="DATA";
					}else{
						networkType="OTHER:"+ni.getType();
					}
					MyCommonUtils.logAnalyticsEvent(this, "EVENT_ENVIRONMENT_DATA", "CONNECTION-TYPE", networkType, 0);					
				}
                // The marker is written after the analytics calls, and commit writes it
                // synchronously, so the block does not run again on the next launch even if the
                // app is killed right after.
                SharedPreferences.Editor b4editor=rb4.edit();
                b4editor.putString("RUNB4-5OT","YES");
                b4editor.commit();

                //------------------ Init Low Mem Device Stuff -----------------
                boolean isLowMemClass=MyCommonUtils.isLowMemClass(memClass);
                if(isLowMemClass){
                    showLowMemAlert();
                }
            }
            //------------------ Init Version Upgrades Stuff -----------------
            try{
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int currentVersion=pInfo.versionCode;
                MyLogger.d(DEBUG_TAG,"CVB:"+currentVersion);
                // The key holds the installed version code, so versionCode 7 gives "VERSION_7_OT"
                // and each new version gets its own one-time hook.
                String versionHookPreferenceName="VERSION_"+currentVersion+"_OT";
                // Only a null value counts as "not yet run"; any stored string, including an empty
                // one, marks the hook as done.
                if( rb4.getString(versionHookPreferenceName, null) == null){
                    MyLogger.d(DEBUG_TAG,"CVB2:"+currentVersion);
                    //Its First Time Run For current Version
                    switch(currentVersion){
                        // Only version code 7 has an upgrade action, and only for one package
                        // name; every other version falls through to writing the marker.
                        case 7:
                            if("net.telritix.news.mobile.android.rss.eg".equals(getPackageName())){
                                // Reads the asset "V7-UPDATES.sql" for version 7 as an ordered
                                // list of statements; if the asset cannot be opened, the exception
                                // reaches the outer catch, the marker is not written, and the hook
                                // runs again on the next launch.
                                ArrayList<String> commandToExec=MyUtils.inputStreamToFileOrderList( getResources().getAssets().open("V"+currentVersion+"-UPDATES.sql") );
                                MyLogger.d(DEBUG_TAG, "CVB: C SIZE"+commandToExec.size());
                                SourcesSqliteDBHelper myDbHelper = new SourcesSqliteDBHelper(this);
                                myDbHelper.openDataBase();
                                if(commandToExec.size() > 0){
                                    for(String command : commandToExec){
                                        // Blank entries are skipped rather than passed to the
                                        // database helper.
                                        if("".equals(command)){
                                            continue;
                                        }
                                        MyLogger.d(DEBUG_TAG,"CVB: COMM"+command);
                                        // Each statement has its own catch, so one failing
                                        // statement does not stop the rest from running.
                                        try {
                                            myDbHelper.execSql(command);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                myDbHelper.close();
                            }
                            break;
                    }
                    // Written for every version once the switch completes, including versions
                    // without a case, so each version's hook runs only once.
                    SharedPreferences.Editor b4editor=rb4.edit();
                    b4editor.putString(versionHookPreferenceName,"DONE");
                    b4editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        // Without a connection a dialog is shown and the activity finishes; nothing below is
        // built, so the drawer, the fragments and the "settings" listener stay unset.
        if(!MyUtils.isOnline(this)){
            MyUtils.showNoInternetConnectionDialog(this);
            this.finish();
        }else{
            //============= INIT FACEBOOK STUFF ==========
            String key=MyCommonUtils.getStringResByName(this, "fbapp_id");
            // When the resource lookup returns null, a fixed literal key is passed to activateApp
            // instead.
            if(key==null){
                key="YOUR_FACEBOOK_APP_ID";
            }
            MyLogger.d("SOSO","FACEBOOK ID:"+key);
            AppEventsLogger.activateApp(this, key);
            //============= END OF FACEBOOK STUFF ==========

            mPrefs=getSharedPreferences("settings", MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        // Called with a null key, which matches neither branch of the listener, so this call only
        // logs.
        onSharedPreferenceChanged(mPrefs, null);
        // The theme is applied before setContentView so the layout inflates with it; the returned
        // theme value is later passed to the drawer adapter.
        int currentAppliedTheme=MyUtils.updateThemeFromPreference(this, mPrefs);
        setContentView(R.layout.main); 
        // Copies the language prefix from resources into the "settings" preferences on every
        // create.
        mPrefs.edit().putString("LANGUAGE_PREFIX", MyCommonUtils.getStringResByName(TelritixNewsActivity.this, "LANGUAGE_PREFIX")).commit();
        //Init Device Indepndent SP
        MyLogger.d("SOSO","MEMCLASS:"+memClass); 
        // Checked on every launch, separately from the once-per-install low-memory alert. This
        // code only ever sets the flag to true, so it is never cleared here.
        if(memClass < Constants.LESS_THAN_IS_LOW_MEMORY_DEVICE){
            MyLogger.d("SOSO","Setting Low MEMECLASS setting");
            mPrefs.edit().putBoolean("LOW_MEMCLASS",true).commit();
        }
        //Get Current APP typeface
        defaultFontFace=MyCommonUtils.getCurrentTypeface(this,false);
        // The drawer adapter shows drawerItems in order and receives the current theme to style
        // its rows.
        ArrayAdapter<Integer> adapter = new DrawerListAdapter(TelritixNewsActivity.this,
                R.layout.drawer_list, R.id.drawerItemText, drawerItems,currentAppliedTheme);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navList = (ListView) findViewById(R.id.left_drawer);
		// Both header views are added before setAdapter; the Twitter header goes first (list
		// position 0) and the plain header second (position 1), which is why the click handler
		// subtracts one.
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout drawerTwitterHeader=(LinearLayout)inflater.inflate(R.layout.drawer_twitter, navList, false);
        TextView drawerTwitterHeaderTV=(TextView)drawerTwitterHeader.findViewById(R.id.twitterTitle);
        drawerTwitterHeaderTV.setTypeface(defaultFontFace);
		navList.addHeaderView(drawerTwitterHeader);
        // The Twitter header has its own click listener and opens the Twitter screen directly.
        drawerTwitterHeader.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TelritixNewsActivity.this, TwitterActivity.class));
            }
        });
		LinearLayout drawerHeader=(LinearLayout)inflater.inflate(R.layout.drawer_header, navList, false);
        TextView drawerHeaderTV=(TextView)drawerHeader.findViewById(R.id.headerTitle);
        drawerHeaderTV.setTypeface(defaultFontFace);
        navList.addHeaderView(drawerHeader);
        navList.setAdapter(adapter);
        navList.setCacheColorHint(Color.TRANSPARENT);
        navList.setOnItemClickListener(new OnItemClickListener() {                
                @SuppressLint("NewApi")
                    public void onItemClick(AdapterView<?> p, View v, int pos, long id) { 
                    //Shift position past the first header view
                    pos=pos-1;
                    // Positions 0 and below are the header views, so they are ignored here.
                    if(pos > 0){
                        if(pos == 1){
                            //========= Settings Activity =================                     
                            Intent settingsIntent = new Intent(TelritixNewsActivity.this, SettingsActivity.class);
                            // Request code 1 is the value onActivityResult checks to decide
                            // whether to re-apply the theme.
                            startActivityForResult(settingsIntent, 1);        
                            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","SETTINGS_MENUITEM_CLICKED","",0);
                        }else if(pos == 2){
                            //========= Sources Activity =================
                            startActivity(new Intent(TelritixNewsActivity.this, SourcesActivity.class));
                            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","SOURCES_MENUITEM_CLICKED","",0);
                        }else if(pos == 3){
                            //========= Topics Activity =================
                            startActivity(new Intent(TelritixNewsActivity.this, TopicsActivity.class));
                            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","TOPICS_MENUITEM_CLICKED","",0);
                        }else if(pos == 4){
                            //========= Notifications Activity =================
                            startActivity(new Intent(TelritixNewsActivity.this, NotificationSettingsActivity.class));
                            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","NOTIFICATIONS_MENUITEM_CLICKED","",0);
                        }else if(pos == 5){
                            //========= Rate & Review display Activity =================
                            MyCustomAlertDialog reviewDLG = null;
                            // The custom dialog style is passed only on Honeycomb and later; older
                            // versions get 0.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                reviewDLG = new MyCustomAlertDialog(TelritixNewsActivity.this, R.style.DialogCustomTheme);
                            }else{
                                reviewDLG = new MyCustomAlertDialog(TelritixNewsActivity.this, 0);
                            }

                            // The single button opens this app's store page and then closes the
                            // dialog.
                            reviewDLG.setButton("OK",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        Intent openMarketIntent=new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                                        // NO_HISTORY keeps the store screen out of the back
                                        // history, and CLEAR_WHEN_TASK_RESET drops it when the
                                        // task is reset.
                                        openMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                                Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                        startActivity(openMarketIntent);
                                        dialog.cancel();
                                    }
                                });

                            LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View dialogLayout=inflater.inflate(R.layout.custom_dialog, null);
                            reviewDLG.setView(dialogLayout);

                            TextView msgTV=(TextView)dialogLayout.findViewById(android.R.id.message);
                            String msgText="- Go to <b>Rate & Review</b> <br/>- Write your opinion";
                            // The message holds HTML markup, so it goes through Html.fromHtml to
                            // render the bold text and line break.
                            msgTV.setText(Html.fromHtml(msgText));

                            ImageView icon=(ImageView)dialogLayout.findViewById(R.id.dialogIcon);
                            icon.setImageResource(R.drawable.rating_good_white_64);
                            reviewDLG.show();
                            // The window and its buttons exist only after show(), so the
                            // transparent background and the 22sp button text are set after the
                            // dialog is displayed.
                            reviewDLG.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
                            reviewDLG.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            reviewDLG.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(22);
                            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","RATING_MENUITEM_CLICKED","",0);
                        }else if(pos == 6){
                            //========= Share App =================
                            String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            // The shared text is the public store URL built from this app's
                            // package name.
                            sharingIntent.putExtra(Intent.EXTRA_TEXT,"https://play.google.com/store/apps/details?id="+appPackageName);
                            startActivity(Intent.createChooser(sharingIntent, "Share using"));        
                            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","SHAREAPP_MENUITEM_CLICKED","",0);
                        }else if(pos == 7){
                            //========= Feedback Activity =================
                            getApplicationContext().getResources();
                            String app_name=MyCommonUtils.getStringResByName(TelritixNewsActivity.this,"app_name");
                            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            // The mail intent uses a fixed recipient and a subject built from the
                            // app_name string, and the chooser lets the user pick a mail app.
                            emailIntent.setType("plain/text");
                            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@newsapp.example"});
                            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, app_name+" App Feedback");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
                            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","FEEDBACK_MENUITEM_CLICKED","",0);
                        }else if(pos == 8){
                            //========= About Activity =================
                            Intent aboutIntent = new Intent(TelritixNewsActivity.this, AboutActivity.class);
                            startActivity(aboutIntent);        
                            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","ABOUT_MENUITEM_CLICKED","",0);
                        }
                    }//End Of pos > 0

                }//End of OnItemClick(..) method
            });



            //Load News Fragment:
            weatherFramgmentObj=(WeatherFragment) Fragment.instantiate(this,WeatherFragment.class.getName());
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            newsFramgmentObj=(NewsFragment) Fragment.instantiate(this,NewsFragment.class.getName());
            // The news fragment is the first content, matching LOADED_FRAGMENT's initial value of
            // FRAGMENT_NEWS.
            tx.replace(R.id.content_frame, newsFramgmentObj);
            tx.commit();
            // A static flag that stays true from startup until the news tab button is pressed.
            NewsFragment.isFirstAppRun=true;
            //Init Buttons
            final ImageView refreshNewsImageButton = (ImageView) findViewById(R.id.refreshNewsImageButton);
            refreshNewsImageButton.setOnClickListener(new OnClickListener(){
                //==============================================================
                @Override
                public void onClick(View v) {
                    // Each tap spins the icon and logs memory use, then refreshes whichever
                    // fragment LOADED_FRAGMENT names.
                    rotateRefreshButton(refreshNewsImageButton);                    
                    MyCommonUtils.getCurrentMemoryUsage(TelritixNewsActivity.this);//Just for Check Memory
                    if(LOADED_FRAGMENT==FRAGMENT_NEWS){
                        newsFramgmentObj.refreshNews();
                        MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","REFRESH_PRESSED","ON_NEWS",0);
                    }else{
                        // A manual weather refresh passes no context and true, while onResume
                        // passes the application context and false.
                        weatherFramgmentObj.refreshWeather(null,true);
                        MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","REFRESH_PRESSED","ON_WEATHER",0);
                    }
                }
                //==============================================================
            });
            //====Settings Image Button
            final ImageView settingsImageButton = (ImageView) findViewById(R.id.settingsImageButton);
            settingsImageButton.setOnClickListener(new OnClickListener(){
                //==============================================================
                @Override
                public void onClick(View v) {
                    drawer.openDrawer(navList);
                    MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","OPEN_DRAWER","FROM_SETTINGS_BUTTON",0);
                }
                //==============================================================
            });
            //====Sort By Button
            final ImageView sortByButton = (ImageView) findViewById(R.id.sortByButton);
            // Sets the medal icon from the saved preference before the listener is attached, so
            // the icon matches the stored state on launch.
            checkAndSetImportanceLabel();
            sortByButton.setOnClickListener(new OnClickListener(){
                    //==============================================================
                    @Override
                    public void onClick(View v) {
                        // Flips "appSortByImportance" and its icon in one step. The analytics
                        // event logs the value from before the tap, so turning the sort on logs
                        // "false".
                        boolean importanceEnabled=mPrefs.getBoolean("appSortByImportance",false);
                        if(importanceEnabled){
                            //Change Image To Disabled
                            sortByButton.setImageResource(R.drawable.medal_red_disabled);
                            mPrefs.edit().putBoolean("appSortByImportance",false).commit();
                        }else{
                            //Enable Sort by importance
                            sortByButton.setImageResource(R.drawable.medal_red);
                            mPrefs.edit().putBoolean("appSortByImportance",true).commit();
                        }
                        rotateRefreshButton(refreshNewsImageButton);
                        // The news list is always refreshed here, even while the weather fragment
                        // is shown, because the sort order applies only to news.
                        newsFramgmentObj.refreshNews();
                        MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","SORT_BY_IMPORTANCE",String.valueOf(importanceEnabled),0);
                    }
                    //==============================================================
                });
            //====WEATHER TAB BUTTON
            Button weatherTabBut=(Button)findViewById(R.id.topicsTabBut);
            weatherTabBut.setTypeface(defaultFontFace);
            weatherTabBut.setTextSize(18);
            // The tab color comes from the "weather_color" preference, with a built-in blue when
            // none is saved.
            int weatherBackGroundColor = mPrefs.getInt("weather_color", Color.parseColor("#2888cc"));
            // Three stops of the same color make the gradient a solid fill. The radii come in x,y
            // pairs per corner starting at top-left, so only the two top corners are rounded by
            // 10.
            GradientDrawable mGradientDrawableWeather = new GradientDrawable(Orientation.TL_BR, new int[] {
                    weatherBackGroundColor,
                    weatherBackGroundColor,
                    weatherBackGroundColor });
            mGradientDrawableWeather.setGradientType(GradientDrawable.RECTANGLE);
            mGradientDrawableWeather.setCornerRadii(new float[]{10f, 10f, 10f, 10f, 0, 0, 0, 0});
            mGradientDrawableWeather.setGradientCenter(0f, 0.45f);
            MyCommonUtils.setBackgroundLatest(weatherTabBut, mGradientDrawableWeather);
            weatherTabBut.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Transition to weather fragment
                    vibrator.vibrate(50);
                    loadWeatherFragment();
                    MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","WEATHER_TAB_CLICKED","",0);
                }
            });
            //====NEWS TAB BUTTON
            Button newsTabBut=(Button)findViewById(R.id.newsTabBut);
            newsTabBut.setTypeface(defaultFontFace);
            newsTabBut.setTextSize(18);
            int newsBackGroundColor =  mPrefs.getInt("news_color", Color.parseColor("#B8C756"));
            GradientDrawable mGradientDrawableNews = new GradientDrawable(Orientation.TL_BR, new int[] {
                    newsBackGroundColor,
                    newsBackGroundColor,
                    newsBackGroundColor });
            mGradientDrawableNews.setGradientType(GradientDrawable.RECTANGLE);
            float[] radiiNews=new float[]{10f, 10f, 10f, 10f, 0, 0, 0, 0};
            mGradientDrawableNews.setCornerRadii(radiiNews);
            mGradientDrawableNews.setGradientCenter(0f, 0.45f);
            MyCommonUtils.setBackgroundLatest(newsTabBut, mGradientDrawableNews);            
            newsTabBut.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Transition to news tab
                    vibrator.vibrate(50);
                    loadNewsFragment();
                    // Clears the static first-run flag once the user has chosen the news tab.
                    NewsFragment.isFirstAppRun=false;
                    MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","NEWS_TAB_CLICKED","",0);
                }
            });
        }
        }
    }//End of Oncreate Method
    //======================================================================
    public void rotateRefreshButton(ImageView refreshNewsImageButton){
        // One full turn around the view's own center, at constant speed over 250 ms.
        RotateAnimation mFlipAnimation = new RotateAnimation(   0, 360,
                RotateAnimation.RELATIVE_TO_SELF, .5f,
                RotateAnimation.RELATIVE_TO_SELF, .5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        refreshNewsImageButton.setAnimation(mFlipAnimation);
        refreshNewsImageButton.startAnimation(mFlipAnimation);
        //====End of Refresh Button Image       
    }
    //======================================================================
    public void checkAndSetImportanceLabel(){
        // Looks the button up again instead of keeping a reference, so it can be called from
        // anywhere after setContentView.
        final ImageView sortByButton = (ImageView) findViewById(R.id.sortByButton);
        boolean importanceEnabled=mPrefs.getBoolean("appSortByImportance",false);
        if(importanceEnabled){
            //Label is enabled 
            sortByButton.setImageResource(R.drawable.medal_red);
        }else{
            //Label is disabled
            sortByButton.setImageResource(R.drawable.medal_red_disabled);                
        }
    }
    //======================================================================
    public void loadNewsFragment(){
        // The flag is set before the transaction is committed. Commit is asynchronous, so for a
        // short time the flag can name a fragment that is not displayed yet.
        LOADED_FRAGMENT=FRAGMENT_NEWS;
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.content_frame, newsFramgmentObj);
        tx.commit();
    }
    //======================================================================
    public void loadWeatherFragment(){
        LOADED_FRAGMENT=FRAGMENT_WEATHER;
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Creates the weather fragment only if onCreate has not already made one, and otherwise
        // reuses the same instance.
        if(weatherFramgmentObj==null){
            weatherFramgmentObj=(WeatherFragment) Fragment.instantiate(this,WeatherFragment.class.getName());
        }
        tx.replace(R.id.content_frame, weatherFramgmentObj);
        tx.commit();
    }
    //=========================================================
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        boolean result=true;
        // The hardware menu key toggles the drawer and the event counts as handled; every other
        // key goes to the default handling.
        if(keyCode==KeyEvent.KEYCODE_MENU){
            if(drawer.isDrawerOpen(navList)){
                drawer.closeDrawers();
            }else{
                drawer.openDrawer(navList);
            }
            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","OPEN_DRAWER","FROM_MENU",0);

        }else{
            result=super.onKeyDown(keyCode, event);
        }
        return result;
    }
    //======================================================================
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning false leaves the touch event to the view's normal handling.
        return false;
    }
    //======================================================================
    public void  onSharedPreferenceChanged(SharedPreferences prefs,String key){
        MyLogger.d("SOSO","Activity: Settings changed:"+key);
        // Only a change to the interval or to the on/off switch reschedules the alarm; the initial
        // call from onCreate passes null and skips both branches.
        if(key != null && ("notificationUpdateInterval".equals(key) || "widget_notification".equals(key))){
            //======== Update Alarm Timeout ====================
            boolean isNotiEnabled=prefs.getBoolean("widget_notification", false);
            if(isNotiEnabled){
                am=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // reading setting
                mPrefs=getSharedPreferences("settings", MODE_PRIVATE);
                // The interval is stored as a string in minutes and defaults to "10"; a stored
                // value that is not a number makes Integer.valueOf throw NumberFormatException.
                int alarmUpdateInterval=Integer.valueOf(mPrefs.getString("notificationUpdateInterval","10"));
                Intent sIntent = new Intent(this, NotificationsReciever.class);
                // The same intent and request code 0 resolve to an equal PendingIntent, so cancel
                // removes any earlier schedule before the new one is set and only one repeating
                // alarm remains.
                PendingIntent servicePI = PendingIntent.getBroadcast(this, 0, sIntent, 0);
                am.cancel(servicePI);
                // The first broadcast comes 3 seconds from now, and later ones follow at the
                // interval: 60 * 1000 * 10 = 600,000 ms for the default of 10 minutes.
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+3000,
                                60*1000*alarmUpdateInterval, servicePI);//Interval in miliseconds
                MyLogger.d("SOSO", "Noti update Interval:"+alarmUpdateInterval);
            }else{
                MyLogger.d("SOSO", "Notification not Enabled");
            }
        }
        // A change to the news interval is passed to the widget provider as a broadcast with the
        // "PreferencesUpdated" action.
        if(key != null && "newsUpdateInterval".equals(key)){
            MyLogger.d("SOSO", "Sending PreferencesUpdated BR");
            Intent widgetIntent=new Intent(this, MyWidgetBRProvider.class);
            widgetIntent.setAction("PreferencesUpdated");
            this.sendBroadcast(widgetIntent);    
        }
    }
    //======================================================================
    @Override
    protected void onResume(){
        MyLogger.d("SOSO", "IN onResume");
        // The weather fragment is refreshed on every resume with force off, before the superclass
        // resume runs.
        weatherFramgmentObj.refreshWeather(getApplicationContext(), false);
        super.onResume();
    }
    //======================================================================
    @Override
    protected void onRestart(){
        super.onRestart();
    }
    //======================================================================
    @Override
    public void onBackPressed(){
        // Back from the weather fragment returns to news; anywhere else it asks for confirmation
        // before exiting.
        if(weatherFramgmentObj!=null && weatherFramgmentObj.isVisible()){
            //Load News Framgment
            loadNewsFragment();
        }else{
            MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","BACK_PRESSED","",0);
            MyCustomAlertDialog alert = new MyCustomAlertDialog(this, R.style.DialogCustomTheme2);
            alert.setCancelable(true);
            alert.setButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","POST_BACK_PRESSED_ACTION","OK",0);
                        dialog.cancel();
                        // Passing 0, 0 right after finish suppresses the exit animation.
                        finish();
                        overridePendingTransition(0, 0);        
                    }
                });
            alert.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","POST_BACK_PRESSED_ACTION","CANCEL",0);
                        dialog.cancel();
                    }
                });
            alert.setMessage(getResources().getString(R.string.exit_confirmation_msg));
            alert.show();
        }
    }
    //======================================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLogger.d("SOSO", "Settings Activity Finsihed");
        switch (requestCode) {  
        case 1:  
            // Only request code 1 (settings) is handled. The theme is re-applied only when the
            // result carries a true "themeChanged" extra; this assumes getExtras() is not null
            // whenever data is present.
            if(data!=null && data.getExtras().getBoolean("themeChanged")){
                MyLogger.d("SOSO", "Settings Activity: themeChanged flag:"+data.getExtras().getBoolean("themeChanged"));
                MyUtils.updateThemeFromPreference(this, mPrefs);
                // On Honeycomb and later recreate rebuilds the activity with the new theme; on
                // older versions the activity finishes and restarts its own intent with animations
                // turned off.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                    recreate();
                }else{
                    Intent intent = getIntent();    
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                }
            }else{
                MyLogger.d("SOSO", "Settings Activity: theme not changed");
            }
            break;  
        }     
    }
    //======================================================================
    public void onConfigurationChanged(Configuration newConfig){
        MyLogger.d("SOSO", "onConfigurationChanged Telritix Activity");
        // The app locale is re-applied before the superclass handles the change, so resources
        // loaded afterwards use the configured language.
        MyCommonUtils.updateAppConfigWithCurrentLocale(this);
        super.onConfigurationChanged(newConfig);
    }
    //======================================================================
    private class WVCallback extends WebViewClient {
        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) { 
            // Facebook share links are turned into a plain-text share of the decoded target URL.
            // The code expects "?u=" to come before "&t=" and takes the text between them.
            if(url.contains("http://www.facebook.com/share.php?u=")){
                String newURL=URLDecoder.decode(url.substring(url.indexOf("?u=")+3,url.indexOf("&t=")));
                // Create the text message with a string
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, newURL);
                // ==========================================================================
                PackageManager pm = getPackageManager();
                List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
				boolean SharingAppfound=false; 
                // The first handler whose activity class name contains "facebook" is launched
                // directly as its own task.
                for (final ResolveInfo info : activityList){
                    if (info.activityInfo.name.contains("facebook")){
                        final ActivityInfo activity=info.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        startActivity(shareIntent);
                        SharingAppfound=true;
                        break;
                    }
                }
                // ==========================================================================
                if(!SharingAppfound){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }else if(url.contains("https://twitter.com/intent/tweet")){
                String newURL=URLDecoder.decode(url);
                // Keeps everything after the first "&text=" in the decoded URL and turns "&amp;"
                // into "&", so extra parameters after the text stay in the shared message.
                newURL=newURL.substring(newURL.indexOf("&text=")+6);
                newURL=newURL.replace("&amp;", "&");
                // Create the text message with a string
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, newURL);
                // ==========================================================================
                PackageManager pm = getPackageManager();
                List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
                boolean SharingAppfound=false;
                for (final ResolveInfo info : activityList){
                    // Here only an exact activity class name match is launched directly; otherwise
                    // the link is opened with a VIEW intent as for Facebook.
                    if ("com.twitter.android.PostActivity".equals(info.activityInfo.name)){
                        final ActivityInfo activity=info.activityInfo;
                        final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                        shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        shareIntent.setComponent(name);
                        startActivity(shareIntent);
                        SharingAppfound=true;
                        break;
                    }
                }
                // ==========================================================================
                if(!SharingAppfound){
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }else if(url.contains("goto=")){
                Bundle b=new Bundle();
                b.putSerializable("URL", url);
                Intent showNewsIntent=new Intent(TelritixNewsActivity.this, ShowNewsActivity.class);                            
                showNewsIntent.putExtras(b);                            
                startActivity(showNewsIntent);
                return true; 
            }else if(url.contains("market://")){
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));                            
                startActivity(i);
                return true;
            }else if(url.contains("twitter.com/search/realtime")){
                try {                            
                    ///http://twitter.com/search/realtime?q=nk
                    String queryKeyword=url.substring(url.lastIndexOf("?q=")+3);
                    MyLogger.d("SOSO", "TKW:"+queryKeyword);
                    Intent openTwitter=new Intent(Intent.ACTION_SEARCH);
                    // An explicit component is used. If that app is not installed, startActivity
                    // throws and the catch opens the same URL in a browser as a new task.
                    openTwitter.setClassName("com.twitter.android", "com.twitter.android.SearchActivity");
                    openTwitter.putExtra("query",queryKeyword);
                    startActivity(openTwitter);
                } catch (Exception e) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK   | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(i);
                }
                return true;
            }else{
                // Any other link is also sent to an external viewer, but returning false lets the
                // WebView load it as well.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));                            
                startActivity(i);
                return false;
            }
        }

        @Override 
        public void onPageFinished(WebView view, String url) { 
            hideLoadingDialog();     
        } 

        @Override 
        public void onLoadResource(WebView view, String url) {
        } 
    }

    private class WCCCallback extends WebChromeClient 
    {

    }
    //======================================================================
    private class MyPictureListener implements PictureListener {
        /**
         * A new picture also ends loading, so the dialog is hidden either way.
         */
        public void onNewPicture(WebView view, Picture picture) {
            hideLoadingDialog();
        }
    }
    //======================================================================
    private void showLoadingDialog(){  
        // The dialog is built only once; later calls show the same cancelable spinner again.
        if(progressDialog==null){
            progressDialog = new ProgressDialog(TelritixNewsActivity.this);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Loading ...");
            progressDialog.show();
        }else{
            progressDialog.show();
        }
    }
    //======================================================================
    private void hideLoadingDialog(){
        if(progressDialog!=null){
            // hide keeps the dialog for reuse rather than dismissing it, and the scroll flag is
            // cleared even when no dialog exists.
            progressDialog.hide();
        }
        disableScroll=false;
    }
    //======================================================================
    public void refreshWebView(){
    }
    //======================================================================
    private  class CustomGestureListener extends SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent arg0) {
            return true;
        }
        //======================================================================
        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                               float velocityY) {
            return true;
        }
        //======================================================================
        @Override
        public void onLongPress(MotionEvent e) {
        }
        //======================================================================
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
        //======================================================================
        public void onShowPress(MotionEvent arg0) {
        }
        //======================================================================
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only a gesture that starts with a down event and continues with a move is checked.
            if(e1.getAction() == MotionEvent.ACTION_DOWN && e2.getAction() == MotionEvent.ACTION_MOVE){

                float startY=e1.getY();
                float endY=e2.getY();
                float moveDitance=endY-startY;

                // The web view's vertical scroll offset shows whether the page is still at the
                // top.
                float wvScrollPops=myWebView.getScrollY();

                //Pull-down near the top of an unscrolled page triggers a refresh
                if(startY < 200 && (endY > startY) && (moveDitance > 250) && !disableScroll && (wvScrollPops<100))
                {
                    refreshWebView();
                    inPullRequest=true;
                    disableScroll=true;
                }   
            }
            return true;
        }          
    }
    /**
     * Builds a non-cancelable info dialog from the shared custom layout explaining that images are
     * disabled, and logs an analytics event when it is shown.
     */
    public void showLowMemAlert(){
        AlertDialog.Builder lowMemDialogBuilder = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            lowMemDialogBuilder = new AlertDialog.Builder(TelritixNewsActivity.this, R.style.DialogCustomTheme);
        }else{
            lowMemDialogBuilder = new AlertDialog.Builder(TelritixNewsActivity.this);
        }
        // Not cancelable, so only the OK button closes the dialog.
        lowMemDialogBuilder.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });
        LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout=inflater.inflate(R.layout.custom_dialog, null);
        lowMemDialogBuilder.setView(dialogLayout);

        TextView msgTV=(TextView)dialogLayout.findViewById(android.R.id.message);
        String msgText="News images has been disabled because this device is old and is below our minimum memory requirement!";
        msgTV.setText(msgText);

        ImageView icon=(ImageView)dialogLayout.findViewById(R.id.dialogIcon);
        icon.setImageResource(R.drawable.info_icon_white);
        AlertDialog lowMemDialog = lowMemDialogBuilder.create();
        lowMemDialog.show();
        lowMemDialog.getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        lowMemDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The positive button is available only after show(), so its text size is set last.
        lowMemDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(22);
        MyCommonUtils.logAnalyticsEvent(TelritixNewsActivity.this,"EVENT_UI_CLICKS","LOW MEMORY DEVICE ALTER","",0);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MyLogger.d("SOSO", "onCreateOptionsMenu "+navList.getCount());
        // Opening the options menu opens the drawer instead; returning true lets the system treat
        // the menu as created.
        drawer.openDrawer(navList);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false lets any menu item selection continue to normal processing.
        return false;
    }
    @Override
    public void onStart(){
        super.onStart();
        // Starts analytics tracking for this activity; onStop ends it, so the two calls stay
        // paired.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop(){
        super.onStop();

        MyLogger.d("SOSO","in onStop()");
        // Ends the tracking session started in onStart, after the superclass has stopped.
        EasyTracker.getInstance(this).activityStop(this);

    }
}//End Class
