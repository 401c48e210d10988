/*
 * Plain holder for one news source's name, feed URL, category and flags.
 */
package net.telritix.news.mobile.android.rss.lib;

public class NewsSourceItem {
	public String sourceName;
	public String sourceId;
	public String sourceIcon;
	public String mainFeedURL;
	public String category;
	public int checked;
	public int id;
	public int userGenerated;
	  

	public NewsSourceItem(int id, String sourceName ,String mainFeedURL,String category,int checked){
		this.sourceName = sourceName;
		this.mainFeedURL = mainFeedURL;
		this.category = category ;
		this.checked = checked;
		this.id = id;
	}
	
	/**
	 * Strings start empty, checked starts at 0 and id at -1. sourceId, sourceIcon and
	 * userGenerated keep Java defaults.
	 */
	public NewsSourceItem(){
		sourceName = "";
		mainFeedURL = "";
		category = "";
		checked = 0;
		id=-1;
	}
	    
   
}
