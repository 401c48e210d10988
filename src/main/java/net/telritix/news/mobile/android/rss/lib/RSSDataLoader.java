package net.telritix.news.mobile.android.rss.lib;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.raltanix.rss.MediaThumbnail;
import org.raltanix.rss.RSSFeed;
import org.raltanix.rss.RSSItem;
import org.raltanix.rss.RSSReader;

public class RSSDataLoader
{
	public static MyLruCache<String, Boolean> newsHashCache = null; 
	
	static
	{
		newsHashCache = new MyLruCache<String, Boolean>(10000, 1);
	}
	
	@SuppressWarnings("null")
	public static TreeMap<Long, NewsItem> loadDataFromDBSources(Context ctx, boolean isWidget, View v, TreeMap<Long, NewsItem> newsReverseSortedMap, MyAbstractAsyncTask asyncParent, ArrayList<NewsItem> currentNewsList)
	{
		// Items already shown are seeded into the hash cache first, so the same links coming back
		// in this fetch are skipped as duplicates.
		if(null != currentNewsList && currentNewsList.size() > 0)
		{
			MyLogger.d("SOSO", "NEWS CACHE b4 FILLING: "+newsHashCache.size());
			for(NewsItem in : currentNewsList)//adding ids from b4
			{
				if(newsHashCache.get(in.hashId) == null)
				{
					newsHashCache.put(in.hashId, true);
				}
			}
		}
		
		
		// The map passed in is always replaced, so callers only see results through the return
		// value.
		newsReverseSortedMap = new TreeMap<Long, NewsItem>(); 
		// Fetch threads add to this list concurrently, so it is wrapped as synchronized. It is
		// only iterated after the wait loop, when no more additions happen.
		final List<FeedHolder> feedList = Collections.synchronizedList(new ArrayList<FeedHolder>());
		final FetchedFeedCounter fetchedFeedCounter = new FetchedFeedCounter();
		// Create a new RSS reader
		final RSSReader reader = new RSSReader();
		boolean isParralelCapable = true; //assume a positive

		//fetching sources
		SourcesSqliteDBHelper myDbHelper = new SourcesSqliteDBHelper(ctx);
		myDbHelper.openDataBase();
		final ArrayList<NewsSourceItem> allCheckedSources = myDbHelper.getUserCheckedSources();

		Calendar calendar = new GregorianCalendar(Locale.ENGLISH);
		SimpleDateFormat outFormater = new SimpleDateFormat("dd MMM, HH:mm ", Locale.ENGLISH);

		// Low-memory devices fetch the sources one at a time on the calling thread instead of
		// starting one thread per source.
		if(MyCommonUtils.isLowMemClass(ctx))
		{
			isParralelCapable = false;
		}

		final int SOURCES_SIZE = allCheckedSources.size();
		for(int i=0; i < allCheckedSources.size(); i++)
		{
			final NewsSourceItem newsSourceItem = allCheckedSources.get(i);
			try{
				// xml parsing part
				// Load reader
				MyLogger.d("SOSO", "FEED-FETCHING: PARSING URL:"+newsSourceItem.mainFeedURL);
				if(!isParralelCapable)
				{
					MyLogger.d("SOSO", "FEED-FETCHING: isParralelCapable = false fetching in serial");
					final RSSFeed feed = reader.load(newsSourceItem.mainFeedURL, "UTF-8");
					fetchedFeedCounter.increment();
					if(feed == null)
					{
						MyLogger.d("SOSO", "FEED-FETCHING: NULL FEED:"+newsSourceItem.mainFeedURL+" -> ignoring");
					}
					else
					{
						feedList.add(new FeedHolder(feed, newsSourceItem));
					}
				}
				else // let's fetch 
				{
					MyLogger.d("SOSO", "FEED-FETCHING: isParralelCapable = true fetching in parralel");
					new Thread()
				    {
						public void run() 
				        {
							RSSFeed feed = null;
							try
							{
								// Load reader
								feed = reader.load(newsSourceItem.mainFeedURL, "UTF-8");
							}
							catch(Exception ex)
							{
								MyLogger.d("SOSO", "FEED-FETCHING: Exception in parralel Feed loading from Web phase: "+ex.getMessage());
								ex.printStackTrace();
							}
							if(feed == null)
							{
								MyLogger.d("SOSO", "FEED-FETCHING: NULL FEED:"+newsSourceItem.mainFeedURL+" -> ignoring");
							}
							else
							{
								feedList.add(new FeedHolder(feed, newsSourceItem));
							}

							//done fetching feed so let's release the counter :-)
							fetchedFeedCounter.increment();
				        }
				    }.start();
				}
			}
			catch(Exception ex)
			{
				MyLogger.d("SOSO", "FEED-FETCHING: Exception in Feed loading from Web phase: "+ex.getMessage());
				ex.printStackTrace();
				// The serial branch can throw from load() before its own increment, so counting
				// here keeps the total equal to SOURCES_SIZE for the parallel wait.
				fetchedFeedCounter.increment(); //otherwise the wait loop never ends
				// ignore exception that we have exception on loading some channels
			}
		}

		if(isParralelCapable)
		{
			//let's hang/sleep until all threads come back
			int sleepCounter = 0;
			// This busy-waits in one-second steps until every source has incremented the counter.
			// Each path (success, null feed, thrown exception) must call increment exactly once
			// per source, or this loop never exits.
			while(fetchedFeedCounter.counter < SOURCES_SIZE)
			{
				MyLogger.d("SOSO", "FEED-FETCHING: Thread Sleeping until parralel fetching is all done");
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException ex)
				{
					MyLogger.d("SOSO", "FEED-FETCHING: Exception while sleeing: "+ex.getMessage());
					ex.printStackTrace();
				}
				sleepCounter++;
			}	
			MyLogger.d("SOSO", "FEED-FETCHING: ["+sleepCounter+"] seconds");
		}

		MyLogger.d("SOSO", "FEED-FETCHING: finally DONE ");

		//looping over all fetched feeds and turning their items into news objects

		for(FeedHolder feedHolder : feedList)
		{
			final RSSFeed feed = feedHolder.getFeed();
			NewsSourceItem feedSource = feedHolder.getSource();
			try
			{
				// Show RSS feed details
				MyLogger.d("SOSO", "Feed: "+feed.toString());

				List<RSSItem> list = feed.getItems();
				int feedItemCounter = 0;

				// feedItemCounter counts null entries too, so at most 50 entries per feed are
				// examined and fewer may be kept.
				for (final RSSItem newsTitleItem : list)
				{
					feedItemCounter++;

					if(newsTitleItem == null)
					{
						MyLogger.d("SOSO", " EMPTY FEED ITEM:"+newsTitleItem +" |"+feedSource.sourceName);
						continue; //Empty values
					}
					else  if(feedItemCounter <= 50) //allow only if max is <=50 
					{
						String hashId = "";
						
						// Creating the initial newsItem
						if(newsTitleItem.getLink() == null)
						{
							// When there is no link, a guid containing "http:" is promoted to the
							// link. Items with neither are dropped because the hash below is taken
							// from the link string.
							if(newsTitleItem.getGuid() != null && newsTitleItem.getGuid().contains("http:"))
							{
								MyLogger.d("SOSO", " EMPTY LINK ITEM, REPLACING LINK BY GUID");
								newsTitleItem.setLink(Uri.parse(newsTitleItem.getGuid()));
							}
							else
							{
								MyLogger.d("SOSO", " EMPTY LINK ITEM, CAN'T Generate HASH, Ignoring");
								continue; //IGNORE - as NO LINK - NO GUID. NOTHING TO JUDGE ON in terms of any connectivity :-/
							}
						}
						
						hashId = MyUtils.hashString(newsTitleItem.getLink().toString());
						
						// The cache entry is written before the item is built. If building fails
						// later, the link still stays marked as seen.
						if(newsHashCache.get(hashId) != null)
						{
							MyLogger.d("SOSO", "NEWS ALREADY IN CACHE: "+newsTitleItem.getTitle());
							continue; //IGNORE ALREADY IN CACHE
						}
						else //TO BE ADDED TO NEWSITEM AND ADDED TO CACHE
						{
							MyLogger.d("SOSO", "NEW NEWS: TO BE ADDED TO CACHE: "+newsTitleItem.getTitle());
							newsHashCache.put(hashId, true);
						}
						
						final NewsItem ni = new NewsItem();
						ni.hashId = hashId;
						// Uptime millis is used as the id. Items built within the same millisecond
						// can share an id.
						ni.id = SystemClock.uptimeMillis();
						
						ni.sourceName = feedSource.sourceName;
						ni.category = feedSource.category;
						ni.rank = "0";
						

						ni.title = newsTitleItem.getTitle();

						// deciding which thumb is better, we'll have following options
						// the max size OR smallest size OR anything between :-)
						// the max if it is small enough, otherwise one in between, or the min when only two differ
						
						if(!newsTitleItem.getThumbnails().isEmpty()) //MED CODE FOR IMG
				        {
							int maxWidth = -1;
							int maxWidthindex = -1;
							
				        	int minWidth = 100000;
				        	int minWidthIndex = -1;
				        	int index = 0;
				        	
				        	for(MediaThumbnail mediaItem : newsTitleItem.getThumbnails())
				        	{
				        		MyLogger.d("SOSO", " THUMB NEWS IMG getThumbnails: looping:"+mediaItem.getWidth());
				        		if(mediaItem.getWidth() > maxWidth)
				        		{
				        			maxWidth = mediaItem.getWidth();
				        			maxWidthindex = index;
				        		}
				        		
				        		if(mediaItem.getWidth() < minWidth)
				        		{
				        			minWidth = mediaItem.getWidth();
				        			minWidthIndex = index;		        			
				        		}
				        		index++;
				        	}
				        	
				        	MyLogger.d("SOSO", " MIN THUMB INDEX:"+minWidthIndex +" WIDTH:"+minWidth);
				        	MyLogger.d("SOSO", " MAX THUMB INDEX:"+maxWidthindex +" WIDTH:"+maxWidth);
				        	
				        	// The indices match only when there is one distinct width (the first
				        	// entry wins both comparisons). -1 would mean no thumbnail was
				        	// examined.
				        	if(maxWidthindex == minWidthIndex && minWidthIndex != -1)
				        	{
				        		ni.imageURL = newsTitleItem.getThumbnails().get(minWidthIndex).getUrl().toString();
			        			MyLogger.d("SOSO", "THUMB AVERAGE IS EITHER MIN/MAX:"+minWidthIndex +" WIDTH:"+minWidth);
				        	}
				        	else if(maxWidthindex != minWidthIndex && maxWidthindex != -1)
				        	{
				        		//no need for Average in case Max. is fitting for device
				        		if((maxWidth < MyCommonUtils.getScreenWidth(ctx)) && (maxWidth < 800))
				        		{				        			
				        			ni.imageURL = newsTitleItem.getThumbnails().get(maxWidthindex).getUrl().toString();
				        			MyLogger.d("SOSO", "THUMB MAX CHOOSEN INSTEAD OF AVERAGE [SMALL ALREADY] :"+maxWidthindex +" WIDTH:"+maxWidth);
				        		}
				        		else // needs to calculate average
				        		{
				        			int average = -1;
				        			// With more than two thumbnails, the last index that is
				        			// neither max nor min is chosen. With exactly two, the smaller
				        			// one is taken.
				        			if(newsTitleItem.getThumbnails().size() > 2)
				        			{
				        				for(int j=0; j<newsTitleItem.getThumbnails().size();j++)
				        				{
						        			if(j!=maxWidthindex && j!=minWidthIndex)
						        			{
						        				average = j;
						        			}
				        				}
				        			}
				        			else
				        			{
				        				average = minWidthIndex;
				        			}
				        			ni.imageURL = newsTitleItem.getThumbnails().get(average).getUrl().toString();
				        			MyLogger.d("SOSO", "THUMB CALCULATED AVERAGE :"+average +" WIDTH:"+newsTitleItem.getThumbnails().get(average).getWidth());
				        		}	
				        	}
				        	else
				        	{
				        		//assign first one - with differet sizes it should read index
				        		ni.imageURL = newsTitleItem.getThumbnails().get(0).getUrl().toString();
				        		MyLogger.d("SOSO", "THUMB CAN'T CALCULATE AVERAGE ... Assigning first one [0] WIDTH:"+newsTitleItem.getThumbnails().get(0).getWidth());
				        	}
				    	}
				    	
						
						if(ni.imageURL == null && newsTitleItem.getEnclosure() != null) // fallback to the standard image - 
						{
							ni.imageURL = newsTitleItem.getEnclosure().getUrl().toString();
						}
						
						
						ni.newsContent = newsTitleItem.getContent();
						// An empty or missing content falls back to the description.
						if(ni.newsContent == null || ni.newsContent.length() == 0) // fall backing to wholesale content
						{
							ni.newsContent = newsTitleItem.getDescription();
						}


						if(newsTitleItem.getLink() != null)
						{
							ni.url = newsTitleItem.getLink().toString();
						}
						else
						{
							MyLogger.d("SOSO", " EMPTY LINK:"+newsTitleItem.getLink() +" |"+feedSource.sourceName);
						}

						//converting date to timestamp
						if(newsTitleItem.getPubDate() != null)
						{
							ni.postdatelabel = newsTitleItem.getPubDate(); 
							
							MyLogger.d("SOSO", " DATE:"+ni.postdatelabel);
							 
							long timestamp = 0l;
							Date date = null;
							try
							{					
								// Any parse failure, including a null date, gets a random time 5
								// to 365 minutes in the past.
								date = MyUtils.extractTimestampInput(ni.postdatelabel);
								timestamp = date.getTime();
							}
							catch(Exception ex)
							{
								MyLogger.d("SOSO", "ERROR: UNFORMATED-DATE:"+ni.postdatelabel +" | "+date);
								ex.printStackTrace();
								MyLogger.d("SOSO", "Assigning random date instead unparsable one");
								//getting date faked up to 6 hours back - so we don't miss them
								timestamp = getRandomDate360MinBack();
							}
							
							// Future dates are also replaced, so no item sorts ahead of the
							// present.
							if(timestamp > (new Date().getTime()))
							{
								MyLogger.d("SOSO", "Assigning random date instead of future one");
								timestamp = getRandomDate360MinBack();
							}
							
							ni.timestamp = timestamp;
						}
						else //UN-Defined timestamp
						{							
							MyLogger.d("SOSO", " EMPTY DATE:"+newsTitleItem.getPubDate() +" "+ni.toString());
							//getting date faked up to 6 hours back - so we don't miss them
							ni.timestamp = getRandomDate360MinBack();
						}

						calendar.setTimeInMillis(ni.timestamp);
						MyLogger.d("SOSO", "TZ:"+TimeZone.getDefault().getDisplayName());
						outFormater.setCalendar(calendar);
						MyLogger.d("SOSO", "Final Date before Formating: PATTERN:"+"dd MMM, HH:mm "+"  TS:"+ni.timestamp +" "+calendar.getTime());
						// postdatelabel first holds the raw pubDate for parsing, then it is
						// overwritten with the formatted display label.
						ni.postdatelabel = outFormater.format(calendar.getTime()); //detecting timezone for the devices				
						MyLogger.d("SOSO", " DATE-FINAL:"+ni.postdatelabel);
						
						// The timestamp is the key, so an item with a millisecond already taken
						// moves one millisecond back rather than replacing the earlier one.
						while(newsReverseSortedMap.containsKey(ni.timestamp))
						{
							ni.timestamp--;
						}
						newsReverseSortedMap.put(ni.timestamp, ni);
						
						//publishing results for the UI to draw them
						if(!isWidget)
						{
							MyLogger.d("SOSO", " PUBLISH NEW NEWS LIVE ON LIST");
							asyncParent.publishShit(ni); //publishing important results quickly
						}
					}
					else
					{
						break; // max to 50 per feed
					}
				}
			}
			catch(Exception ex)
			{
				MyLogger.d("SOSO", " Exception: "+ " "+ex.getMessage());
				ex.printStackTrace();
			}

			MyCommonUtils.getCurrentMemoryUsage(ctx);
		}

		myDbHelper.close();

		return newsReverseSortedMap;
	}

	
	public static long getRandomDate360MinBack()
	{
		long currentTS = new Date().getTime();
		long rand = Math.round(Math.random() * 360); 				
		// Subtracts a fixed 5 minutes plus 0..360 random minutes, so the result is between 5 and
		// 365 minutes before now. For example, rand = 100 gives now - 300000 - 6000000 ms.
		long randTimestamp = currentTS - (5*60*1000) - (rand * 60L * 1000L);
		MyLogger.d("SOSO", " ASSIGNED DATE:"+randTimestamp +" "+rand +" "+new Date(randTimestamp).toLocaleString());
		return randTimestamp;
	}
	
	/**
	 * Pairs a fetched feed with the source it came from, so items can carry the source name and
	 * category.
	 */
	private static class FeedHolder
	{
		public RSSFeed feed = null;
		public NewsSourceItem source = null;

		public FeedHolder(RSSFeed feed, NewsSourceItem source)
		{
			this.feed = feed;
			this.source = source;
		}

		public RSSFeed getFeed() {
			return feed;
		}
		public void setFeed(RSSFeed feed) {
			this.feed = feed;
		}
		public NewsSourceItem getSource() {
			return source;
		}
		public void setSource(NewsSourceItem source) {
			this.source = source;
		}
	}

	/**
	 * increment is synchronized, so concurrent ++ calls are not lost. The field is volatile, so
	 * the waiting thread sees updates without locking.
	 */
	private static class FetchedFeedCounter
	{
		public volatile int counter = 0;

		// fetching threads report here concurrently
		public synchronized void increment()
		{
			counter++;
		}
	}
}
