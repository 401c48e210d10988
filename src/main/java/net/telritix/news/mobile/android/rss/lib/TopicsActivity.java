/*
 * Builds a preferences screen stored in the private "settings" file with one topics category,
 * whose add icon opens a dialog for adding a topic of type "TOPICS". The theme is read from that
 * file before super.onCreate, so the screen is built in it. TopicsLoadingAsyncTask then fills the
 * category with topic checkboxes in the background. The change listener is registered in onCreate
 * and removed in onDestroy. Configuration changes re-apply the app locale, and start and stop
 * report the activity to EasyTracker.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;

import net.telritix.news.mobile.android.lib.R;

public class TopicsActivity extends PreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener {
	
	private String                langPrefix							= "";
	
	@Override
    protected void onCreate( Bundle icicle ) {
        
		// A window feature has to be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	SharedPreferences mPrefs = getSharedPreferences("settings", MODE_PRIVATE);
		MyUtils.updateThemeFromPreference(this, mPrefs);
		
		super.   onCreate( icicle );

	PreferenceManager pm = getPreferenceManager();
    // Pointing the manager at "settings" makes the checkbox keys written by the topic list land in
    // the same file read above.
    pm.setSharedPreferencesName("settings");
    
    final SharedPreferences shared = pm.getSharedPreferences();
    	
        shared.registerOnSharedPreferenceChangeListener(this);
	  
	PreferenceScreen root = pm.createPreferenceScreen( this );
	setPreferenceScreen( root );
	
	
	// the category icon opens the dialog for adding a topic
    View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	// "TOPICS" is the same type string given to the loading task, so added and listed
        	// topics share one type.
        	MyCustomAddTopicsDialog addDialog = new MyCustomAddTopicsDialog( TopicsActivity.this , R.style.DialogCustomTheme2 , "TOPICS" , TopicsActivity.this);
    			addDialog.show();
        }
    };
  MyCustomPreferenceCategory topicsCategory = new MyCustomPreferenceCategory( 
		  this ,  R.drawable.plus_add_new_icon , iconClickListener  );
    
  topicsCategory.setTitle(R.string.userTopics);
   root.addPreference( topicsCategory );

  // The three extra arguments are, in order, the Context, PreferenceCategory and type string that
  // the task's doInBackground casts from its args.
  MyCommonUtils.executeAsyncTask(new TopicsLoadingAsyncTask(this), this, topicsCategory, "TOPICS");
  
  //set divider for the list
      getListView().setDivider(this.getResources().getDrawable(R.drawable.default_list_divider));
      
        
    }
	
	
	
	
	// retrieves a string marked with designated prefix
		public String getResByPrefix( String prefix , String name )
		{
			// For example, prefix "ar" and name "title" look up the string resource "ar_title". If
			// no such resource exists, getIdentifier returns 0 and getString throws
			// Resources.NotFoundException.
			return getResources().getString( 
					getResources().getIdentifier(prefix+"_"+name, "string", this.getPackageName()));
		}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
   
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLogger.d("SOSO" , "onConfigurationChanged TopicsActivity ");
		// The locale is re-applied before super so that the rest of the change is handled with the
		// app language.
		MyCommonUtils.updateAppConfigWithCurrentLocale(this);
		super.onConfigurationChanged(newConfig);
	}
	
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
	
}
