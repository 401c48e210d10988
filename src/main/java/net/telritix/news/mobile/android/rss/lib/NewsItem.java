/*
 * Serializable news record. It is saved in the news list and passed through intents as the
 * "NewsItem" extra, and equality compares titles only.
 */
package net.telritix.news.mobile.android.rss.lib;

import java.io.Serializable;

public class NewsItem implements Serializable  {
	private static final long serialVersionUID = 1L;
	/**
	 * -1 until assigned. It is cast to int and used as the widget row's PendingIntent request
	 * code.
	 */
	public long id = -1;
	public String title;
	public String postdatelabel;
	public String newsContent;
	public String sourceName;
	public String rank;
	public String url;
	public long timestamp;
	public String imageURL;
	public String hashId;
	public String category;
	public boolean isInUsersInterests = false ;
	public boolean isImportant = false;
	public boolean isNotified;


  
    @Override
    public boolean equals(Object o){
    	// Two items are equal when their titles match, regardless of source, date or id.
    	return this.title.equals(((NewsItem)o).title);
    }
    
    @Override
   	public String toString(){
    	return "TITLE:"+title+"|DATE:"+postdatelabel+"URL:"+url;
    }
   
}
