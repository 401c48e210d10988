/*
 * Screen for managing feed sources. Its content is filled in by a SourcesLoadingBGTask, which
 * receives the application context, this activity and the theme id returned when the theme was
 * applied. The sourceName and sourceRSS fields are the targets of the clipboard paste in
 * onContextItemSelected. onDestroy clears the task class's static activity reference and view
 * list. A LayoutInflater factory restyles options menu rows as they are inflated.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import net.telritix.news.mobile.android.lib.R;

public class SourcesActivity extends Activity {
	int currentLoadedTheme = -1;	
	EditText sourceName = null;
	EditText sourceRSS = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before content is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		SharedPreferences mPrefs = getSharedPreferences("settings", MODE_PRIVATE);
		currentLoadedTheme = MyUtils.updateThemeFromPreference(this, mPrefs);
		super.onCreate(savedInstanceState);

		// Style the options menu items once they are inflated
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {
		public View onCreateView(String name, final Context context, AttributeSet attrs) {
		         // Only the internal menu item row class is intercepted. For every other name, and
		         // when creating the row throws, null is returned and the inflater builds the view
		         // itself.
		         if (name.equalsIgnoreCase("com.android.internal.view.menu.ListMenuItemView")) {
		             try {
		                 LayoutInflater li = LayoutInflater.from(context);
		                 
		                 final View view = li.createView(name, null, attrs);

		                 // Styling is posted to run after the current inflation, once the row's
		                 // title child can be found.
		                 new Handler().post(new Runnable() {
		                     public void run() {
									ViewGroup vg = (ViewGroup) view;
									MyCommonUtils.eraseBGColorFromViewGroup(vg);

									TextView mTitleView = (TextView) view.findViewById(android.R.id.title);
									Typeface face=MyCommonUtils.getCurrentTypeface(context, false);
									mTitleView.setTypeface(face);
									mTitleView.setTextColor(Color.WHITE);
									mTitleView.setBackgroundResource(android.R.color.black);
									
									mTitleView.setPadding(10, 10, 10, 10);
		                     }
		                 });
		     
		                 return view;
		             } catch (InflateException e) {
		                 
		             } catch (ClassNotFoundException e) {
		                 
		             }
		         }
		         
		         return null;
		     }
		 });
		setContentView(R.layout.fragment_sources);
		
		Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(getApplicationContext(), false);

        TextView sourcesTitle = (TextView)findViewById(R.id.sourcesTitle);
        sourcesTitle.setTypeface(defaultFontFace);
		
		sourceName=(EditText)findViewById(R.id.sourceNameTF);
		sourceRSS=(EditText)findViewById(R.id.sourceRSSTF);
		
		// Source loading runs off the UI thread and receives this activity and the loaded theme
		// id.
		MyCommonUtils.executeAsyncTask(new SourcesLoadingBGTask(getApplicationContext(), this,currentLoadedTheme));
	}

	@Override
	public void onDestroy() {
		// Static fields on the task class are cleared, so they keep no reference to this destroyed
		// activity or its views.
		SourcesLoadingBGTask.sourcesActicity=null;
		if(SourcesLoadingBGTask.viewList != null){
			SourcesLoadingBGTask.viewList.clear();
		}
		super.onDestroy();
	}
	

     @Override
     public void onConfigurationChanged(Configuration newConfig) {
     	MyLogger.d("SOSO","onConfigurationChanged SourcesActivity ");
     	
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

	// Pastes the clipboard text into the field matching the selected item
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if( clipboard != null && clipboard.getText() != null){
		String pastedText = clipboard.getText().toString();
		// Context menu item ids reuse the EditText view ids, and the id decides which field
		// receives the clipboard text.
		if(item != null && item.getItemId()==R.id.sourceNameTF){
			sourceName.setText(pastedText);
		}
		else if(item != null && item.getItemId()==R.id.sourceRSSTF){
			sourceRSS.setText(pastedText);
		}
		else{
			MyLogger.d("SOSO","WATCHOUT:INVALID CONTEXT MENU ITEM["+item.getItemId()+"]");
		}
		}
		return true;
	}

	@Override
	public void registerForContextMenu(View view) {
		super.registerForContextMenu(view);
	}
}
