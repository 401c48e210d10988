/*
 * Loads topic words for a topics category and turns them into checkbox preferences. The
 * constructor opens the sources database, and onPreExecute shows a spinner dialog. doInBackground
 * picks a stopword list by app language, takes word counts from the saved news list, puts the
 * user's checked topics first, then appends the filtered news words. onPostExecute adds at most 50
 * checkboxes, ticks the ones the user selected, then dismisses the dialog and closes the database.
 * topicsType, wordCounterSorted and selectedNewsTopics are set on the background thread and read
 * afterwards on the UI thread.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.telritix.news.mobile.android.lib.R;

public class TopicsLoadingAsyncTask
  extends AsyncTask<Object, Object, Object>
{

  Context ctx = null;
  PreferenceCategory topicsCategory = null;
  ProgressBar loadingIcon = null;
  SourcesSqliteDBHelper myDbHelper = null;
  private ProgressDialog dialog;
  LinkedHashMap<String, Integer> wordCounterSorted = null;
  HashMap<String, Integer> selectedNewsTopics = null;
  
  String topicsType = null;
  
  public TopicsLoadingAsyncTask(Context ctx)
  {
    this.ctx = ctx;
    
    this.myDbHelper = new SourcesSqliteDBHelper(this.ctx);
    // The database stays open from construction until onPostExecute closes it, across both
    // threads.
    this.myDbHelper.openDataBase();
  }
  
  protected void onPreExecute()
  {
    this.dialog = new MyCustomProgressDialog(this.ctx , R.style.DialogCustomTheme2);
    this.dialog.setCancelable(true);
    this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    
      this.dialog.setMessage(this.ctx.getResources().getString(R.string.loading));
    
    this.dialog.show();
    
  }
  
  protected Object doInBackground(Object... args)
  {
    // The args must arrive in this order: Context, PreferenceCategory, then the topic type string.
    this.ctx = (Context)args[0];
    this.topicsCategory = ((PreferenceCategory)args[1]);
    this.topicsType = ((String)args[2]);
    
    String appLanguage = MyCommonUtils.getAppLanguage(this.ctx);
      
    MyLogger.d( "SOSO" , "APP LANG:" + appLanguage );
	   
    //load excluded words
	   Map excludesListMap = null;
	   try {
			   // Only "ar" picks the Arabic list. Any other value, null included, falls back to
			   // the English list.
			   if( "ar".equals( appLanguage ) )
			   {
				     excludesListMap = MyUtils.inputStreamToHashTable( this.ctx.getResources().openRawResource(R.raw.ar_stopwords) );   
			   }
			   else
			   {
				   excludesListMap = MyUtils.inputStreamToHashTable( this.ctx.getResources().openRawResource(R.raw.en_stopwords) );
			   }
	   }
	   catch ( Exception ex )
	   {
		   // A failed read is only printed, and excludesListMap stays null.
		   ex.printStackTrace();
	   }	   
	   
    List<NewsItem> savedNewsList = ServiceCommon.loadNewsList( ctx );
   
    // The LinkedHashMap keeps the order in which getCurrentNewsTopics inserted the words, and the
    // loop below follows that order.
    wordCounterSorted = MyUtils.getCurrentNewsTopics( savedNewsList );
    
    selectedNewsTopics = this.myDbHelper.getUserCheckedTopics( topicsType );
    
    List<String> finalWordsList = new ArrayList<String>();
    
    //add selected words first!
    if( selectedNewsTopics.size() > 0 )
    {
    	// Selected topics go in first so they survive the 50-item cap in onPostExecute. Their
    	// order among themselves follows HashMap iteration, which is unspecified.
    	final Iterator<String> it = selectedNewsTopics.keySet().iterator();
		  
        while (it.hasNext()) {
        	String oneword = it.next();
        	finalWordsList.add(oneword);
        }
    }
    
  
    final Iterator<String> it = wordCounterSorted.keySet().iterator();
    
    while (it.hasNext()) {
      String oneword = it.next();
      
      // A word needs more than two characters and must not be a stopword. Under "ar" it is also
      // dropped if either of two one-letter-prefixed forms, or the word without its first
      // character, is a stopword. A two-letter word such as "ab" is rejected before any lookup.
      if( (oneword.length() > 2) 
    		  && (!"ar".equals(appLanguage) || (!excludesListMap.containsKey("ي"+oneword) && !excludesListMap.containsKey("و"+oneword) && !excludesListMap.containsKey(oneword.substring(1)) )) 
    		  && !excludesListMap.containsKey(oneword))
      {
    	  	//already added as selected topic?
		   if( !finalWordsList.contains( MyCommonUtils.capitalizeFirstLetter( oneword ) ) )
		   {
			   finalWordsList.add( oneword );
		   }
      }

    }
    
   
    return finalWordsList;
  }
  
  protected void onProgressUpdate(Object... values)
  {
	  
    final View view = (View)values[0];
    
  }
  
  protected void onPostExecute(Object result)
  {
    List<String> finalWordsList = (List<String>)result;
    
    int counter = 0;
    for (String word : finalWordsList) {
    	
    	word = MyCommonUtils.capitalizeFirstLetter( word );
    	
    	// The cap is checked before a preference is created, so a list of 60 words yields the
    	// first 50 checkboxes.
    	if( counter >= 50)
    	{
    		break;
    	}
    	
    	final MyCustomCheckboxPreference topicCheckbox = new MyCustomCheckboxPreference(this.ctx);
    
    	topicsCategory .addPreference( topicCheckbox );
    	
          if( (this.wordCounterSorted != null) && (this.wordCounterSorted.size() > 0 ) && wordCounterSorted.containsKey(word))
          {
          wordCounterSorted.get( word ).intValue();
          }
  
          // With type "TOPICS" and word "Egypt" the key is "TOPICS_Egypt", stored in the
          // activity's settings file.
          topicCheckbox.setKey( topicsType + "_" + word);
          
          topicCheckbox.setTitle( word );
          
          //is selected by user?
          if( selectedNewsTopics.containsKey(word) )
          {
        	  MyLogger.d( "SOSO" , "checkboxid:" + topicsType + "_" + word + " TOPIC:" + word + " inselected by user:" + selectedNewsTopics.containsKey(word));
        	  
        	  // Both the current state and the default are set, so the box shows the stored
        	  // selection.
        	  topicCheckbox.setChecked(true);
        	  topicCheckbox.setDefaultValue( true );
          }
          else
          {
        	  topicCheckbox.setDefaultValue(  false );
        	  topicCheckbox.setChecked(false);
          }
          
          topicCheckbox.setIsRepresentingATopic( topicsType );
          
          topicCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
			{
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1) 
				{
					String topicName = "";
					
					if( arg0 != null && arg0.getTitle() != null )
					{
						topicName = arg0.getTitle().toString();
					}
					
					// arg1 is the new checked value, so ticking logs an action such as
					// "TOPICS_SELECTED_true". Returning true lets the change be saved.
					MyCommonUtils.logAnalyticsEvent( ctx , "EVENT_CONTENT_AND_INTERESTS" , topicsType + "_SELECTED_"+ arg1 , topicName , 0L);
					
	                 return true; 
			    }
			}
			);
          
          counter++;
    }
    
    
    // The dialog and database are released only here, after all the rows are built.
    this.dialog.dismiss();
    this.myDbHelper.close();
  }
}
