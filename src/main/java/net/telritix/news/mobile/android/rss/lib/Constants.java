/*
 * Collects shared values as interface fields, which are implicitly public static final: asset font
 * paths for English and Arabic, default colors, a weather page URL template, news API endpoints,
 * preference and table names, log tags, user-agent strings, saved-news limits, analytics event
 * names, intent-name suffixes and fragment class names. Every field here is a String or primitive
 * initialised with a literal, so each is a compile-time constant that javac copies into the
 * classes that read it. After changing a value, every class that uses it must be recompiled, or it
 * keeps the old value.
 */
package net.telritix.news.mobile.android.rss.lib;

public interface Constants {
   // START-Configurable
   public static final String APP_LOGO_DRAWABLE_NAME = "app_logo";

   /**
    * These values are short names ("fbapp_id", "admob_id"), not the IDs themselves.
    */
   public static final String FACEBOOK_ID = "fbapp_id";
   public static final String ADMOB_ID = "admob_id";

   public static final String EN_FONT_LIGHT_PATH = "fonts/archivo_narrow_regular.ttf";
   public static final String EN_FONT_BOLD_PATH = "fonts/archivo_narrow_bold.ttf";
   public static final String TOPICS_DEFAULT_COLOR = "#2888cc";
   /**
    * The query carries the literal token __LOCATION__, which stands where a location belongs in
    * the request.
    */
   public static final String WEATHER_URL = "http://i.wund.com/cgi-bin/findweather/getForecast?query=__LOCATION__&apiref=YOUR_API_REF";

   public static final String AR_FONT_LIGHT_PATH = "fonts/ge_ss_two_light.otf";
   public static final String AR_FONT_BOLD_PATH = "fonts/ge_ss_two_medium.otf";

   public static final String NEWS_DEFAULT_COLOR_1 = "#A1AE4B";
   public static final String NEWS_DEFAULT_COLOR_2 = "#B8C756";

   /**
    * Unlike the hex colors above, this holds a name and not a color code.
    */
   public static final String NEWS_BG_DEFAULT_COLOR = "news_bg_color_default";

   // END-Configurable

   public static final String FIRST_TIME_TUTORIAL_FLAG_NAME = "RUNB4-5";
   public static final String LANGUAGE_PREFIX_SETTING_NAME = "LANGUAGE_PREFIX";
   // DEBUG CONSTANTS
   public static final String DEBUG_TAG2 = "SOSO";
   public static final String WIDGET_DEBUG_TAG = "T_WIDGET";

   /**
    * One user agent names the app, and the other has the format of a desktop browser string.
    */
   public static final String TELRITIX_UA = "Newsreader Mobile App";
   public static final String RSS_UA = "Mozilla/5.0 (Windows NT 6.0; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0";

   /**
    * Caps on saved news: 2000 normally, 250 on devices treated as low on memory.
    */
   public static final int MAX_SAVED_NEWS = 2000;
   public static final int MAX_SAVED_NEWS_LOW_MEMORY = 250;

   public static final String secret = "YOUR_SECRET";
   public static final boolean DEBUG_MODE = true;
   public static final String NEWS_DATA_API_PULL_URL = "http://api.newsreader.example/nuzi-pull.php?";
   public static final String NEWS_DATA_API_PUSH_URL = "http://api.newsreader.example/nuzi-push.php?";
   
   public static final int LESS_THAN_IS_LOW_MEMORY_DEVICE = 24;
   /**
    * Each suffix starts with a dot, so that it can be joined to a prefix to form a dotted name.
    */
   public static final String INTENT_SHOWNEWS_POSTFIX = ".ShowNewsActivity";
   public static final String INTENT_WIDGET_SORT_CLICK_POSTFIX = ".WIDGET_BUTTON_SORT";
   public static final String INTENT_TAZBEETNEWSACTIVITY_POSTFIX = ".TelritixNewsActivity";

   /**
    * Table names for the user's topics and for notification topics.
    */
   public static final String USER_TOPICS_TABLE = "TOPICS";
   public static final String NOTIFICATION_TOPICS_TABLE = "NOTIFICATION_TOPICS";

   public static final String NEWS_ACTIVITY_SHARE = "SHARE";
   public static final String NEWS_ACTIVITY_CLICK = "CLICK";

   /**
    * Event category names sent with analytics events.
    */
   public static final String EVENT_ENVIRONMENT_DATA = "EVENT_ENVIRONMENT_DATA";
   public static final String EVENT_UI_CLICKS = "EVENT_UI_CLICKS";
   public static final String EVENT_APP_PERSONALIZATION = "EVENT_APP_PERSONALIZATION";
   public static final String EVENT_CONTENT_AND_INTERESTS = "EVENT_CONTENT_AND_INTERESTS";

   // Start Fragment Class Names
   public static final String NEWS_FRAGMENT_NAME = "net.telritix.news.mobile.android.rss.lib.fragments.NewsFragment";
   /**
    * Fully qualified class names are held as plain strings, so moving or renaming a fragment class
    * is not caught by the compiler, and these must be updated by hand.
    */
   public static final String WEATHER_FRAGMENT_NAME = "net.telritix.news.mobile.android.rss.lib.fragments.WeatherFragment";
   public static final String TOPICS_FRAGMENT_NAME = "net.telritix.news.mobile.android.rss.lib.fragments.TopicsFragment";
   // End Fragment Class Names ....

}
