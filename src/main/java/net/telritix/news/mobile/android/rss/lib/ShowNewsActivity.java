/*
 * Shows one news item handed over in the launching Intent: its title, a source/category/date line,
 * its HTML body as plain text, an optional image and an ad banner. Two reading settings live in
 * the default SharedPreferences: "newsFontSizeReading" (a float, 20 when absent) and
 * "showNewsBGColor" (the black or white hex string). onCreate applies both settings, and the
 * button handlers rewrite them and update the views at once. Recoloring goes through
 * changeTextColorOfAllChildTextViews, which walks the layout recursively and skips views tagged
 * "CUSTOM_TAG_EDIT_LOCKED". onStart and onStop pair analytics activityStart and activityStop
 * calls.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Map;

import net.telritix.news.mobile.android.lib.R;

public class ShowNewsActivity extends Activity{
	
	SharedPreferences prefs = null;
	final Map<String, String> extraHeaders= new HashMap<String, String>();
	WebView myWebView = null;
	AdView adView = null;
	String targetURL = null;
	ProgressDialog progressDialog = null;

	Typeface defaultFontFace=null;
	Typeface titleFontFace=null;
	
	final String COLOR_WHITE="#FFFFFF";
	final String COLOR_BLACK="#000000";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Locale and theme are applied before super.onCreate and setContentView, so they are
		// already in place when the layout is inflated.
		MyCommonUtils.updateAppConfigWithCurrentLocale(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
		SharedPreferences settingsPrefs=getSharedPreferences("settings", MODE_PRIVATE);
		String preferedBackgroundColor=prefs.getString("showNewsBGColor", COLOR_WHITE);
		MyUtils.updateThemeFromPreference(this, settingsPrefs);
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.show_news);

        LinearLayout mainShowNewsLayout=(LinearLayout)findViewById(R.id.mainShowNewsLayout);
        LinearLayout newsContainer=(LinearLayout)findViewById(R.id.newsContainer);
        MyLogger.d("SOSO","preferedBackgroundColor:"+preferedBackgroundColor);
        // Only an exact match with the black string picks the dark scheme. The default and any
        // other stored value fall through to white.
        if(preferedBackgroundColor.equals(COLOR_BLACK)){
        	// BLACK
        	mainShowNewsLayout.setBackgroundColor(Color.parseColor(COLOR_BLACK));
        	changeTextColorOfAllChildTextViews(mainShowNewsLayout,COLOR_WHITE,COLOR_BLACK);
        }
        else{
        // WHITE
        	mainShowNewsLayout.setBackgroundColor(Color.parseColor(COLOR_WHITE));
        	changeTextColorOfAllChildTextViews(mainShowNewsLayout,COLOR_BLACK,COLOR_WHITE);
        }
	    
		Bundle extras = getIntent().getExtras();
	    
		MyLogger.d("SOSO","SSSIZE:"+prefs.getFloat("newsFontSizeReading", 20));
		// The launching Intent must carry extras that hold a NewsItem under "NewsItem". Everything
		// below dereferences newsItem directly.
		final NewsItem newsItem = (NewsItem)extras.get("NewsItem");
	    MyLogger.d("T_WIDGET","SHOW NEWS URL:"+newsItem.url);

		String adID = MyCommonUtils.getStringResByName(this, "admob_id");
		// When the "admob_id" string resource cannot be resolved, the banner is built with the
		// literal on the next line.
		if(adID == null){
			adID = "YOUR_ADMOB_ID";
		}
	    MyLogger.d("SOSO","ADMOB ID:"+adID);
	    

        // Create an ad.
        adView = new AdView(this, AdSize.SMART_BANNER, adID);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.adLayout);
        // Add the AdView to it
        adLayout.addView(adView);

        // Initiate a generic request to load it with an ad
        AdRequest adRequest = new AdRequest();
        adView.loadAd(adRequest);
	    
        // Records a "CLICK" for this item each time onCreate runs.
        MyUtils.logNewsActivity(this,newsItem,"CLICK");
		
	    // The flag selects between two typefaces. The true result is used for the body and source
	    // text, the false result for the title.
	    defaultFontFace = MyCommonUtils.getCurrentTypeface(this, true);
	    titleFontFace = MyCommonUtils.getCurrentTypeface(this, false);
	    
	    
		ImageView shareButton = (ImageView) findViewById(R.id.shareButton);
		shareButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	    		
		    	MyCommonUtils.logAnalyticsEvent(ShowNewsActivity.this, "EVENT_UI_CLICKS", "SHARE_NEWS", newsItem.sourceName+"|"+newsItem.url, 0);
 				
	    		MyUtils.logNewsActivity(ShowNewsActivity.this,newsItem,"SHARE");

	    		// Creating the intent
	    		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    		shareIntent.setType("text/plain");
	    		
	    		// Adding the contents
	    		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, newsItem.title+"\n"+newsItem.url+" via @newsreader Apps");
	    		
	    		// NEW_TASK starts the share target as its own task rather than stacking it on this
	    		// activity.
	    		shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
	     		
	     		startActivity(shareIntent);
		    }
		});
		
		ImageView backButton1 = (ImageView) findViewById(R.id.backButton1);
		backButton1.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish();
		    }
		});
	    
        TextView titleText = (TextView)findViewById(R.id.titleText);
		titleText.setTypeface(titleFontFace);
		
        TextView sourceDateTV = (TextView)findViewById(R.id.sourceDateTV);
		sourceDateTV.setTypeface(defaultFontFace);
		
        MyNewsListImageView newsImage = (MyNewsListImageView)findViewById(R.id.newsImage);
        newsImage.setTag(newsItem.hashId);
                
        TextView bodyText = (TextView)findViewById(R.id.bodyText);
        bodyText.setTypeface(defaultFontFace);
        
        TextView readOnSourceWebiste = (TextView)findViewById(R.id.readOnSourceWebiste);
        readOnSourceWebiste.setTypeface(defaultFontFace);
        ProgressBar loadingIcon = (ProgressBar)findViewById(R.id.progressBar1);
        
        // Final aliases so that the anonymous click listeners below can capture these views.
        final TextView titleTextRef=titleText;
        final TextView bodyTextRef=bodyText;
        
		ImageView fontPlusBut = (ImageView)findViewById(R.id.fontPlusBut);
		fontPlusBut.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// The new size comes from the stored preference, not from the view, and is changed
		    	// by 2 per tap. With the default 20, the body becomes 22 and the title 26, and 22
		    	// is saved.
		    	float newSize=prefs.getFloat("newsFontSizeReading",20)+2;
		    	bodyTextRef.setTextSize(newSize);
		    	titleTextRef.setTextSize(newSize+4);
		    	
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putFloat("newsFontSizeReading",newSize);
			    // commit writes synchronously, so the next tap reads the value just stored.
			    editor.commit();
		    	
		    	MyLogger.d("SOSO","NEW SIZE +:"+newSize);
		    	MyCommonUtils.logAnalyticsEvent(ShowNewsActivity.this, "EVENT_APP_PERSONALIZATION", "CHANGE_FONT_SIZE", String.valueOf(newSize), 0);
		    }
		});
		
		ImageView fontMinusBut = (ImageView) findViewById(R.id.fontMinusBut);
		fontMinusBut.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {

		    	// Same as the plus button in reverse. A stored 20 gives a body of 18, a title of
		    	// 22, and 18 is saved.
		    	float newSize=prefs.getFloat("newsFontSizeReading",20)-2;
		    	bodyTextRef.setTextSize(newSize);
		    	titleTextRef.setTextSize(newSize+4);
		    	
			    SharedPreferences.Editor editor = prefs.edit();
			    editor.putFloat("newsFontSizeReading",newSize);
			    editor.commit();		    	
		    
		    	MyLogger.d("SOSO","NEW SIZE -:"+newSize);
		    	MyCommonUtils.logAnalyticsEvent(ShowNewsActivity.this, "EVENT_APP_PERSONALIZATION", "CHANGE_FONT_SIZE", String.valueOf(newSize), 0);
		    } 
		});
		
		ImageView changeBGColor = (ImageView) findViewById(R.id.changeBGColor);
		changeBGColor.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {

		    	// Toggles the stored color. An old value of black gives white, and anything else
		    	// gives black. The old background color becomes the new text color, so stored
		    	// black gives black text on a white background.
		    	String newBGColor=COLOR_WHITE;
		    	String oldColor = prefs.getString("showNewsBGColor", newBGColor);
		    	MyLogger.d("SOSO","OLD COLOR:"+oldColor);
			    SharedPreferences.Editor editor = prefs.edit();
		    	if(oldColor.equals(COLOR_BLACK)){
		    		//Switch to White
				    editor.putString("showNewsBGColor",COLOR_WHITE);
		    		newBGColor=COLOR_WHITE;
		    	}
		    	else{
		    		//Switch to Black
				    editor.putString("showNewsBGColor",COLOR_BLACK);
		    		newBGColor=COLOR_BLACK;
		    	}
		    	
		    	mainShowNewsLayout.setBackgroundColor(Color.parseColor(newBGColor));
		    	changeTextColorOfAllChildTextViews(mainShowNewsLayout,oldColor, newBGColor);		    	
		    	
			    // The new color is committed only after the views are recolored. Either way it is
			    // in place before the next click reads it.
			    editor.commit();		    
		    	MyCommonUtils.logAnalyticsEvent(ShowNewsActivity.this, "EVENT_APP_PERSONALIZATION", "CHANGE SHOWNEWS_NEWS_BG", newBGColor, 0);

		    }
		});
		
		// The image loads only for a non-empty URL on a device that is not low-memory class. The
		// progress bar is shown first and handed to the task together with the image view and the
		// item.
		if(newsItem.imageURL != null && newsItem.imageURL.length() >0 && !MyCommonUtils.isLowMemClass(this)){
	    	loadingIcon.setVisibility(View.VISIBLE);
	    	MyLogger.d("SOSO","NEWS IMAGE:"+newsItem.imageURL);
	    	MyCommonUtils.executeAsyncTask(new ImageLoadingBGTask(this,MyCommonUtils.imageCache,-1),newsImage,newsItem,loadingIcon);
		}
		else{
			loadingIcon.setVisibility(View.GONE);
		}
		
		if(newsItem.newsContent != null && newsItem.newsContent.length()>0){
		// toString drops the markup that Html.fromHtml parsed. fromHtml puts U+FFFC where an <img>
		// stood, so those are turned into spaces and then trimmed. For example, "<p>Hi<img
		// src='a'></p>" ends up as "Hi".
		String bodyStr=Html.fromHtml(newsItem.newsContent).toString();
		bodyStr=bodyStr.replace('\uFFFC', ' ');
		bodyStr=bodyStr.trim();
        bodyText.setText(bodyStr);
        // The body font size is set only when there is a body. When the content is null or empty,
        // the body view is hidden instead.
        bodyText.setTextSize(prefs.getFloat("newsFontSizeReading",20));//20 is default
		}
		else{
			bodyText.setVisibility(View.GONE);
		}
		titleText.setText(newsItem.title);
		// The title always uses the stored size plus 4, which is 24 by default.
		titleText.setTextSize(prefs.getFloat("newsFontSizeReading",20)+4);

	    String langPrefix=MyCommonUtils.getStringResByName(this, "LANGUAGE_PREFIX");
        // When the "LANGUAGE_PREFIX" resource is "ar", the date label is converted with
        // toArabicDate. Both branches give "source [category] - date".
        if("ar".equals(langPrefix)){
        	sourceDateTV.setText(newsItem.sourceName+" ["+newsItem.category+ "] - "+ MyUtils.toArabicDate(newsItem.postdatelabel));
        }
        else{
        sourceDateTV.setText(newsItem.sourceName+" ["+newsItem.category+ "] - "+ newsItem.postdatelabel);
        }

        final String url=newsItem.url;
        readOnSourceWebiste.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	MyCommonUtils.logAnalyticsEvent(ShowNewsActivity.this, "EVENT_CONTENT_AND_INTERESTS", "READ_ON_SOURCE", newsItem.sourceName+"|"+newsItem.url, 0);

		    	// Hands the item URL to any app that handles ACTION_VIEW for it.
		    	Intent linkIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(url) );
		    	ShowNewsActivity.this.startActivity(linkIntent);
		    }
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu is empty.
		return true;
	}	
	
	/**
	 * Recolors a LinearLayout subtree. The class checks use exact class equality. A plain TextView
	 * gets both colors. A plain LinearLayout is recursed into. Any other view, including TextView
	 * subclasses and other ViewGroups, only gets a transparent background. A
	 * "CUSTOM_TAG_EDIT_LOCKED" tag excludes the view, and for a LinearLayout its whole subtree.
	 */
	private void changeTextColorOfAllChildTextViews(LinearLayout mainShowNewsLayout,String textColor,String bgColor) {
		
		int childcount=mainShowNewsLayout.getChildCount();

    	for(int i=0;i<childcount;i++){
    		View child = mainShowNewsLayout.getChildAt(i);
    		if(child.getClass().equals(TextView.class)){
    			if(!"CUSTOM_TAG_EDIT_LOCKED".equals(child.getTag())){
    				((TextView)child).setBackgroundColor(Color.parseColor(bgColor));
    				((TextView)child).setTextColor(Color.parseColor(textColor));
    			}
    		}
    		else if(child.getClass().equals(LinearLayout.class)){
    			if(!"CUSTOM_TAG_EDIT_LOCKED".equals(child.getTag())){
   					changeTextColorOfAllChildTextViews((LinearLayout)child,textColor,bgColor);
    			}
    		}
    		else{//other childs
    			if(!"CUSTOM_TAG_EDIT_LOCKED".equals(child.getTag())){
    				// we shouldn't allow some views affecting background of parent,Set it transparent
    				child.setBackgroundResource(android.R.color.transparent);
    			}
    		}
    	}
	}
	
	 @Override
     public void onConfigurationChanged(Configuration newConfig) {
     	MyLogger.d("SOSO","onConfigurationChanged ShowNewsActivity ");
		 
     	// Reapplies the app locale before the framework handles the new configuration.
     	MyCommonUtils.updateAppConfigWithCurrentLocale(this);
     	
            super.onConfigurationChanged(newConfig);
     }
	 
		@Override
		public void onBackPressed() {
			finish();
			// The exit animation is suppressed (0, 0) unless the launching Intent carried a
			// "camefrom" extra.
			if(this.getIntent().getStringExtra("camefrom") == null){
				this.overridePendingTransition(0, 0);
			}
		}
	
		@Override
	    public void onStart() {
			super.onStart();
			EasyTracker.getInstance(this).activityStart(this);
		}
	
		@Override
		public void onStop() {
			super.onStop();
			EasyTracker.getInstance(this).activityStop(this);
		}

		  @Override
		    protected void onNewIntent(Intent intent){
			  MyLogger.d("SOSO","ShowNewsActicity onNewIntent");
		        super.onNewIntent(intent);
		 }
		  @Override
		    protected void onResume() {
		        MyLogger.d("SOSO","ShowNewsActicity onResume");
		        super.onResume();
		    }

}
