/*
 * Serves background news updates and notifications. getLatestNews fetches only unseen items
 * through RSSDataLoader and puts them at the front of a caller's list, newest first.
 * checkCacheForNotifications picks which items in a list get a notification. saveNewsList and
 * loadNewsList keep such a list in the app-private file "updatedNewsList" using Java
 * serialization. Static fields hold settings, one of which gates notifications.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServiceCommon
{
	public static boolean[] checkedSources = null; 
	/**
	 * Read by checkCacheForNotifications; when false, no item is notified.
	 */
	public static boolean enableNotifications = true;
	public static boolean enableNotificationsSound = true;
	public static boolean enableNotificationsVibration = true;
	public static int notificationIconId = 0;
	public static int widgetIconId = 0;
	
	public static int newsUpdateInterval = 10;
	public static String notificationMinRank = "30";
	
	public static boolean COUNTRY_KSA = false;
	public static String FIXED_TAG_ID = "";
	
	public static boolean getLatestNews(Context ctx, ArrayList<NewsItem> updatedNewsList)
	{
		try
		{
			MyLogger.d("T_WIDGET", "getLatestNews");
			
			MyLogger.d("T_WIDGET", "Current News Size b4 Loading:"+updatedNewsList.size());
			
			TreeMap<Long, NewsItem> newsReverseSortedMap = new TreeMap<Long, NewsItem>(); 
			
			// Passing the current list seeds the loader's hash cache with its items, so only
			// unseen links come back. isWidget true with a null asyncParent stops live publishing
			// of each item.
			newsReverseSortedMap = RSSDataLoader.loadDataFromDBSources(ctx.getApplicationContext(), true, null, newsReverseSortedMap, null, updatedNewsList);
			
			MyLogger.d("T_WIDGET", "NEW News Size:"+newsReverseSortedMap.size());
			
			// Returns false when nothing new was fetched, leaving the caller's list untouched.
			if(null == newsReverseSortedMap || newsReverseSortedMap.size() ==0)
			{
				return false;
			}

			int counter = 0;
			
			// Keys are timestamps in ascending order, and each item is inserted at index 0. For
			// keys 100 then 200, the list becomes [200, 100, ...old items], so the newest ends up
			// first.
			for(Long key : newsReverseSortedMap.keySet().toArray(new Long[]{}))
			{
				NewsItem nItem = newsReverseSortedMap.get(key);
				updatedNewsList.add(0, nItem); // OK
				counter++;
			}
			
			if(updatedNewsList.size() > 0)
			{
				MyLogger.d("T_WIDGET", "ALL NEWS SIZE AFTER LOADING:"+updatedNewsList.size());
			}
			
			// Any exception from loading or merging falls through to return false.
			return true;
		}
		catch(Exception ex)
		{
			MyLogger.d("T_WIDGET", "Exception"+ex.getMessage());
			ex.printStackTrace();
		}
		
		return false;
	}
	
	@SuppressWarnings("null")
	public static List<NewsItem> checkCacheForNotifications(Context ctx, List<NewsItem> currentNewsList)
	{
		MyLogger.d("T_WIDGET", "checkCacheForNotifications");
				
		SourcesSqliteDBHelper myDbHelper = new SourcesSqliteDBHelper(ctx.getApplicationContext());
		myDbHelper.openDataBase();
		
		try
		{
			MyLogger.d("T_WIDGET", "Notifications Loaded News Size:"+currentNewsList.size());
			
			int counter = 0;
			
			// Topic words come from the "NOTIFICATION_TOPICS" selection in the sources database.
			// The database stays open until the finally block.
			HashMap<String, Integer> selectedNewsTopics = myDbHelper.getUserCheckedTopics("NOTIFICATION_TOPICS");
			
			for(NewsItem nItem : currentNewsList)
			{
				MyLogger.d("T_WIDGET", "NOTIF:"+enableNotifications +" "+containsSelectedTopic(selectedNewsTopics, nItem.title));
				MyLogger.d("T_WIDGET", "NEWSTIMES:"+nItem.timestamp +" > "+ (System.currentTimeMillis()) +" - "+(3*60*60*1000));
				MyLogger.d("T_WIDGET", "NITEM CACHE SIZE:"+NotificationService.notificationsCache.size());
				MyLogger.d("T_WIDGET", "NITEM CACHE OBJ:"+NotificationService.notificationsCache);
				
				// All four conditions must hold: notifications are on, the hash is not in the
				// notification cache, the item is newer than three hours (3*60*60*1000 =
				// 10,800,000 ms before now), and one title word matches a topic.
				if(enableNotifications &&
						(null == NotificationService.notificationsCache.get(nItem.hashId))
						&&
						(nItem.timestamp > (System.currentTimeMillis() - (3*60*60*1000)))
						&&
						//no matter what the news is - we now will have user defined topic notifications too
						 containsSelectedTopic(selectedNewsTopics, nItem.title))
				{
					// The per-item flag and the shared cache entry are both set before notifying.
					// This keeps the same item from being notified again on later passes.
					if(!nItem.isNotified) // ONLY NOTIFY IF NOT DONE BEFORE!!!
					{
						nItem.isNotified = true;
						NotificationService.notificationsCache.put(nItem.hashId, true);
						
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{						
							// The item id is narrowed to int to serve as the notification id.
							MyWidgetService.doImportantNewsNotifications(ctx, (int)nItem.id, nItem);
						}
						else
						{
							MyWidgetServiceAPI23.doImportantNewsNotifications(ctx, (int)nItem.id, nItem);
						}
					}
				}
				counter++;
			}
			
			if(currentNewsList.size() > 0)
			{				
				MyLogger.d("T_WIDGET", "NEW ITEMS COUNT:"+counter +" LC:"+currentNewsList.size());
			}
		}
		catch(Exception ex)
		{
			MyLogger.d("T_WIDGET", "Exception"+ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{
			myDbHelper.close();
		}
		
		// Returns the same list instance, with isNotified flags updated in place.
		return currentNewsList;
	}
	
	public static boolean containsSelectedTopic(HashMap<String, Integer> topicsList, String title)
	{
		boolean res = false;
		
		// A null or empty title never matches. topicsList must not be null.
		if(title != null && title.length() > 0)
		{
			// Splits on single spaces only, so a word with punctuation attached does not match.
			// For example, "Oil," does not equal "oil", while "OIL" does, because the comparison
			// ignores case.
			String[] titleWordsArr = title.split(" ");
			
			for(String selectedTopic : topicsList.keySet())
			{
				for(String titleWord : titleWordsArr)
				{
					if(selectedTopic.equalsIgnoreCase(titleWord))
					{
						return true;
					}
				}
			}
		}
		
		return res;
	}
	
    public static StringBuilder getWebpageContent(String URL)
	{
		StringBuilder pageContentBuilder = null;
		
		try
		{  
			DefaultHttpClient client = new DefaultHttpClient();  
			HttpUriRequest request = new HttpGet(URL);
			request.setHeader("User-Agent", "Telritix Mobile App");
			HttpResponse response = client.execute(request);
			
			final StatusLine statusLine = response.getStatusLine();
			
	        // A non-200 status closes the body and throws. The catch below then turns this into
	        // the same result as any other failure.
	        if (statusLine.getStatusCode() != HttpStatus.SC_OK) 
	        {
	            response.getEntity().getContent().close();
	            throw new IOException(statusLine.getReasonPhrase());
	        }
			
			InputStream wholePage = response.getEntity().getContent();
			
            // No charset is given, so the platform default decodes the page.
            InputStreamReader isr = 
                new InputStreamReader(wholePage);
            
            pageContentBuilder = MyCommonUtils.inputStreamToString(isr);
            
            wholePage.close();
		}
		catch(Exception ex)
		{
			// Every failure returns a builder holding the text ERROR, never null.
			pageContentBuilder = new StringBuilder("ERROR");
		}	
		
		return pageContentBuilder;
	}
    
	public static boolean inListB4Update(NewsItem ni, NewsItem[] oldNewsListB4Update) 
	{
		boolean res = false;
        for(NewsItem ni2  : oldNewsListB4Update)
        {
        	// Matches only by id. Null slots and entries with id -1 are skipped.
        	if(ni2 != null && ni2.id != -1 && ni2.id == ni.id) // found a match
        	{
        		res = true;
        		break;
        	}
        }
        
        return res;
	}
	
	public static void saveNewsList(List<NewsItem> tobeSavedNewsList, Context ctx)
    {
		MyLogger.d("T_WIDGET", "IN saveNewsList");
		// An empty list is not written, so a previously saved non-empty file is kept.
		if(tobeSavedNewsList.size() == 0)
		{
			MyLogger.d("T_WIDGET", "PREVENTED SAVING EMPTY NEWS LIST ON FILE - SIZE:"+tobeSavedNewsList.size());
			return;
		}
		
		MyLogger.d("T_WIDGET", "updatedNewsList size:"+tobeSavedNewsList.size());
		 try 
		 {
			 FileOutputStream fos;
		     // MODE_PRIVATE replaces the file's contents each time. The list and every NewsItem in
		     // it must be serializable.
		     fos = ctx.openFileOutput("updatedNewsList", Context.MODE_PRIVATE);
			 synchronized (fos) 
			{
			      ObjectOutputStream oos  = new ObjectOutputStream(fos);
			      oos.writeObject(tobeSavedNewsList);

			      oos.flush();
			      oos.close();
			  }
		 } 
		 catch(Exception ex) 
		 {
		      	if(ex.getMessage() != null)
		      	{
		      		Log.v("Serialization Save Error : ",ex.getMessage());
		      	}
		      	ex.printStackTrace();
		 }
    }
	
	@SuppressWarnings({ "unchecked", "null" })
	public static List<NewsItem> loadNewsList(Context ctx)
    {
		List<NewsItem> loadedNewsList = null;
		
		try 
        {
        	// Reads the file that saveNewsList writes.
        	FileInputStream fis = ctx.openFileInput("updatedNewsList"); 
            ObjectInputStream ois = new ObjectInputStream(fis);  
        	loadedNewsList = (List<NewsItem>)(ois.readObject());
        	ois.close();
        	
        }
        catch(Exception ex) 
        {
        	if(ex.getMessage() != null)
        	{
        		Log.v("Serialization Read Error : ",ex.getMessage());
        	}
        	ex.printStackTrace();
        	// Any failure, such as a missing file before the first save or a class mismatch,
        	// yields a new empty list.
        	loadedNewsList = new ArrayList<NewsItem>();
        }
        
        return loadedNewsList;
    }
	
	
}
