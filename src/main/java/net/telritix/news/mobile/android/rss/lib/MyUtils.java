/*
 * Collects static helpers for an RSS news reader: date parsing and Arabic month substitution,
 * news-list ordering and trimming, title word counting, MD5 hashing, theme and widget layout
 * lookup from the "settings" preferences, toasts, and a background usage report. The news-list
 * helpers work as a pair: trimAndSortNewsList sorts in place with one of the two comparators and
 * then calls trimNewsList, which cuts from the tail, so what survives depends on the sort chosen.
 * getCurrentNewsTopics relies on sortByComparator handing back a LinkedHashMap. Shared state is
 * the months table and the two comparator instances, all set during static initialization.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.telritix.news.mobile.android.lib.R;

public class MyUtils {

	/**
	 * Maps English three-letter month abbreviations to Arabic month names for toArabicDate; keys
	 * are case-sensitive, so "jan" or "JAN" would not match.
	 */
	public static HashMap<String, String> months;
	static {
		months = new HashMap<String, String>() {
			{
				put("Jan", "يناير");
				put("Feb", "فبراير");
				put("Mar", "مارس");
				put("Apr", "ابريل");
				put("May", "مايو");
				put("Jun", "يونيو");
				put("Jul", "يوليو");
				put("Aug", "اغسطس");
				put("Sep", "سبتمبر");
				put("Oct", "اكتوبر");
				put("Nov", "نوفمبر");
				put("Dec", "ديسمبر");
			}
		};
	}
	
	// Important news weigh 2, news matching the user's interests weigh 1; heavier first
	public static Comparator<NewsItem> newsListImportanceComparetor = new Comparator<NewsItem>() {

		// Scores each item as 2 if important plus 1 if in the user's interests, giving 0 to 3. For
		// example an important item outside the interests (2) sorts before an interest-only item
		// (1), and equal scores compare as 0, so the stable Collections.sort keeps their incoming
		// order.
		public int compare(NewsItem o1, NewsItem o2) {
			//O1
			long o1Weight;
			
			if(o1.isImportant) {
				o1Weight = 2;
			} else {
				o1Weight = 0;
			}
			
			if(o1.isInUsersInterests) {
				o1Weight += 1;
			}
			
			//O2
			long o2Weight;
			
			if(o2.isImportant) {
				o2Weight = 2;
			} else {
				o2Weight = 0;
			}
			
			if(o2.isInUsersInterests) {
				o2Weight += 1;
			}
			

			// Returns 1 when o1 is lighter, which places heavier items first.
			return (o1Weight < o2Weight ? 1 : (o1Weight == o2Weight ? 0 : -1));
		}

	};
	
	// Newest first
	public static Comparator<NewsItem> newsListComparetor = new Comparator<NewsItem>() {

		// Equal timestamps compare as 0, so under Collections.sort they keep their prior relative
		// order.
		public int compare(NewsItem o1, NewsItem o2) {
			long o1TS = o1.timestamp;
			long o2TS = o2.timestamp;

			return (o1TS < o2TS ? 1 : (o1TS == o2TS ? 0 : -1));
		}

	};	

	/**
	 * Tries each pattern in turn with an English-locale parser and returns the first successful
	 * parse. The input is trimmed first, so a null string fails with NullPointerException; if no
	 * pattern matches, IllegalArgumentException is thrown. Example: "Tue, 10 Jun 2014 08:00:00
	 * +0300" fails the three leading patterns, which expect digits first, then matches "EEE, dd
	 * MMM yyyy HH:mm:ss Z" with the offset applied.
	 */
	public static Date extractTimestampInput(String strDate)
			throws IllegalArgumentException {
		SimpleDateFormat sdf;
		strDate = strDate.trim();

		for (String p : Arrays.asList("yyyy-MM-dd HH:mm:ss.SSS",
				"dd MMM yyyy HH:mm:ss 'GMT'", "dd MMM yyyy HH:mm:ss",
				// zoned before zone-less: parse() takes a prefix and would drop the offset
				"EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss z",
				"EEE, dd MMM yyyy HH:mm:ss", "EEE, d MMM yyyy hh:mm:ss",
				"EEE, dd MMM yyyy HH:mm:ss 'GMT'",
				"EEE, dd MMM yyyy HH:mm:ss '+0000'",
				"MMM dd, yyyy hh:mm:ss a", "MMM dd, yyyy HH:mm:ss Z",
				"MM/dd/yyyy hh:mm a", "MM/dd/yyyy hh:mm:ss a"

		)) {

			// A new parser is built for each pattern, and none is shared between calls;
			// SimpleDateFormat instances are not thread-safe.
			sdf = new SimpleDateFormat(p, Locale.ENGLISH);
			MyLogger.d("SOSO", "Date Format:" + p
					+ " DATE:" + strDate);

			try {
				// parse succeeds on a matching leading prefix and ignores trailing text, which is
				// why pattern order decides the result.
				return sdf.parse(strDate);

			} catch (ParseException e) {
				// Try the next format
			} catch (IllegalArgumentException e) {
				// This exception is only printed; the loop still goes on to the next pattern.
				e.printStackTrace();
			}

		}

		MyLogger.d("SOSO", "--Date Format: Unparsable DATE:" + strDate);
		// Reached only after every pattern has failed.
		throw new IllegalArgumentException("Invalid input for date. Given '"
				+ strDate + "'");
	}
	
	/**
	 * True only when the system reports an active network that is connected; no active network
	 * (null) gives false.
	 */
	public static boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Reads the stream line by line into a map whose keys are the lowercased, trimmed lines and
	 * whose values are all 1. Duplicate lines collapse into one key and line order is lost. Read
	 * errors propagate as the declared Exception.
	 */
	public static Map<String, Integer> inputStreamToHashTable(
			InputStream inputStream) throws Exception {

		Map<String, Integer> wordsList = new HashMap<String, Integer>();
		InputStreamReader is = new InputStreamReader(inputStream);

		BufferedReader br = new BufferedReader(is);

		String read = br.readLine();

		while (read != null) {
			MyLogger.d("SOSO", "ISTHT:" + read);
			wordsList.put(read.toLowerCase().trim(), 1);

			read = br.readLine();
		}

		// Closing the BufferedReader also closes the wrapped reader and the caller's stream, so
		// that stream cannot be reused afterwards.
		br.close();
		is.close();

		return wordsList;
	}
	
	/**
	 * Applies the same line normalization as inputStreamToHashTable, but keeps file order and
	 * duplicates in a list.
	 */
	public static ArrayList<String> inputStreamToFileOrderList(
			InputStream inputStream) throws Exception {

		ArrayList<String> wordsList = new ArrayList<String>();
		InputStreamReader is = new InputStreamReader(inputStream);

		BufferedReader br = new BufferedReader(is);

		String read = br.readLine();

		while (read != null) {
			MyLogger.d("SOSO", "ISTHT:" + read);
			wordsList.add(read.toLowerCase().trim());

			read = br.readLine();
		}

		br.close();
		is.close();

		return wordsList;
	}	
	

	/**
	 * Counts how often each word appears across all titles and returns the words ordered by count,
	 * highest first. Example: "Oil prices rise" and "Oil exports rise" give rise=2, oil=2,
	 * prices=1, exports=1. The reverse-ordered TreeMap iterates rise, prices, oil, exports, and
	 * the stable count sort yields rise, oil, prices, exports, so equal counts stay in reverse
	 * alphabetical order.
	 */
	public static LinkedHashMap getCurrentNewsTopics(List<NewsItem> savedNewsList) {
		TreeMap wordCounter = new TreeMap<String, Integer>(
				Collections.reverseOrder());

		for (NewsItem newsItem : savedNewsList) {
			// Splits on single spaces only, so other whitespace stays inside a token.
			String ss[] = newsItem.title.split(" ");

			for (String s : ss) {
				// Quote marks, colons, guillemets, commas and periods become spaces; trim then
				// removes only those at the ends.
				s = s.replaceAll("\"|\\:|«|»|'|,|”|“|\\.", " ").toLowerCase()
						.trim();

				// Tokens of one or two characters after cleaning are not counted.
				if (s.length() > 2) {
					Integer oldValue = (Integer) wordCounter.get(s);

					if (oldValue != null) {
						wordCounter.put(s, new Integer(oldValue.intValue() + 1));
					} else {
						wordCounter.put(s, 1);
					}
				}
			}
		}

		// The cast holds because sortByComparator builds a LinkedHashMap.
		return (LinkedHashMap) sortByComparator(wordCounter);
	}

	/**
	 * Sorts the map's entries by Integer value, highest first, and copies them into a
	 * LinkedHashMap so iteration follows that order. Non-Integer values fail with
	 * ClassCastException. The sort is stable, so equal values keep the input map's iteration
	 * order.
	 */
	public static Map sortByComparator(Map unsortMap) {

		List list = new LinkedList(unsortMap.entrySet());

		// sort list based on comparator
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				int o1Int = ((Integer) ((Map.Entry) (o1)).getValue()).intValue();
				int o2Int = ((Integer) ((Map.Entry) (o2)).getValue()).intValue();

				return (o1Int < o2Int ? 1 : (o1Int == o2Int ? 0 : -1));
			}
		});

		// put sorted list into map again
		// LinkedHashMap make sure order in which keys were inserted
		Map sortedMap = new LinkedHashMap();
		// Insertion order here is the sorted order the caller reads back.
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}

	/**
	 * Replaces the first English month abbreviation found in the string with its Arabic name and
	 * stops, so at most one month is translated. For example "10 Jun 2014 08:00" has only "Jun"
	 * swapped. Keys are checked in HashMap order, and a string with no listed abbreviation comes
	 * back unchanged.
	 */
	public static String toArabicDate(String date) {
		Object[] monthsArr = months.keySet().toArray();

		for (Object k : monthsArr) {
			if (date.contains((String) k)) {
				date = date.replace((String) k, months.get(k));
				break;
			}
		}

		return date;
	}

	/**
	 * Opens NoInternetActivity as a new screen rather than showing a dialog.
	 */
	public static void showNoInternetConnectionDialog(final Context ctx) {

		Intent noInternetActivity = new Intent(ctx, NoInternetActivity.class);
		ctx.startActivity(noInternetActivity);

	}

	/**
	 * Returns the MD5 digest of the input's bytes, taken in the platform default charset, as 32
	 * lowercase hex characters.
	 */
	public static String hashString(String input)
			throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");

		md.reset();
		byte[] buffer = input.getBytes();
		md.update(buffer);
		byte[] digest = md.digest();

		return getHex(digest);
	}

	/**
	 * Output is twice as long as the input. A Byte formatted with %02x is treated as unsigned
	 * within its own width, so (byte)-1 yields "ff" and 0x0A yields "0a".
	 */
	public static String getHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			result.append(String.format("%02x", b)); // two hex digits per byte
		}
		return result.toString();
	}

	public static void setPreferenceFontFace(final Context ctx,
			Preference prefObj) {

		MyCommonUtils.getCurrentTypeface(ctx, false);

	}

	/**
	 * Shows a short toast built from the custom_toast layout instead of the default view; the text
	 * view gets the app's current typeface before the text is set.
	 */
	public static void makeToast(Context ctx, String msg) {

		// Make a toast
		LayoutInflater inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toastLayout = inflater.inflate(R.layout.custom_toast, null);

		TextView toastText = (TextView) toastLayout.findViewById(R.id.toast_text_1);
		Toast toast = new Toast(ctx);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(toastLayout);

		toastText.setTypeface(MyCommonUtils.getCurrentTypeface(ctx, false));
		toastText.setText(msg);
		toast.show();

	}

	/**
	 * Reads the theme as a style resource id stored as a string under "themeSelection", applies
	 * it, and returns it. A missing entry falls back to the white theme, and a non-numeric value
	 * throws NumberFormatException. setTheme only affects views created afterwards, so this must
	 * run before the activity inflates its layout.
	 */
	public static int updateThemeFromPreference(Activity activity,
			SharedPreferences mPrefsL) {
		int currentTheme = Integer.valueOf(mPrefsL.getString("themeSelection",
				String.valueOf(R.style.WhiteThemeAR)));
		activity.setTheme(currentTheme);
		MyLogger.d("SOSO", "LOADED THEME:" + currentTheme + R.style.BlackThemeAR);

		return currentTheme;
	}
	
	/**
	 * Only the white theme id selects row_white; any other stored id gets row_black.
	 */
	public static int getWidgetRowLayoutByTheme(Context ctxt) {
		SharedPreferences mPrefs = ctxt.getSharedPreferences("settings", Context.MODE_PRIVATE);

		int currentTheme = Integer.valueOf(mPrefs.getString("themeSelection",
				String.valueOf(R.style.WhiteThemeAR)));
		int rowLayoutId = R.layout.row_black;

		if (currentTheme == R.style.WhiteThemeAR) {
			rowLayoutId = R.layout.row_white;
		}
		
		return rowLayoutId;
	}	

	/**
	 * Uses the same theme test as getWidgetRowLayoutByTheme, choosing between the white and black
	 * whole-widget layouts.
	 */
	public static int getWidgetLayoutByTheme(Context ctxt) {
		SharedPreferences mPrefs = ctxt.getSharedPreferences("settings", Context.MODE_PRIVATE);

		int currentTheme = Integer.valueOf(mPrefs.getString("themeSelection",
				String.valueOf(R.style.WhiteThemeAR)));
		int widgetLayoutId = R.layout.widget_black;

		if (currentTheme == R.style.WhiteThemeAR) {
			widgetLayoutId = R.layout.widget_white;
		}
		
		return widgetLayoutId;
	}

	/**
	 * Caps the list in place at Constants.MAX_SAVED_NEWS, or at the low-memory limit on devices
	 * flagged low-memory, by removing items from the end. trimAndSortNewsList sorts first, so the
	 * tail holds the oldest or lightest items. Example: with a cap of 100 and 130 items, the last
	 * 30 go; a list at or under the cap is untouched.
	 */
	public static void trimNewsList(List<NewsItem> tobeSavedNewsList, Context ctx) {
		MyLogger.d("SOSO", "IN trimNewsList");
		int MAX_SIZE = Constants.MAX_SAVED_NEWS;
		
		if(MyCommonUtils.isLowMemClass(ctx)) {
			MAX_SIZE = Constants.MAX_SAVED_NEWS_LOW_MEMORY;
		}
		
		MyLogger.d("SOSO",
				" NEWS TRIMMING: MAX SIZE:" + MAX_SIZE + " LIST SIZE:"
						+ tobeSavedNewsList.size());
		if (tobeSavedNewsList.size() > MAX_SIZE) {
			// Drop items from the end of the list
			while (tobeSavedNewsList.size() > MAX_SIZE) {
				MyLogger.d("SOSO", "REMOVED BY TRIM:"
						+ tobeSavedNewsList.get(tobeSavedNewsList.size() - 1).title
						+ " "
						+ tobeSavedNewsList.get(tobeSavedNewsList.size() - 1).postdatelabel);
				tobeSavedNewsList.remove(tobeSavedNewsList.size() - 1);
			} // End of While
			MyLogger.d("T_WIDGET", "Triming LIST - SIZE:"
					+ tobeSavedNewsList.size());
		} // End of IF
	}

	/**
	 * Sorts the list in place, newest first or by importance weight, then trims it to the
	 * saved-news cap, so the kept items are the top of the chosen order. A null or empty list is
	 * only logged.
	 */
	public static void trimAndSortNewsList(List<NewsItem> tobeSavedNewsList, Context ctx, boolean sortByIMportance) {
		MyLogger.d("SOSO", "trimAndSortNewsList SORTING NEWS LIST");
		
		if (tobeSavedNewsList != null && tobeSavedNewsList.size() > 0) {
			MyLogger.d("SOSO", "NEWS LIST SIZE B4 SORT/TRIM: "
					+ tobeSavedNewsList.size());
			MyLogger.d("SOSO",
					"FIRST ITEM B4 SORTING:" + tobeSavedNewsList.get(0).title
							+ " " + tobeSavedNewsList.get(0).postdatelabel);

			// Both comparators go through the stable Collections.sort, so ties keep their incoming
			// order.
			if(!sortByIMportance) {
				Collections.sort(tobeSavedNewsList, newsListComparetor);	
			} else {
				Collections.sort(tobeSavedNewsList, newsListImportanceComparetor);	
			}

			MyLogger.d("SOSO",
					"FIRST ITEM AFTER SORTING:"
							+ tobeSavedNewsList.get(0).title + " "
							+ tobeSavedNewsList.get(0).postdatelabel);

			MyLogger.d("SOSO", "TRIMMING SORTED NEWS LIST ");
			// Must follow the sort, since trimming drops items from the tail.
			trimNewsList(tobeSavedNewsList, ctx);

			MyLogger.d("SOSO",
					"FIRST ITEM AFTER TRIMMING:" + tobeSavedNewsList.get(0).title
							+ " " + tobeSavedNewsList.get(0).postdatelabel);

		} else {
			MyLogger.d("SOSO", "CAN'T SORT, TRIM - EMPTY LIST");
		}
	}
	
	/**
	 * Reports a user action on a news item to a remote endpoint from a new background thread and
	 * returns without waiting for the request.
	 */
	public static void logNewsActivity(final Context context, final NewsItem newsItem, final String activityType) {
		// Keeps network work off the calling thread, which may be the main thread; newer Android
		// versions throw NetworkOnMainThreadException for network access there.
		Thread t = new Thread() {
			public void run() {
				String URL = "http://api.news-service.example/nuzi-push.php?";

				// Source name, article URL and title are percent-encoded with Uri.encode. The
				// country value, hash id, timestamp and action type are appended as they are.
				URL += "country=" + MyCommonUtils.getStringResByName(context, "country");
	
				URL += "&source_name=" + Uri.encode(newsItem.sourceName);
				URL += "&news_id=" + newsItem.hashId;
				URL += "&timestamp=" + newsItem.timestamp;
				URL += "&url=" + Uri.encode(newsItem.url);
				URL += "&title=" + Uri.encode(newsItem.title);
				URL += "&action_type=" + activityType;

				// callhash below is the MD5 of callid, then the app name text, then this salt,
				// which is the country string resource followed by a fixed suffix.
				String hashSalt = MyCommonUtils.getStringResByName(context, "country");
				hashSalt = hashSalt.concat("API_SECRET_PLACEHOLDER");

				
				String callid = MyCommonUtils.getPhoneID(context);
				// CALLID and CALL_HASH
				try {
					// If MD5 is unavailable, both callid and callhash are left out and the request
					// is still sent without them.
					URL += "&callid=" + callid + "&callhash=" + MyUtils.hashString(callid + "Sample Mobile App" + hashSalt);
				} catch (NoSuchAlgorithmException e1) {
					e1.printStackTrace();
				}

				MyLogger.d("SOSO", "JSN: API_URL:" + URL);
				MyCommonUtils.sendAPIContent(URL);
			}
		};

		t.start();
	}

}
