/*
 * Shows the about screen. It applies the theme saved in the private "settings" preferences,
 * inflates the layout, loads the app logo by drawable name and sets the description font. Tapping
 * the apps link opens that web page in an external viewer. Configuration changes reapply the
 * current locale, and start and stop are reported to EasyTracker analytics as a matched pair.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import net.telritix.news.mobile.android.lib.R;

public class AboutActivity extends Activity {
@Override
public void onCreate(Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);

   SharedPreferences mPrefs = this.getSharedPreferences("settings",
	    MODE_PRIVATE);
   // Runs before setContentView so that any theme it sets is in place when the layout's views are
   // inflated.
   MyUtils.updateThemeFromPreference(this, mPrefs);
   setContentView(R.layout.about_dialog);

   Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(this, false);

   ImageView appLogoIV = (ImageView) this.findViewById(R.id.appLogoImageView);
   // The logo is found by resource name at run time, so a build with no drawable named by
   // APP_LOGO_DRAWABLE_NAME compiles and only fails here.
   appLogoIV.setImageDrawable(MyCommonUtils.getDrawableResByName(this,
	    Constants.APP_LOGO_DRAWABLE_NAME));

   ((TextView) this.findViewById(R.id.app_about_desc)).setTypeface(defaultFontFace);

   ((TextView) this.findViewById(R.id.telritixAppsLink))
	    .setOnClickListener(new View.OnClickListener() {
	       public void onClick(View v) {
		  Intent i = new Intent(Intent.ACTION_VIEW, Uri
			   .parse("http://"
				    + getResources().getString(R.string.telritixAppsLink)));
		  // NO_HISTORY keeps the opened page out of the back stack once the user leaves it, and
		  // CLEAR_WHEN_TASK_RESET drops it when the task is reset from the launcher.
		  i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
			   | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		  startActivity(i);
	       }
	    });
	    }
	    
	    @Override
	   public void onConfigurationChanged(Configuration newConfig) {
	   MyLogger.d(Constants.DEBUG_TAG2, "onConfigurationChanged AboutActivity ");
	   
	   // The locale is reapplied before the superclass handles the new configuration.
	   MyCommonUtils.updateAppConfigWithCurrentLocale(this);
	      super.onConfigurationChanged(newConfig);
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
	    
	 }
