/*
 * Shows news items grouped by topic words in an expandable list. onCreateView inflates the layout,
 * paints the background from the saved "topics_color" and calls refreshTopics, which uses the
 * static isLoading flag to block overlapping loads and starts GetNewsByTopicsBGTask. The task
 * takes the user's checked topics from the database or, if there are none, picks up to ten
 * frequent title words that are not in a language-specific stopword list. It then files each news
 * item under every topic its lowercased title contains. onPostExecute builds the adapter in topic
 * order, or shows the add-topics button when no topic was found.
 */
package net.telritix.news.mobile.android.rss.lib.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.MyAbstractAsyncTask;
import net.telritix.news.mobile.android.rss.lib.MyCommonUtils;
import net.telritix.news.mobile.android.rss.lib.MyLogger;
import net.telritix.news.mobile.android.rss.lib.MyUtils;
import net.telritix.news.mobile.android.rss.lib.NewsItem;
import net.telritix.news.mobile.android.rss.lib.ServiceCommon;
import net.telritix.news.mobile.android.rss.lib.SourcesSqliteDBHelper;
import net.telritix.news.mobile.android.rss.lib.TopicsActivity;
import net.telritix.news.mobile.android.rss.lib.adapters.TopicsExpandableListAdapter;

public class TopicsFragment extends Fragment {

	/**
	 * Static, so all instances share it. newInstance sets it, onCreateView replaces it with the
	 * container's context, and the background task reads it.
	 */
	private static Context ctx = null;

	/**
	 * Ordered with the largest Long key first because of Collections.reverseOrder(); onCreateView
	 * clears it.
	 */
	public static TreeMap<Long, NewsItem> newsReverseSortedMap = new TreeMap<Long, NewsItem>(
				Collections.reverseOrder());

	private ExpandableListView topicsListView = null;

	TopicsExpandableListAdapter topicsListAdapter = null;

	SharedPreferences mPrefs = null;

	/**
	 * Static inflated view read by refreshTopics, showAddTopics and onPostExecute, so onCreateView
	 * must run before any of them.
	 */
	private static ViewGroup root = null;

	RelativeLayout topicsMainLayout = null;

	LinearLayout addTopicsLLButton = null;

	HashMap<String, Integer> selectedNewsTopics = null;

	/**
	 * Its insertion order becomes the header order of the list, so any reordering must happen
	 * before onPostExecute reads it.
	 */
	LinkedHashMap<String, Integer> filteredSelectedTopics = null;

	/**
	 * When true, the next onResume skips the refresh; onResume then sets it back to false.
	 */
	public static boolean lastCalledActivityIsShowNews = false;

	int userSelectedTopicsCount = 0;

	Typeface face = null;
	/**
	 * Static guard against overlapping loads. refreshTopics sets it; the task clears it on an
	 * empty result or after a successful post; onResume and onDestroy also clear it.
	 */
	public static boolean isLoading = false;

	/**
	 * The context is kept in the static field rather than in an arguments bundle.
	 */
	public static Fragment newInstance(Context context) {
		TopicsFragment fragment = new TopicsFragment();
		ctx = context;

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
				Bundle savedInstanceState) {
		// Inflated with a null parent, so the view is not attached here; the fragment machinery
		// attaches the returned view.
		root = (ViewGroup)inflater.inflate(R.layout.fragment_topics, null);
		ctx = container.getContext();

		face = MyCommonUtils.getCurrentTypeface(ctx, false);

		mPrefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);

		// Falls back to the given hex colour when no colour has been saved.
		Drawable layoutBG = getTopicsLayoutGradientBG(mPrefs.getInt(
					"topics_color", Color.parseColor("#2888cc")));

		lastCalledActivityIsShowNews = false;

		topicsListView = (ExpandableListView)root.findViewById(R.id.topicsListView);
		// This local variable, not the field of the same name, receives the background.
		RelativeLayout topicsMainLayout = (RelativeLayout)root.findViewById(
					R.id.topicsMainLayout);

		LinearLayout newsLoadingLayout = (LinearLayout)root.findViewById(
					R.id.newsLoading);
		addTopicsLLButton = (LinearLayout)root.findViewById(R.id.addTopicsLLButton);

		MyCommonUtils.setBackgroundLatest(topicsMainLayout, layoutBG);

		TextView loadingTextView = (TextView)root.findViewById(R.id.loadingTextView);
		loadingTextView.setTypeface(face);

		newsReverseSortedMap.clear();

		// onResume later clears isLoading and, unless lastCalledActivityIsShowNews is set, calls
		// refreshTopics again.
		refreshTopics();

		addTopicsLLButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent topicsActivity = new Intent(ctx, TopicsActivity.class);
				startActivity(topicsActivity);

				MyCommonUtils.logAnalyticsEvent(ctx, "EVENT_UI_CLICKS",
							"SPECIFY_INTERESTS_CLICKED", "", 0L);
			}
		});

		return root;
	}

	public void refreshTopics() {
		if(isLoading) {
			MyLogger.d("SOSO", "TOPICS LOADING IN-PROGRESS: ignoring REFRESH ");
		} else {
			isLoading = true;

			LinearLayout loadingLayout = (LinearLayout)root.findViewById(R.id.newsLoading);
			topicsListView = (ExpandableListView)root.findViewById(R.id.topicsListView);

			// Sets the indicator positions before the data arrives, so the list is aligned when
			// the adapter is attached.
			alignGroupIndictor();
			new GetNewsByTopicsBGTask().execute(root);

			// onPostExecute hides this again once the load finishes.
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	public void showAddTopics() {
		addTopicsLLButton.setVisibility(View.VISIBLE);

		TextView chooseInterestsTV = (TextView)root.findViewById(R.id.chooseInterestsTV);
		chooseInterestsTV.setTypeface(face);
	}

	/**
	 * Shifts the HSV value up by 0.001 and uses the same colour for both gradient stops, so the
	 * fill is effectively flat. The radii are x,y pairs for top-left, top-right, bottom-right and
	 * bottom-left, so only the top-right corner is rounded, by 10 px.
	 */
	public GradientDrawable getTopicsLayoutGradientBG(int initColor) {
		int[] colors = null;
		float[] hsv;

		hsv = new float[3];
		Color.colorToHSV(initColor, hsv);
		hsv[2] += 0.001f;
		int brighterColor = Color.HSVToColor(hsv);
		colors = new int[] { brighterColor, brighterColor };

		GradientDrawable newGradient = new GradientDrawable(
					GradientDrawable.Orientation.TL_BR, colors);
		newGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		newGradient.setCornerRadii(new float[] { 0, 0, 10, 10, 0, 0, 0, 0 });

		return newGradient;
	}

	/**
	 * Picks the indicator width from the screen density, defaulting to 96. With DENSITY_HIGH and a
	 * scaledDensity of 1.5 (truncated to 1), startBound = 50 + 20 = 70 and endBound = 20. On a 720
	 * px left-to-right screen this gives bounds from 650 to 700.
	 */
	public void alignGroupIndictor() {

		if(topicsListView != null) {

			int startBound = 0;
			int endBound = 0;
			int screenWidth = MyCommonUtils.getScreenWidth(ctx);
			float scaleFactor = getResources().getDisplayMetrics().scaledDensity;
			int groupIndicatorWidth = 96;

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			switch(metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:

				groupIndicatorWidth = 26;

				break;

			case DisplayMetrics.DENSITY_MEDIUM:

				groupIndicatorWidth = 33;

				break;

			case DisplayMetrics.DENSITY_HIGH:

				groupIndicatorWidth = 50;

				break;

			case DisplayMetrics.DENSITY_XHIGH:

				groupIndicatorWidth = 66;

				break;

			case DisplayMetrics.DENSITY_XXHIGH:

				groupIndicatorWidth = 96;

				break;

			}

			startBound = groupIndicatorWidth
						+ (((int)scaleFactor) * 20);
			endBound = startBound - groupIndicatorWidth;

			// setIndicatorBoundsRelative exists only from API 18, so older versions use absolute
			// bounds.
			if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

				// For right-to-left layouts the width is replaced by twice the indicator width.
				// With the high-density numbers this gives 100, so the bounds run from 30 to 80
				// near the left edge.
				if(MyCommonUtils.isAppLangRTL(ctx)) {

					if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN) {
						screenWidth = groupIndicatorWidth * 2;
					} else {
						screenWidth = groupIndicatorWidth * 2;
					}

				}

				topicsListView.setIndicatorBounds(screenWidth - startBound,
							screenWidth - endBound);

			} else {
				// Relative bounds follow the layout direction, so start and end are swapped for
				// right-to-left.
				if(MyCommonUtils.isAppLangRTL(ctx)) {
					topicsListView.setIndicatorBoundsRelative(screenWidth
								- endBound, screenWidth - startBound);
				} else {
					topicsListView.setIndicatorBoundsRelative(screenWidth
								- startBound, screenWidth - endBound);
				}

			}

		}

	}

	@Override
	public void onResume() {
		// Clears the guard so this refresh is not ignored because of an earlier, unfinished task.
		isLoading = false;
		MyLogger.d("SOSO", "TOPICS FRAGMENT IN RESUME");
		if(!lastCalledActivityIsShowNews) {
			refreshTopics();
		}

		lastCalledActivityIsShowNews = false;

		super.onResume();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Screen width changes on rotation, so the bounds are worked out again.
		alignGroupIndictor();
	}

	@Override
	public void onDestroy() {
		isLoading = false;
		super.onDestroy();
	}

	/**
	 * Returns a map from topic to matching items, or null when there are no topics at all.
	 */
	private class GetNewsByTopicsBGTask extends MyAbstractAsyncTask {
		private ProgressDialog progressDialog;
		private boolean isAlistRefresh = false;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected HashMap<String, List<NewsItem>> doInBackground(Object... params) {

			View root = (View)params[0];
			List<NewsItem> newsList = new ArrayList<NewsItem>();

			// refreshTopics passes only the root, so isAlistRefresh stays false.
			if(params.length == 2) {
				isAlistRefresh = (Boolean)params[1];
			}

			newsList = ServiceCommon.loadNewsList(ctx);
			SourcesSqliteDBHelper myDbHelper = new SourcesSqliteDBHelper(ctx);
			// Closed on both return paths below.
			myDbHelper.openDataBase();

			String appLanguage = MyCommonUtils.getAppLanguage(ctx);

			Map excludesListMap = null;

			try {

				if("ar".equals(appLanguage)) {
					excludesListMap = MyUtils.inputStreamToHashTable(ctx
								.getResources().openRawResource(R.raw.ar_stopwords));
				} else {
					excludesListMap = MyUtils.inputStreamToHashTable(ctx
								.getResources().openRawResource(R.raw.en_stopwords));
				}

			} catch(Exception e) {
				e.printStackTrace();
			}

			// Topics the user has checked; their count decides between user topics and automatic
			// ones.
			selectedNewsTopics = myDbHelper.getUserCheckedTopics("TOPICS");

			userSelectedTopicsCount = selectedNewsTopics.size();

			MyLogger.d("SOSO", "userSelectedTopicsCount:" + userSelectedTopicsCount);

			filteredSelectedTopics = new LinkedHashMap<String, Integer>();

			if(userSelectedTopicsCount == 0) {
				LinkedHashMap<String, Integer> wordCounterSorted = null;

				boolean wordOkay = false;

				wordCounterSorted = MyUtils.getCurrentNewsTopics(newsList);

				if(wordCounterSorted != null && wordCounterSorted.size() > 0) {
					MyLogger.d("SOSO", "All news topics count:"
								+ wordCounterSorted.size());

					int counter = 0;
					int maxTopic = 0;

					// Only accepted words count toward this limit of ten, so the loop may scan
					// more than ten entries.
					maxTopic = 10;

					for(String wordKey : wordCounterSorted.keySet()) {

						if(counter >= maxTopic) {
							break;
						}

						// Words of two characters or fewer are never chosen.
						if(wordKey.length() > 2) {

							if(!"ar".equals(appLanguage)) {
								wordOkay = !excludesListMap.containsKey(wordKey);
							} else {

								// Arabic: also reject words whose prefixed or unprefixed forms are stopwords
								wordOkay = (!excludesListMap.containsKey("ي"
											+ wordKey)
											&& !excludesListMap.containsKey("و"
														+ wordKey)
											&& !excludesListMap.containsKey(wordKey
														.substring(1)) && !excludesListMap
											.containsKey(wordKey));

							}

						} else {
							wordOkay = false;
						}

						if(wordOkay) {
							filteredSelectedTopics
										.put(wordKey, wordCounterSorted.get(wordKey));
							counter++;
						}

					}

				} else {
					MyLogger.d("SOSO", "No topics extracted from news:"
								+ wordCounterSorted.size());
				}

			} else {
				MyLogger.d("SOSO", "User selected some topics:"
							+ selectedNewsTopics.size());

				// User topics are copied with their stored values.
				filteredSelectedTopics.putAll(selectedNewsTopics);
			}

			// A null result tells onPostExecute to show the add-topics button. isLoading is
			// cleared here because that branch of onPostExecute does not clear it.
			if(filteredSelectedTopics.size() == 0) {
				isLoading = false;
				myDbHelper.close();
				return null;
			}

			MyLogger.d("SOSO", "Filtered topics count:"
						+ filteredSelectedTopics.size());

			// MyUtils.sortByComparator reorders only maps with two or more entries; the cast keeps
			// a LinkedHashMap so the new order carries into the headers.
			if(filteredSelectedTopics != null && filteredSelectedTopics.size() >= 2) {
				filteredSelectedTopics = (LinkedHashMap<String, Integer>)MyUtils.sortByComparator(
							filteredSelectedTopics);
			}

			HashMap<String, List<NewsItem>> clusteredNewsByTopic = null;

			clusteredNewsByTopic = new HashMap<String, List<NewsItem>>();

			// Matching is a plain substring test, so "rain" matches "training day". One item can
			// land under several topics, and a topic with no match gets no key.
			for(NewsItem newsItem : newsList) {
				String newsTitleLC = newsItem.title != null ? newsItem.title.toLowerCase() : null;

				for(String wordKey : filteredSelectedTopics.keySet()) {

					MyLogger.d("SOSO",
								"TOPIC: WORD:"
											+ wordKey.toLowerCase()
											+ " "
											+ String.valueOf(filteredSelectedTopics
														.get(wordKey)) + " " + newsItem.title);

					if((newsItem.title != null)
								&& (newsTitleLC.contains(wordKey.toLowerCase()))) {
						MyLogger.d("SOSO",
									"--TOPIC: WORD:"
												+ wordKey.toLowerCase()
												+ " "
												+ String.valueOf(filteredSelectedTopics
															.get(wordKey)) + " " + newsItem.title);

						// Each topic's list is created the first time one of its items matches.
						if(clusteredNewsByTopic.get(wordKey) == null) {
							clusteredNewsByTopic.put(wordKey,
										new ArrayList<NewsItem>());
						}

						clusteredNewsByTopic.get(wordKey).add(newsItem);

					}

				}

			}
			myDbHelper.close();

			return clusteredNewsByTopic;

		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			View root = (View)progress[0];
		}

		@Override
		protected void onPostExecute(Object result) {

			LinearLayout loadingLayout = (LinearLayout)root.findViewById(
						R.id.newsLoading);

			if(result == null) {

				loadingLayout.setVisibility(View.GONE);
				showAddTopics();

			} else {

				HashMap<String, List<NewsItem>> clusteredNewsByTopic = (HashMap<String, List<NewsItem>>)result;

				// Headers include topics with no matched items, which have no key in
				// clusteredNewsByTopic.
				List<String> headers = Arrays.asList(filteredSelectedTopics.keySet()
							.toArray(new String[0]));

				MyLogger.d(
							"SOSO",
							"TOPICS:"
										+ Arrays.deepToString(filteredSelectedTopics
													.keySet().toArray(new String[0])));

				topicsListAdapter = new TopicsExpandableListAdapter(ctx, headers,
							clusteredNewsByTopic);

				topicsListView.setAdapter(topicsListAdapter);

				topicsListView.setScrollbarFadingEnabled(false);
				topicsListView.setCacheColorHint(Color.TRANSPARENT);
				topicsListView.setFadingEdgeLength(0);

				// False for every task started by refreshTopics, so the loading view is hidden
				// here.
				if(!isAlistRefresh) {
					loadingLayout.setVisibility(View.GONE);
				}

				// With automatic topics the user is invited to choose interests; with chosen
				// topics the button is hidden.
				if(userSelectedTopicsCount == 0) {
					showAddTopics();
				} else {
					addTopicsLLButton.setVisibility(View.GONE);
				}

				isLoading = false;
			}

		}
	}

}
