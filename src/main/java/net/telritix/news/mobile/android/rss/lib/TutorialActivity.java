/*
 * Runs a first-launch tutorial made of ViewFlipper pages. onCreate applies the locale, copies the
 * LANGUAGE_PREFIX string resource into the "settings" file, and applies the theme before inflating
 * the layout. Each tap on the flipper shows the next page, and the eighth tap, like the skip
 * button, records that the tutorial has run, opens the main screen and logs an analytics event.
 * onDestroy recycles the bitmaps of ImageView pages before removing them.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;

import net.telritix.news.mobile.android.lib.R;

public class TutorialActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ViewFlipper          viewFlipper      = null;
	/**
	 * Counts taps on the flipper. Skip reports it as the event value.
	 */
	private int clickCounter = 0;
	private ImageButton skipBut = null;
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
		
	}
	
	 // send to main activity
	private void goToMainActivity( Context ctx )
	{
		//save run before state
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences( ctx );

		// The flag goes to the default shared preferences, not the "settings" file. commit writes
		// it synchronously before the next activity starts.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("RUNB4-5",  "YES" );
		ed.commit();
		
		startActivity(  new Intent( MyCommonUtils.getTelritixActivityIntent( ctx ) ) );
		// finish takes the tutorial off the back stack, so Back from the main screen does not
		// return here.
		finish();
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyCommonUtils.updateAppConfigWithCurrentLocale(this);
			    

		  SharedPreferences mPrefs = getSharedPreferences("settings", MODE_PRIVATE);
		  mPrefs.registerOnSharedPreferenceChangeListener(this);
		  // Invoked once with a null key. The handler body is empty, so this has no effect.
		  onSharedPreferenceChanged(mPrefs, null);
		  //apply language preference
		  mPrefs.edit().putString("LANGUAGE_PREFIX", MyCommonUtils.getStringResByName(this, "LANGUAGE_PREFIX")).commit();
		  
		//apply current theme
		MyUtils.updateThemeFromPreference(this, mPrefs);
		// The layout is inflated only after the theme has been set, so its views use that theme.
		setContentView(R.layout.tutorial);
		
		Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface( this , false );
		
		viewFlipper = (ViewFlipper) findViewById(R.id.viewSwitcher1);
		// The whole flipper is the tap target for advancing.
		viewFlipper.setOnClickListener(nextPageClickListener);
		
		TextView tutorialText = (TextView)findViewById(R.id.tutorialText);
        tutorialText.setTypeface(defaultFontFace);
        
        skipBut = (ImageButton)findViewById(R.id.skipBut);
        skipBut.setOnClickListener(skipClickListener);
        // Color.parseColor throws IllegalArgumentException if the named color string cannot be
        // parsed.
        skipBut.setBackgroundColor( Color.parseColor(MyCommonUtils.getColorResByName(this, "news_bg_color_default")) );
	}
	
	
	private View.OnClickListener nextPageClickListener = new View.OnClickListener() {
		
		public void onClick(View v)
		{
			clickCounter++;
						
			MyLogger.d( "SOSO" , " " + viewFlipper.getDisplayedChild() + " " + clickCounter);
			
			// Taps one to seven each call showNext, moving from child 0 to child 7, and the eighth
			// tap leaves the tutorial.
			if( clickCounter == 8 )
			{
				goToMainActivity( TutorialActivity.this );
				
				// This is logged after goToMainActivity, because finish does not stop the rest of
				// this handler from running.
				MyCommonUtils.logAnalyticsEvent( TutorialActivity.this , "EVENT_UI_CLICKS" , "TUTORIAL_VIEWED" , "" , 0L);
			}
			else
			{
				viewFlipper.showNext();
			}
			
		}
	};
	
	private View.OnClickListener skipClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			
			MyLogger.d( "SOSO" , " SKIP clicked");
			goToMainActivity( TutorialActivity.this );
			
			// Skipping after three taps logs the value 3.
			MyCommonUtils.logAnalyticsEvent( TutorialActivity.this , "EVENT_UI_CLICKS" , "TUTORIAL_SKIP_CLICKED" , "ON_TUT_PAGE" , clickCounter);
		}
	};
	
	
	/* Google Analytics */
	  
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
		protected void onDestroy() {
			
			MyLogger.d( "SOSO" , "TutorialActivity onDestroy");
			
			//recycle the bitmaps of the image pages
			for (int i=0;i<this.viewFlipper.getChildCount();i++){
				View childView = this.viewFlipper.getChildAt(i);
				if( childView == null  ) continue;
				
				// The exact class name is compared, so subclasses of ImageView are not recycled.
				if( childView.getClass().getName().equals(ImageView.class.getName()) )
				{
				
					ImageView imgView = (ImageView) childView;
					Drawable drw = imgView.getDrawable();
					
					if( drw instanceof BitmapDrawable )
					{
						// A recycled bitmap can no longer be drawn, which is why every child is
						// removed right after the loop.
						MyLogger.d( "SOSO" , "Recycling View #" + i +" bitmap");
				            ((BitmapDrawable)drw).getBitmap().recycle();
					}
				}
		    }
			
			this.viewFlipper.removeAllViews();
			
			super.onDestroy();
			
			}
	  
}
