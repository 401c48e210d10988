/*
 * Exposes AsyncTask's protected publishProgress so callers outside the task can report a NewsItem
 * as progress.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.os.AsyncTask;

public abstract class MyAbstractAsyncTask extends AsyncTask {
   
	public void publishShit(NewsItem ni){
		publishProgress(ni);
	}
}
