/*
 * Supplies the rows of a home-screen collection widget from a list of NewsItem objects. Each row
 * shows the title, then source, category and date, using Arabic date formatting when the language
 * prefix is "ar". Font sizes come from the "widgetFontSize" setting, and the importance and
 * interest labels are shown or hidden. Each row carries a fill-in intent holding the serialized
 * item. onDataSetChanged swaps in the static MyWidgetService.updatedNewsList, and row ids are the
 * positions.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.List;

import net.telritix.news.mobile.android.lib.R;

public class WidgetViewFactory implements RemoteViewsService.RemoteViewsFactory
{

  private Context ctxt = null;
  private int appWidgetId;
  Typeface defaultFace = null;
  
  private List<NewsItem> updatedNewsList;
  /**
   * Every row uses this one layout, which matches getViewTypeCount returning 1.
   */
  int layoutId = R.layout.row_black;
  String widgetFontSize = "20";
  
  public WidgetViewFactory(Context ctxt, Intent intent, List<NewsItem> updatedNewsList)
  {
    MyLogger.d("T_WIDGET", "IN WidgetViewFactory");
    this.ctxt = ctxt;
    // If the extra is absent, appWidgetId becomes INVALID_APPWIDGET_ID.
    this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    this.updatedNewsList = updatedNewsList;
  }
  
  public void onCreate() {
    MyLogger.d("T_WIDGET", "IN WidgetViewFactory onCreate");
  }
  
  public void onDestroy() {}
  
  public int getCount()
  {
    return this.updatedNewsList.size();
  }
  
  public RemoteViews getViewAt(int position)
  {
    // The setting is re-read for every row, so a changed size shows on the next refresh.
    widgetFontSize = this.ctxt.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("widgetFontSize", "20");
    
    // Positions past the end of the current list give a null row.
    if (position >= this.updatedNewsList.size()) { return null;
    }

    RemoteViews row = new RemoteViews(this.ctxt.getPackageName(), layoutId );
    
    NewsItem nItem = this.updatedNewsList.get(position);
    String newsTitle = nItem.title;
    String url = nItem.url;
  
    String date = nItem.postdatelabel;
    
    // For example, "Source [Sports]".
    String sourceName = nItem.sourceName + " [" + nItem.category + "]";
      
    row.setTextViewText(android.R.id.text1, newsTitle);

    if( "ar".equals( MyCommonUtils.getStringResByName(this.ctxt, "LANGUAGE_PREFIX")))
      row.setTextViewText(R.id.newsDate, sourceName + "  " + MyUtils.toArabicDate( date ));
    else
      row.setTextViewText(R.id.newsDate, sourceName + "  " + date );
    
    row.setTextViewTextSize(android.R.id.text1, TypedValue.COMPLEX_UNIT_SP, Float.valueOf(widgetFontSize));
    row.setTextViewTextSize(R.id.newsDate, TypedValue.COMPLEX_UNIT_SP, Float.valueOf(widgetFontSize) - 4.0F);
     
     

   if (nItem.isImportant)
   {
      row.setViewVisibility( R.id.newsImportanceLabel , View.VISIBLE );
   }
   else
   {
      row.setViewVisibility( R.id.newsImportanceLabel , View.GONE );
   }

    if (nItem.isInUsersInterests) {
      row.setViewVisibility( R.id.newsInterestLabel , View.VISIBLE );
    }
    else {
      row.setViewVisibility( R.id.newsInterestLabel , View.GONE );
    }


    Bundle b = new Bundle();
    // putSerializable requires NewsItem to be Serializable, and the detail screen reads the item
    // back under the key "NewsItem".
    b.putSerializable("NewsItem", nItem);
      
    Intent clickIntent = new Intent(MyCommonUtils.getShowNewsActivityIntent(this.ctxt));
    clickIntent.putExtras(b);
    
    // Fill-in intents are merged into the pending-intent template of the collection, so a tap on
    // the title or the date opens the news item.
    row.setOnClickFillInIntent(android.R.id.text1, clickIntent);
    row.setOnClickFillInIntent( R.id.newsDate , clickIntent);
    return row;
  }
  
  public RemoteViews getLoadingView() {
    // Returning null lets the widget host show its default loading view.
    return null;
  }
  
  public int getViewTypeCount()
  {
    return 1;
  }
  
  public long getItemId(int position) {
    // The id equals the position, which hasStableIds declares stable.
    return position;
  }
  
  public boolean hasStableIds()
  {
    return true;
  }
  
  public void onDataSetChanged() {
    MyLogger.d("T_WIDGET", "onDataSetChanged");
    // The list is replaced by reference from the service's static field, and getCount and
    // getViewAt read it afterwards.
    this.updatedNewsList = MyWidgetService.updatedNewsList;
  }
  
}
