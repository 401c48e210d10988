/*
 * Shows a list of news items in a pull-to-refresh list, first from the saved list and then
 * refreshed by a background task. A refresh starts from the pull gesture or from refreshNews(),
 * which onCreateView calls on the first view creation in the process or when no saved items exist.
 * The task loads the saved items, runs the source loader, then flags each item by the user's
 * checked topics and by a remotely fetched rank. On the UI thread it sorts and trims the list,
 * shows it, saves it and closes whichever progress display started the refresh. The static
 * context, root view, sorted map and the static PullToRefreshListView.UPDATE_IN_PROGRESS flag are
 * shared by every instance and by the task.
 */
package net.telritix.news.mobile.android.rss.lib.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.MyAbstractAsyncTask;
import net.telritix.news.mobile.android.rss.lib.MyCommonUtils;
import net.telritix.news.mobile.android.rss.lib.MyLogger;
import net.telritix.news.mobile.android.rss.lib.MyUtils;
import net.telritix.news.mobile.android.rss.lib.NewsItem;
import net.telritix.news.mobile.android.rss.lib.RSSDataLoader;
import net.telritix.news.mobile.android.rss.lib.ServiceCommon;
import net.telritix.news.mobile.android.rss.lib.SourcesSqliteDBHelper;
import net.telritix.news.mobile.android.rss.lib.adapters.NewsListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    /**
     * Static, so the root from the latest onCreateView is the view every running task receives,
     * whichever fragment instance started it.
     */
    private static ViewGroup root;
    /**
     * Static, set by newInstance and replaced by the container's context in onCreateView when one
     * is given; the background task reads it off the UI thread.
     */
    private static Context ctx = null;
    private GestureDetector mGestureDetector;
    /**
     * Static, so the forced refresh in onCreateView happens on the first view creation in the
     * process; later creations refresh only when the saved list is empty.
     */
    public static boolean isFirstAppRun = true;

    public static Fragment newInstance(Context context) {
        NewsFragment f = new NewsFragment();
        ctx = context;
        return f;
    }


    /**
     * Cleared on each onCreateView, then passed into the source loader and replaced by its return
     * value on every refresh.
     */
    public static TreeMap<Long, NewsItem> newsReverseSortedMap = new TreeMap<Long, NewsItem>();
    private ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
    private PullToRefreshListView newsListView = null;
    NewsListAdapter newsListAdapter = null;
    int listViewBG = Color.WHITE;
    RelativeLayout newsFragmentRLayout = null;
    /**
     * Size of the shown list when refreshNews() started a task; onPostExecute builds a new adapter
     * when it is 0 and otherwise refreshes the existing one. The pull refresh path does not update
     * it.
     */
    int oldNewSize = 0;
    SharedPreferences mPrefs = null;
    LinearLayout loadingLayout = null;
    LinearLayout goToTopLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored in the static field so the refresh listener and refreshNews() can hand the same
        // root to GetNewsBGTask.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_news, null);
        if (container != null) {
            ctx = container.getContext();
        }
        mPrefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);

        listViewBG = mPrefs.getInt("news_bg_color", Color.parseColor(MyCommonUtils.getColorResByName(ctx, "news_bg_color_default")));
        LinearLayout newsLoading = (LinearLayout) root.findViewById(R.id.newsLoading);
        MyCommonUtils.setBackgroundLatest(newsLoading, getLoadingRoundedBG());
        newsListView = (PullToRefreshListView) root.findViewById(R.id.newsListView);
        newsFragmentRLayout = (RelativeLayout) root.findViewById(R.id.newsFragmentRLayout);
        goToTopLayout = (LinearLayout) root.findViewById(R.id.goToTopLayout);
        goToTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.d("SOSO", "Go To Top Clicked:");
                // A down and an up event are dispatched to the list before the jump, so the list
                // handles a complete touch before setSelection(1) moves it.
                MotionEvent me = MotionEvent.obtain(10, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, -10, -10, 0);
                MotionEvent me2 = MotionEvent.obtain(10, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0);
                newsListView.dispatchTouchEvent(me);
                newsListView.dispatchTouchEvent(me2);
                newsListView.setSelection(1);
                goToTopLayout.setVisibility(View.GONE);
            }
        });
        // Base color at the bottom, brighter tint at the top, top-right corner rounded;
        // refreshNews swaps in the square-cornered version while loading.
        MyCommonUtils.setBackgroundLatest(newsListView, getListViewRoundedBG());
        newsListView.setPadding(0, 20, 0, 0);
        newsFragmentRLayout.setBackgroundColor(Color.TRANSPARENT);
        // Shows the previously saved items at once, before any network refresh; the adapter is
        // built only when the saved list has items.
        newsList = (ArrayList<NewsItem>) ServiceCommon.loadNewsList(ctx);
        if (newsList != null && newsList.size() > 0) {
            newsListAdapter = new NewsListAdapter(ctx, 0, 0, newsList);
            newsListView.setAdapter(newsListAdapter);
        }
        newsReverseSortedMap.clear();
        newsListView.setHeaderDividersEnabled(false);
        newsListView.setFocusable(false);
        newsListView.setFadingEdgeLength(0);
        newsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                             @Override
                                             public void onScrollStateChanged(AbsListView view, int scrollState) {
                                             }

                                             @Override
                                             public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                                 // The go-to-top button appears only after more than
                                                 // 20 rows have scrolled above the first visible one.
                                                 if (firstVisibleItem > 20) {
                                                     goToTopLayout.setVisibility(View.VISIBLE);
                                                 } else {
                                                     goToTopLayout.setVisibility(View.GONE);
                                                 }
                                             }
                                         }
        );
        MyLogger.d("SOSO", "III:1");
        PullToRefreshListView.OnRefreshListener listener = new PullToRefreshListView.OnRefreshListener() {
            public void onRefresh() {
                // Do work to refresh the list here.
                MyLogger.d("SOSO", "III:5");
                // The pull path neither checks nor sets UPDATE_IN_PROGRESS; it closes the pull
                // header itself when offline, and otherwise the task closes it in onPostExecute.
                if (!MyUtils.isOnline(ctx)) {
                    MyUtils.showNoInternetConnectionDialog(ctx);
                    newsListView.onRefreshComplete();
                } else {
                    MyCommonUtils.logAnalyticsEvent(ctx, "EVENT_UI_CLICKS", "PULL_REFRESH", "",
                            0);
                    // The second argument marks this as a pull refresh, so onPostExecute calls
                    // onRefreshComplete instead of hiding the loading layout.
                    new GetNewsBGTask().execute(root, true);
                }
            }
        };
        newsListView.setOnRefreshListener(listener);
        // Reset on every view creation so a flag left set by an earlier view cannot block the
        // refresh below.
        PullToRefreshListView.UPDATE_IN_PROGRESS = false;
        if (newsList.size() == 0 || isFirstAppRun) {
            MyLogger.d("SOSO", "III:1.1");
            refreshNews();
            isFirstAppRun = false;
        }
        return root;
    }

    public void refreshNews() {
        MyLogger.d("SOSO", "IN refreshNews()");
        // The static flag acts as a lock: a second button refresh while a task runs is dropped,
        // and onPostExecute clears it for this path only.
        if (PullToRefreshListView.UPDATE_IN_PROGRESS) {
            MyLogger.d("SOSO", "UPDATE IN-PROGRESS: ignoring BUTTON REFRESH new update");
        } else {
            MyLogger.d("SOSO", "NO UPDATE IN-PROGRESS: setting lock");
            PullToRefreshListView.UPDATE_IN_PROGRESS = true;
            Typeface face = MyCommonUtils.getCurrentTypeface(ctx, false);
            if (!MyUtils.isOnline(ctx)) {
                MyUtils.showNoInternetConnectionDialog(ctx);
                PullToRefreshListView.UPDATE_IN_PROGRESS = false; // nothing runs, so a later tap may refresh
            } else {
                MyLogger.d("SOSO", "OLD NEWS SIZE:" + newsList.size());
                // Recorded before the task starts so onPostExecute knows whether an adapter
                // already exists.
                oldNewSize = newsList.size();
                new GetNewsBGTask().execute(root);
                // loadingLayout is assigned only here, and onPostExecute hides it only for tasks
                // started without the pull flag, which are the ones started here.
                loadingLayout = (LinearLayout) root.findViewById(R.id.newsLoading);
                MyCommonUtils.setBackgroundLatest(newsListView, getListViewRoundedBGNoRounded());
                loadingLayout.setVisibility(View.VISIBLE);
                TextView loadingTextView = (TextView) root.findViewById(R.id.loadingTextView);
                loadingTextView.setTypeface(face);
            }
        }
    }

    /**
     * Linear gradient from listViewBG at the bottom to the same hue with HSV value raised by 0.2
     * at the top; HSVToColor pins the value to 1, so gray 0x808080 (value about 0.50) tops out
     * near 0xB3B3B3 while pure white stays flat white.
     */
    public GradientDrawable getListViewRoundedBG() {
        float[] hsv = new float[3];
        Color.colorToHSV(listViewBG, hsv);

        hsv[2] += 0.2f; // value component
        int listViewBG2 = Color.HSVToColor(hsv);
        int[] colors = {listViewBG, listViewBG2};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top-right corner gets a 10-pixel radius.
        gradientDrawable.setCornerRadii(new float[]{0, 0, 10, 10, 0, 0, 0, 0});
        return gradientDrawable;
    }

    /**
     * Same gradient as getListViewRoundedBG but with every corner square; used on the list while a
     * button refresh is loading.
     */
    public GradientDrawable getListViewRoundedBGNoRounded() {
        float[] hsv = new float[3];
        Color.colorToHSV(listViewBG, hsv);

        hsv[2] += 0.2f; // value component
        int listViewBG2 = Color.HSVToColor(hsv);
        int[] colors = {listViewBG, listViewBG2};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
        return gradientDrawable;
    }

    /**
     * Both gradient stops are the same color, value raised by 0.1, so the loading box is a solid
     * tint with a rounded top-right corner.
     */
    public GradientDrawable getLoadingRoundedBG() {
        float[] hsv = new float[3];
        Color.colorToHSV(listViewBG, hsv);

        hsv[2] += 0.1f; // value component
        int listViewBG2 = Color.HSVToColor(hsv);
        int[] colors = {listViewBG2, listViewBG2};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setCornerRadii(new float[]{0, 0, 10, 10, 0, 0, 0, 0});
        return gradientDrawable;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private class GetNewsBGTask extends MyAbstractAsyncTask {
        private ProgressDialog progressDialog;
        private ArrayList<NewsItem> newsListInternal = new ArrayList<NewsItem>();
        /**
         * True only when execute received a second argument; chooses which progress display
         * onPostExecute closes.
         */
        private boolean isAlistRefresh = false;
        private ImageView refreshNewsImageButton = null;

        public GetNewsBGTask() {
        }

        protected void onPreExecute() {
        }

        /**
         * args[0] is the root view handed to the loader and returned as the result; an optional
         * args[1] is the pull-refresh flag.
         */
        protected View doInBackground(Object... args) {
            View mainView = (View) args[0];
            if(args.length==2) {
                isAlistRefresh = (boolean) args[1];
            }


            // Only on pre-Honeycomb devices with a maximum heap of 24 or less is the shared image
            // cache emptied before loading.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                int memoryClass = MyCommonUtils.getMaxHeapSize();
                if (memoryClass <= 24) {
                    MyLogger.d("SOSO", "CLEARING CACHE BEFORE UPDATE IN LOW MEM SYSTEMS");
                    MyCommonUtils.imageCache.evictAll();
                }
            }

            MyLogger.d("SOSO", "NEWS SIZE BEFORE UPDATE:" + oldNewSize);
            // The saved items are the starting list; the loader receives this task and the list,
            // and onProgressUpdate appends each item it receives to the same list.
            newsListInternal = (ArrayList<NewsItem>) ServiceCommon.loadNewsList(ctx);
            if (newsListInternal != null)
                MyLogger.d("SOSO", "NEWS SIZE OF NEWS LIST FROM FILE:" + newsListInternal.size());
            newsReverseSortedMap = RSSDataLoader.loadDataFromDBSources(ctx, false, mainView, newsReverseSortedMap, this, newsListInternal);
            StringBuilder newsDataJSON = null;
            HashMap<String, Integer> newsRankById = new HashMap<String, Integer>();
            // Both bounds start at 5, so minRank never exceeds 5 and maxRank never drops below 5;
            // they are only logged.
            int minRank = 5;
            int maxRank = 5;
            // Starts above any expected rank so the first of the leading entries replaces it; if
            // the array is empty or parsing fails it stays high and the map stays empty, so no
            // item is marked important.
            int minOfTop10 = 10000000;
            try {
                String country = MyCommonUtils.getStringResByName(ctx, "country");
                String phoneID = MyCommonUtils.getPhoneID(ctx);
                String API_URL = "http://api.newsapp.example/nuzi-pull.php?country=" + country + "&callid=" + phoneID + "&callhash=" + MyUtils.hashString(phoneID + "Example Mobile App" + country + "SECRET_PLACEHOLDER");
                MyLogger.d("SOSO", "JSN: API_URL:" + API_URL);
                newsDataJSON = ServiceCommon.getWebpageContent(API_URL);
                MyLogger.d("SOSO", "JSN:" + newsDataJSON);
                // Any failure here is swallowed by the Throwable catch below: a fetch error, null
                // content or bad JSON. Then newsRankById may be empty or partial, and loading
                // continues with it.
                JSONArray newsImportantData = new JSONArray(newsDataJSON.toString());
                MyLogger.d("SOSO", "JSN:" + newsImportantData.toString());
                //Iterating JSON array
                int counter = 0;
                for (int i = 0; i < newsImportantData.length(); i++) {
                    JSONObject tempJO = newsImportantData.getJSONObject(i);
                    int totalNIRank = tempJO.getInt("total_rank");
                    // counter runs from 0 through 10 here, so the minimum covers the first eleven
                    // entries; e.g. ranks 90 down to 30 give minOfTop10 = 30.
                    if (counter <= 10) {
                        if (totalNIRank < minOfTop10) {
                            minOfTop10 = totalNIRank;
                        }
                    }
                    counter++;
                    MyLogger.d("SOSO", "JSN:" + tempJO.toString() + " " + tempJO.getInt("total_rank"));
                    // A repeated news_id keeps the rank of its last entry.
                    newsRankById.put(tempJO.getString("news_id"), tempJO.getInt("total_rank"));
                    if (totalNIRank > maxRank) {
                        maxRank = totalNIRank;
                    }

                    if (totalNIRank < minRank) {
                        minRank = totalNIRank;
                    }

                }

                MyLogger.d("SOSO", "JSN:MINRANK:" + minRank + "MAXRANK:" + maxRank + "MINTOP10:" + minOfTop10);



            } catch (Throwable t) {
                //we ignore if the json is not parse-able
                MyLogger.d("SOSO", "Could not parse malformed JSON: \"" + newsDataJSON + "\"");
            }
            SourcesSqliteDBHelper myDbHelper = new SourcesSqliteDBHelper(ctx);
            myDbHelper.openDataBase();
            // Topic names are the map's keys; the database is closed before the loop because only
            // this map is used afterwards.
            HashMap<String, Integer> selectedNewsTopics = myDbHelper.getUserCheckedTopics("TOPICS");
            myDbHelper.close();
            int counter = 0;
            for (NewsItem newsItem : newsListInternal) {
                counter++;
                newsItem.isInUsersInterests = false;
                String newsTitleLC = newsItem.title.toLowerCase();
                // Case-insensitive substring match: a checked topic "Art" flags a title containing
                // "party". Any one matching topic is enough, and with no checked topics no item is
                // flagged.
                for (String topicName : selectedNewsTopics.keySet()) {
                    MyLogger.d("SOSO", "INTRST: USER TOPIC: WORD:" + topicName.toLowerCase() + " " + newsItem.title);
                    if (newsItem.title != null && newsTitleLC.contains(topicName.toLowerCase())) {
                        MyLogger.d("SOSO", "INTRST: ---ADDING AS USER INTEREST");
                        newsItem.isInUsersInterests = true;
                    }
                }
                // An item is important when its id has a rank at least the lowest of the first
                // eleven ranks; with minOfTop10 = 30, a later entry ranked 35 also qualifies while
                // one ranked 20 does not.
                if (newsRankById.containsKey(newsItem.hashId) && newsRankById.get(newsItem.hashId) >= minOfTop10) {
                    MyLogger.d("SOSO", "JSN:" + newsItem.title + " IS IMPORTANT, RANK:" + newsRankById.get(newsItem.hashId));
                    newsItem.isImportant = true;
                } else {
                    newsItem.isImportant = false;
                }
            }



            return mainView;

        }

        protected void onProgressUpdate(Object... args) {
            NewsItem ni = (NewsItem) args[0];
            // Runs on the UI thread and grows the list that onPostExecute sorts and saves.
            newsListInternal.add(ni);
        }

        protected void onPostExecute(Object result) {

            View view = (View) result;
            MyLogger.d("SOSO", "NEW UPDATE SIZE:" + newsReverseSortedMap.size());
            MyLogger.d("SOSO", "NEW NEWS SIZE AFTER UPDATE:" + newsListInternal.size());
            boolean sortByImportance = false;
            sortByImportance = mPrefs.getBoolean("appSortByImportance", false);
            // Trimming and ordering happen before display and saving, so the saved file keeps the
            // trimmed, sorted order.
            MyUtils.trimAndSortNewsList(newsListInternal, ctx, sortByImportance);
            MyLogger.d("SOSO", "NEWS SIZE AFTER TRIMING:" + newsListInternal.size());

            // A new adapter is created only when the list was empty at refresh start; otherwise
            // the adapter built in onCreateView is updated in place.
            if (oldNewSize == 0) {
                newsListAdapter = new NewsListAdapter(ctx, 0, 0, newsListInternal);
                newsListView.setAdapter(newsListAdapter);
                newsListView.setAdapterOnScrollListener(newsListAdapter);
                MyLogger.d("SOSO", "Creating NEW Adapter:" + newsListAdapter.getCount());
            } else {
                newsListAdapter.refreshDataAndNotify(newsListInternal);
                MyLogger.d("SOSO", "Final List Notification for new data");
            }
            // Saved each time so the next onCreateView starts from this result.
            ServiceCommon.saveNewsList(newsListInternal, ctx);
            // Button refreshes hide the loading box, release the lock and restore the rounded
            // background; pull refreshes only close the pull header.
            if(!isAlistRefresh) {
                loadingLayout.setVisibility(View.GONE);
                PullToRefreshListView.UPDATE_IN_PROGRESS = false;
                MyCommonUtils.setBackgroundLatest(newsListView, getListViewRoundedBG());
            } else {
                newsListView.onRefreshComplete();
            }
            int firstScrollPosition = 0;
            if (newsListView.getChildCount() > 0) {
                firstScrollPosition = newsListView.getFirstVisiblePosition();
            }

            // An empty result leaves the empty list shown and saved, and only a toast reports it.
            if (newsListInternal != null && newsListInternal.size() == 0) {
                MyUtils.makeToast(ctx, MyCommonUtils.getStringResByName(ctx, "no_news_error"));
            }
        }
    }

}
