/*
 * Renders news items as list rows and doubles as the list's scroll listener, so the two halves
 * share state. onScroll estimates the scroll speed from how long each change of the first visible
 * row takes, and getView reads that speed to decide whether to start loading images. Colors, font
 * size and whether images are shown come from the "settings" preferences, which are read in the
 * constructor and again on each getView. Each row carries a click listener that opens
 * ShowNewsActivity with its item, and refreshDataAndNotify replaces the whole list.
 */
package net.telritix.news.mobile.android.rss.lib.adapters;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Comparator;
import java.util.List;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.ImageLoadingBGTask;
import net.telritix.news.mobile.android.rss.lib.MyCommonUtils;
import net.telritix.news.mobile.android.rss.lib.MyLogger;
import net.telritix.news.mobile.android.rss.lib.MyNewsListImageView;
import net.telritix.news.mobile.android.rss.lib.MyUtils;
import net.telritix.news.mobile.android.rss.lib.NewsItem;
import net.telritix.news.mobile.android.rss.lib.ShowNewsActivity;

public class NewsListAdapter extends ArrayAdapter<NewsItem> implements
		AbsListView.OnScrollListener {

    
    private static long lastTimestamp = 0;
    private static int latestedRenderedPosition = 0;
    /**
     * this is the adapter current pos since getViews is called when a cell comes into
     * view not really accurate to get the current pos ..
     */
    public static int currentVisiblePos = -1;
  
    SharedPreferences prefs = null;
    Typeface face = null;
    Typeface faceLite = null;
    GradientDrawable backgroundDrawable = null;
    GradientDrawable firstBackgroundDrawable = null;
    int newsBGColor = Color.WHITE;
    /**
     * Last state passed to onScrollStateChanged; -1 until the first state change arrives.
     */
    int scrollState = -1;
    /**
     * Rows per second, written by onScroll and read by getView; values above 10 skip image
     * loading.
     */
    double scrollSpeed = 0.0D;
    long previousEventTime = 0L;
    int previousFirstVisibleItem = -1;
    /**
     * The context of the host activity ..
     */
    public Context activityContext = null;
    
    
    
    
    public NewsListAdapter(Context context, int resource,
            int textViewResourceId, List<NewsItem> adapterList) {
        super(context, resource, textViewResourceId, adapterList);
          activityContext = context;
          prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        face = MyCommonUtils.getCurrentTypeface(context, false);
        faceLite = MyCommonUtils.getCurrentTypeface(context, true);
        // get color of news bg and create another brighter one ..
        newsBGColor = prefs.getInt("news_bg_color", Color.parseColor(MyCommonUtils.getColorResByName(getContext(),"news_bg_color_default")));
        // Brightens the stored background color for the second gradient stop: a color with HSV
        // value 0.5 becomes 0.7, so the gradient runs from the stored color at the bottom to the
        // lighter one at the top.
        float[] hsv = new float[3];
        Color.colorToHSV(newsBGColor, hsv);
        // Increase Brightness by 20%
        hsv[2] += 0.2f;
        // Get brighter color
        int newsBGColor2 = Color.HSVToColor(hsv);
        
        backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {newsBGColor, newsBGColor2});
        backgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // The eight floats are x/y radius pairs for the top-left, top-right, bottom-right and
        // bottom-left corners, so only the top-right corner is rounded, with radius 40.
        backgroundDrawable.setCornerRadii(new float[] {0,0,40,40,0,0,0,0});
        
        firstBackgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {newsBGColor, newsBGColor2});
        firstBackgroundDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // All radii are zero, so the first row is drawn with square corners.
        firstBackgroundDrawable.setCornerRadii(new float[] {0,0,0,0,0,0,0,0});
    }

    public void clear() {
        super.clear();
    }

    public Context getContext() {
        return super.getContext();
    }

    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }
    
    public Filter getFilter() {
        return super.getFilter();
    }

    public long getItemId(int position) {
        return super.getItemId(position);
    }

    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        getContext().getPackageManager();
        View row = convertView;
        final NewsItem item = getItem(position);
        // Updated before anything else so the image task below receives this row's position.
        currentVisiblePos = position;
        
        // Only a missing row is inflated; a recycled convertView still holds the previous item's
        // labels, image and tag, which is why every view below is reset explicitly.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.apps_list, null);
        }
        
        MyNewsListImageView newsImage = (MyNewsListImageView) row
                .findViewById(R.id.newsImage);
        TextView tv = (TextView) row.findViewById(R.id.textView1);
        TextView newsDate = (TextView) row.findViewById(R.id.newsDate);
        TextView newsSource = (TextView) row.findViewById(R.id.newsSource);
        
        LinearLayout newsItemContainerParentLayout = (LinearLayout) row.findViewById(R.id.newsItemContainerParentLayout);
        RelativeLayout newsItemContainerParentLayoutRelative = (RelativeLayout) row.findViewById(R.id.newsItemContainerParentLayoutRelative);
        
        
        LinearLayout newsItemContainerLayout = (LinearLayout) newsItemContainerParentLayoutRelative.findViewById(R.id.newsItemContainerLayout);
        ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progressBar1);
        
        ImageView interestLabel = (ImageView) newsItemContainerParentLayoutRelative.findViewById(R.id.newsLabelInterest);
        ImageView newsLabelImportant = (ImageView) newsItemContainerParentLayoutRelative.findViewById(R.id.newsLabelImportant);

        if(item.isInUsersInterests){
            interestLabel.setVisibility(View.VISIBLE);
        }else {
            interestLabel.setVisibility(View.GONE);
        }
        
        if(item.isImportant){
            newsLabelImportant.setVisibility(View.VISIBLE);
        }else {
        	newsLabelImportant.setVisibility(View.GONE);
        }
        // Position 0 gets the square-cornered drawable and every other row gets the one with the
        // rounded top-right corner.
        if(position == 0){
        	MyCommonUtils.setBackgroundLatest(newsItemContainerParentLayout, firstBackgroundDrawable);
        }else {
        	MyCommonUtils.setBackgroundLatest(newsItemContainerParentLayout, backgroundDrawable);
        }

        boolean showImagesIsOn = prefs.getBoolean("app_show_news_images", true);
        
        // For example, if the first visible row changed 50 ms after the previous change, onScroll
        // stored 1000/50 = 20 rows per second; that is above 10, so image loading is skipped and
        // the image view is hidden.
        if(scrollSpeed <= 10){
            
            if(showImagesIsOn && !MyCommonUtils.isLowMemClass(getContext())){
                
                
                /**
                 * this is done to recycle efficiently the imageView
                 */
                if( newsImage.getTag() != null && !newsImage.getTag().equals(item.hashId)){
                    newsImage.setImageResource(android.R.color.transparent);
                    newsImage.setVisibility(View.GONE);
                }
                newsImage.setTag(item.hashId);

                // Items with a null or empty imageURL start no task, and the progress bar is left
                // as it is.
                if (item.imageURL != null && item.imageURL.length() > 0) {

                    /**
                     * if image is NOT in cache then we show immediately the progress bar
                     * before executing the async task to load the image ..
                     */
                    if(MyCommonUtils.imageCache.get(item.imageURL) == null){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    MyCommonUtils.executeAsyncTask(new ImageLoadingBGTask(getContext(), MyCommonUtils.imageCache, currentVisiblePos),
                            newsImage, item, progressBar);
                }
            }
        } else {
          MyLogger.d("SOSO", " IGNORING IMAGE LOADING SINCE USING IS SCROLLING FAST SPEED:["+scrollSpeed+"]");
          newsImage.setVisibility(View.GONE);
        }
        
        
        tv.setText(item.title);
        tv.setTypeface(face);
        
        // The preference is kept as a string, so it is parsed here; anything below 20 uses the
        // compact layout with 12 sp source and date text, while 20 and above use 14 sp and padding
        // that depends on the API level.
        float fontSize = Float.valueOf(prefs.getString("newsFontSize",
                "20"));

        tv.setTextSize(fontSize);
        
        if (fontSize < 20) {
            newsItemContainerLayout.setPadding(7,20, 7, 7);
            row.setPadding(10,10,10,10);
            
            newsSource.setTextSize(12);
            newsDate.setTextSize(12);
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                
                newsItemContainerLayout.setPadding(5,20, 5, 5);
                row.setPadding(10,10,10,10);
                
            } else {
                newsItemContainerLayout.setPadding(15,15, 15, 15);
                row.setPadding(20,20,20,20);
            }
            newsSource.setTextSize(14);
            newsDate.setTextSize(14);
        }

        // The date label is converted only when the app's LANGUAGE_PREFIX resource is "ar"; on API
        // levels below JELLY_BEAN_MR1 the date's gravity is also set by hand for each language.
        if ("ar".equals(MyCommonUtils.getStringResByName(getContext(), "LANGUAGE_PREFIX"))) {

            newsDate.setText(MyUtils.toArabicDate(item.postdatelabel));
            
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2) {
                    newsDate.setGravity(Gravity.END);
                } else {
                    newsDate.setGravity(Gravity.LEFT);
                }
            }

        } else {
            newsDate.setText(item.postdatelabel);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                newsDate.setGravity(Gravity.RIGHT);
            }
        }
        newsDate.setTypeface(faceLite);
        newsSource.setText(item.sourceName + " - " + item.category);
        // The row is tagged with its item, and the listener below captures the same item through
        // the final local variable.
        row.setTag(item);
        newsSource.setTypeface(faceLite);
        
 

        // Bind the onclick listener to each individual row .. using a NewsItem object as tag ..
        View.OnClickListener listener = new View.OnClickListener() { 
        	@SuppressLint("NewApi")
			public void onClick(View view){
        		
        		Bundle bundle = new Bundle();
    			bundle.putSerializable("NewsItem", item);
    			// this refers to the anonymous listener, so "camefrom" carries that listener's
    			// class name and not the adapter's.
    			bundle.putString("camefrom", this.getClass().getName());
    			Intent showNewsIntent = new Intent(getContext(),ShowNewsActivity.class);
    			showNewsIntent.putExtras(bundle);
    			
    			// From JELLY_BEAN onward, the activity is started with a scale-up animation whose
    			// start bounds are the clicked row's origin with zero width and height.
    			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
    	    	/**
    	    	 * trying to use transitions ..
    	    	 */
    	    		Bundle mAnimate = ActivityOptions
    	    			    .makeScaleUpAnimation(view, 0, 0, 0,0)
    	    			    .toBundle();
    	    			activityContext.startActivity(showNewsIntent,mAnimate);
    	    	} else {
    	    		activityContext.startActivity(showNewsIntent);
    	    	}
    			
        	}};
        	// A new listener is attached on every bind, replacing the one left on a recycled row,
        	// so a click always opens the item shown in that row.
        	row.setOnClickListener(listener);

        return row;
    }

    @SuppressLint("NewApi")
	public void refreshDataAndNotify(List<NewsItem> newList){
    	// Clears first, then loads the new list; addAll exists only from HONEYCOMB onward, so
    	// older releases add the items one at a time.
    	clear();
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			addAll(newList);
		} else {
			for (NewsItem newsItem : newList) {
	            add(newsItem);
	        }
		}
    }
    
    
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void sort(Comparator<? super NewsItem> comparator) {
        super.sort(comparator);
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        
        // The speed changes only when the first visible row changes, taking one row's passage as
        // the unit of distance. On the first change, previousEventTime is 0, so the elapsed time
        // is the whole clock value and the resulting speed is close to zero.
        if (previousFirstVisibleItem != firstVisibleItem) {
            long currTime = System.currentTimeMillis();
            long timeToScrollOneElement = currTime - previousEventTime;
            // 1000 divided by the milliseconds taken gives rows per second; a gap of 0 ms gives
            // infinity, which getView treats as fast scrolling.
            scrollSpeed = (1.0 / timeToScrollOneElement) * 1000;
            previousFirstVisibleItem = firstVisibleItem;
            previousEventTime = currTime;
          }
        MyLogger.d("SOSO", "scrollSpeed: " + scrollSpeed + " elements/second");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Memory usage is checked only once scrolling has stopped.
        if(scrollState == SCROLL_STATE_IDLE){
           MyCommonUtils.getCurrentMemoryUsage(getContext()); 
        }
        MyLogger.d("SOSO", "VOVO:"+scrollState);
    }
    
    
}
