/*
 * Shows a weather forecast web page inside a fragment, with a loading banner over it and an ad
 * banner below it. onCreateView inflates the layout, colours the background from the
 * "weather_color" preference, sets up the WebView and starts GetWeatherBGTask; onResume starts the
 * task again unless lastCalledActivityIsShowNews is set. On a worker thread the task builds a
 * location query and then the static FINAL_WEATHER_URL, which later runs reuse until a
 * refresh-button call asks for a rebuild. The query comes from the SIM country, then the last
 * network location reverse-geocoded, then a "country" string resource. The static isLoading flag
 * stops a second refreshWeather call while a task is marked running, and MyPictureListener scrolls
 * the page and hides the loading banner once content draws.
 */
package net.telritix.news.mobile.android.rss.lib.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.MyAbstractAsyncTask;
import net.telritix.news.mobile.android.rss.lib.MyCommonUtils;
import net.telritix.news.mobile.android.rss.lib.MyLogger;

/**
 * The static ctx and root are shared by every instance. ctx is replaced by newInstance, by a
 * non-null container in onCreateView and by a non-null context passed to refreshWeather, and the
 * background task and picture listener read whichever was set last.
 */
public class WeatherFragment extends Fragment {
	private static Context ctx = null;
	private static ViewGroup root = null;
	/**
	 * When true at onResume, that one resume skips reloading the page; onResume and onCreateView
	 * both reset it to false afterwards.
	 */
	public static boolean lastCalledActivityIsShowNews = false;
	/**
	 * True from a task's onPreExecute until its onPostExecute, or until onResume or onDestroy
	 * clears it; refreshWeather ignores calls while it is true. Being static, one running task
	 * blocks refreshes from every instance.
	 */
	public static boolean isLoading = false;
	SharedPreferences mPrefs = null;
	
	RelativeLayout topicsMainLayout = null;
	LinearLayout addTopicsLLButton = null;
	Typeface face = null;
	
	WebView myWebView  = null;
	/**
	 * Headers sent with each loadUrl of the weather page; onCreateView puts the Referer entry, and
	 * a repeated put on a later onCreateView only replaces the same key.
	 */
	final Map<String, String> extraHeaders = new HashMap<String, String>();
	
	LinearLayout loadingLayout  = null;
	LinearLayout wAdLayoutContainerLayout  = null;
	LinearLayout weatherWebViewContainerLayout  = null;
	
	/**
	 * Keys are upper-case two-letter country codes and values are the names used as the weather
	 * query; a code not in the map, or an empty one, makes get return null.
	 */
	static HashMap<String, String> COUNTRY_LOOKUP_MAP = new HashMap<String, String>();
	static{
		COUNTRY_LOOKUP_MAP.put("AD", "Andorra");
		COUNTRY_LOOKUP_MAP.put("AE", "UAE");
		COUNTRY_LOOKUP_MAP.put("AF", "Afghanistan");
		COUNTRY_LOOKUP_MAP.put("AG", "Antigua and Barbuda");
		COUNTRY_LOOKUP_MAP.put("AI", "Anguilla");
		COUNTRY_LOOKUP_MAP.put("AL", "Albania");
		COUNTRY_LOOKUP_MAP.put("AM", "Armenia");
		COUNTRY_LOOKUP_MAP.put("AN", "Netherlands Antilles");
		COUNTRY_LOOKUP_MAP.put("AO", "Angola");
		COUNTRY_LOOKUP_MAP.put("AQ", "Antarctica");
		COUNTRY_LOOKUP_MAP.put("AR", "Argentina");
		COUNTRY_LOOKUP_MAP.put("AS", "American Samoa");
		COUNTRY_LOOKUP_MAP.put("AT", "Austria");
		COUNTRY_LOOKUP_MAP.put("AU", "Australia");
		COUNTRY_LOOKUP_MAP.put("AW", "Aruba");
		COUNTRY_LOOKUP_MAP.put("AZ", "Azerbaijan");
		COUNTRY_LOOKUP_MAP.put("BA", "Bosnia and Herzegovina");
		COUNTRY_LOOKUP_MAP.put("BB", "Barbados");
		COUNTRY_LOOKUP_MAP.put("BD", "Bangladesh");
		COUNTRY_LOOKUP_MAP.put("BE", "Belgium");
		COUNTRY_LOOKUP_MAP.put("BF", "Burkina Faso");
		COUNTRY_LOOKUP_MAP.put("BG", "Bulgaria");
		COUNTRY_LOOKUP_MAP.put("BH", "Bahrain");
		COUNTRY_LOOKUP_MAP.put("BI", "Burundi");
		COUNTRY_LOOKUP_MAP.put("BJ", "Benin");
		COUNTRY_LOOKUP_MAP.put("BM", "Bermuda");
		COUNTRY_LOOKUP_MAP.put("BN", "Brunei");
		COUNTRY_LOOKUP_MAP.put("BO", "Bolivia");
		COUNTRY_LOOKUP_MAP.put("BR", "Brazil");
		COUNTRY_LOOKUP_MAP.put("BS", "Bahamas");
		COUNTRY_LOOKUP_MAP.put("BT", "Bhutan");
		COUNTRY_LOOKUP_MAP.put("BV", "Bouvet Island");
		COUNTRY_LOOKUP_MAP.put("BW", "Botswana");
		COUNTRY_LOOKUP_MAP.put("BY", "Belarus");
		COUNTRY_LOOKUP_MAP.put("BZ", "Belize");
		COUNTRY_LOOKUP_MAP.put("CA", "Canada");
		COUNTRY_LOOKUP_MAP.put("CC", "Cocos (Keeling) Islands");
		COUNTRY_LOOKUP_MAP.put("CD", "Congo, The Democratic Republic of the");
		COUNTRY_LOOKUP_MAP.put("CF", "Central African Republic");
		COUNTRY_LOOKUP_MAP.put("CG", "Congo");
		COUNTRY_LOOKUP_MAP.put("CH", "Switzerland");
		COUNTRY_LOOKUP_MAP.put("CI", "C\u00f4te d?Ivoire");
		COUNTRY_LOOKUP_MAP.put("CK", "Cook Islands");
		COUNTRY_LOOKUP_MAP.put("CL", "Chile");
		COUNTRY_LOOKUP_MAP.put("CM", "Cameroon");
		COUNTRY_LOOKUP_MAP.put("CN", "China");
		COUNTRY_LOOKUP_MAP.put("CO", "Colombia");
		COUNTRY_LOOKUP_MAP.put("CR", "Costa Rica");
		COUNTRY_LOOKUP_MAP.put("CU", "Cuba");
		COUNTRY_LOOKUP_MAP.put("CV", "Cape Verde");
		COUNTRY_LOOKUP_MAP.put("CX", "Christmas Island");
		COUNTRY_LOOKUP_MAP.put("CY", "Cyprus");
		COUNTRY_LOOKUP_MAP.put("CZ", "Czech Republic");
		COUNTRY_LOOKUP_MAP.put("DE", "Germany");
		COUNTRY_LOOKUP_MAP.put("DJ", "Djibouti");
		COUNTRY_LOOKUP_MAP.put("DK", "Denmark");
		COUNTRY_LOOKUP_MAP.put("DM", "Dominica");
		COUNTRY_LOOKUP_MAP.put("DO", "Dominican Republic");
		COUNTRY_LOOKUP_MAP.put("DZ", "Algeria");
		COUNTRY_LOOKUP_MAP.put("EC", "Ecuador");
		COUNTRY_LOOKUP_MAP.put("EE", "Estonia");
		COUNTRY_LOOKUP_MAP.put("EG", "Egypt");
		COUNTRY_LOOKUP_MAP.put("EH", "Western Sahara");
		COUNTRY_LOOKUP_MAP.put("ER", "Eritrea");
		COUNTRY_LOOKUP_MAP.put("ES", "Spain");
		COUNTRY_LOOKUP_MAP.put("ET", "Ethiopia");
		COUNTRY_LOOKUP_MAP.put("FI", "Finland");
		COUNTRY_LOOKUP_MAP.put("FJ", "Fiji Islands");
		COUNTRY_LOOKUP_MAP.put("FK", "Falkland Islands");
		COUNTRY_LOOKUP_MAP.put("FM", "Micronesia, Federated States of");
		COUNTRY_LOOKUP_MAP.put("FO", "Faroe Islands");
		COUNTRY_LOOKUP_MAP.put("FR", "France");
		COUNTRY_LOOKUP_MAP.put("GA", "Gabon");
		COUNTRY_LOOKUP_MAP.put("GB", "United Kingdom");
		COUNTRY_LOOKUP_MAP.put("GD", "Grenada");
		COUNTRY_LOOKUP_MAP.put("GE", "Georgia");
		COUNTRY_LOOKUP_MAP.put("GF", "French Guiana");
		COUNTRY_LOOKUP_MAP.put("GH", "Ghana");
		COUNTRY_LOOKUP_MAP.put("GI", "Gibraltar");
		COUNTRY_LOOKUP_MAP.put("GL", "Greenland");
		COUNTRY_LOOKUP_MAP.put("GM", "Gambia");
		COUNTRY_LOOKUP_MAP.put("GN", "Guinea");
		COUNTRY_LOOKUP_MAP.put("GP", "Guadeloupe");
		COUNTRY_LOOKUP_MAP.put("GQ", "Equatorial Guinea");
		COUNTRY_LOOKUP_MAP.put("GR", "Greece");
		COUNTRY_LOOKUP_MAP.put("GS", "South Georgia and the South Sandwich Islands");
		COUNTRY_LOOKUP_MAP.put("GT", "Guatemala");
		COUNTRY_LOOKUP_MAP.put("GU", "Guam");
		COUNTRY_LOOKUP_MAP.put("GW", "Guinea-Bissau");
		COUNTRY_LOOKUP_MAP.put("GY", "Guyana");
		COUNTRY_LOOKUP_MAP.put("HK", "Hong Kong");
		COUNTRY_LOOKUP_MAP.put("HM", "Heard Island and McDonald Islands");
		COUNTRY_LOOKUP_MAP.put("HN", "Honduras");
		COUNTRY_LOOKUP_MAP.put("HR", "Croatia");
		COUNTRY_LOOKUP_MAP.put("HT", "Haiti");
		COUNTRY_LOOKUP_MAP.put("HU", "Hungary");
		COUNTRY_LOOKUP_MAP.put("ID", "Indonesia");
		COUNTRY_LOOKUP_MAP.put("IE", "Ireland");
		COUNTRY_LOOKUP_MAP.put("IL", "Israel");
		COUNTRY_LOOKUP_MAP.put("IN", "India");
		COUNTRY_LOOKUP_MAP.put("IO", "British Indian Ocean Territory");
		COUNTRY_LOOKUP_MAP.put("IQ", "Iraq");
		COUNTRY_LOOKUP_MAP.put("IR", "Iran");
		COUNTRY_LOOKUP_MAP.put("IS", "Iceland");
		COUNTRY_LOOKUP_MAP.put("IT", "Italy");
		COUNTRY_LOOKUP_MAP.put("JM", "Jamaica");
		COUNTRY_LOOKUP_MAP.put("JO", "Jordan");
		COUNTRY_LOOKUP_MAP.put("JP", "Japan");
		COUNTRY_LOOKUP_MAP.put("KE", "Kenya");
		COUNTRY_LOOKUP_MAP.put("KG", "Kyrgyzstan");
		COUNTRY_LOOKUP_MAP.put("KH", "Cambodia");
		COUNTRY_LOOKUP_MAP.put("KI", "Kiribati");
		COUNTRY_LOOKUP_MAP.put("KM", "Comoros");
		COUNTRY_LOOKUP_MAP.put("KN", "Saint Kitts and Nevis");
		COUNTRY_LOOKUP_MAP.put("KP", "North Korea");
		COUNTRY_LOOKUP_MAP.put("KR", "South Korea");
		COUNTRY_LOOKUP_MAP.put("KW", "Kuwait");
		COUNTRY_LOOKUP_MAP.put("KY", "Cayman Islands");
		COUNTRY_LOOKUP_MAP.put("KZ", "Kazakstan");
		COUNTRY_LOOKUP_MAP.put("LA", "Laos");
		COUNTRY_LOOKUP_MAP.put("LB", "Lebanon");
		COUNTRY_LOOKUP_MAP.put("LC", "Saint Lucia");
		COUNTRY_LOOKUP_MAP.put("LI", "Liechtenstein");
		COUNTRY_LOOKUP_MAP.put("LK", "Sri Lanka");
		COUNTRY_LOOKUP_MAP.put("LR", "Liberia");
		COUNTRY_LOOKUP_MAP.put("LS", "Lesotho");
		COUNTRY_LOOKUP_MAP.put("LT", "Lithuania");
		COUNTRY_LOOKUP_MAP.put("LU", "Luxembourg");
		COUNTRY_LOOKUP_MAP.put("LV", "Latvia");
		COUNTRY_LOOKUP_MAP.put("LY", "Libyan Arab Jamahiriya");
		COUNTRY_LOOKUP_MAP.put("MA", "Morocco");
		COUNTRY_LOOKUP_MAP.put("MC", "Monaco");
		COUNTRY_LOOKUP_MAP.put("MD", "Moldova");
		COUNTRY_LOOKUP_MAP.put("MG", "Madagascar");
		COUNTRY_LOOKUP_MAP.put("MH", "Marshall Islands");
		COUNTRY_LOOKUP_MAP.put("MK", "Macedonia");
		COUNTRY_LOOKUP_MAP.put("ML", "Mali");
		COUNTRY_LOOKUP_MAP.put("MM", "Myanmar");
		COUNTRY_LOOKUP_MAP.put("MN", "Mongolia");
		COUNTRY_LOOKUP_MAP.put("MO", "Macao");
		COUNTRY_LOOKUP_MAP.put("MP", "Northern Mariana Islands");
		COUNTRY_LOOKUP_MAP.put("MQ", "Martinique");
		COUNTRY_LOOKUP_MAP.put("MR", "Mauritania");
		COUNTRY_LOOKUP_MAP.put("MS", "Montserrat");
		COUNTRY_LOOKUP_MAP.put("MT", "Malta");
		COUNTRY_LOOKUP_MAP.put("MU", "Mauritius");
		COUNTRY_LOOKUP_MAP.put("MV", "Maldives");
		COUNTRY_LOOKUP_MAP.put("MW", "Malawi");
		COUNTRY_LOOKUP_MAP.put("MX", "Mexico");
		COUNTRY_LOOKUP_MAP.put("MY", "Malaysia");
		COUNTRY_LOOKUP_MAP.put("MZ", "Mozambique");
		COUNTRY_LOOKUP_MAP.put("NA", "Namibia");
		COUNTRY_LOOKUP_MAP.put("NC", "New Caledonia");
		COUNTRY_LOOKUP_MAP.put("NE", "Niger");
		COUNTRY_LOOKUP_MAP.put("NF", "Norfolk Island");
		COUNTRY_LOOKUP_MAP.put("NG", "Nigeria");
		COUNTRY_LOOKUP_MAP.put("NI", "Nicaragua");
		COUNTRY_LOOKUP_MAP.put("NL", "Netherlands");
		COUNTRY_LOOKUP_MAP.put("NO", "Norway");
		COUNTRY_LOOKUP_MAP.put("NP", "Nepal");
		COUNTRY_LOOKUP_MAP.put("NR", "Nauru");
		COUNTRY_LOOKUP_MAP.put("NU", "Niue");
		COUNTRY_LOOKUP_MAP.put("NZ", "New Zealand");
		COUNTRY_LOOKUP_MAP.put("OM", "Oman");
		COUNTRY_LOOKUP_MAP.put("PA", "Panama");
		COUNTRY_LOOKUP_MAP.put("PE", "Peru");
		COUNTRY_LOOKUP_MAP.put("PF", "French Polynesia");
		COUNTRY_LOOKUP_MAP.put("PG", "Papua New Guinea");
		COUNTRY_LOOKUP_MAP.put("PH", "Philippines");
		COUNTRY_LOOKUP_MAP.put("PK", "Pakistan");
		COUNTRY_LOOKUP_MAP.put("PL", "Poland");
		COUNTRY_LOOKUP_MAP.put("PM", "Saint Pierre and Miquelon");
		COUNTRY_LOOKUP_MAP.put("PN", "Pitcairn");
		COUNTRY_LOOKUP_MAP.put("PR", "Puerto Rico");
		COUNTRY_LOOKUP_MAP.put("PS", "Palestine");
		COUNTRY_LOOKUP_MAP.put("PT", "Portugal");
		COUNTRY_LOOKUP_MAP.put("PW", "Palau");
		COUNTRY_LOOKUP_MAP.put("PY", "Paraguay");
		COUNTRY_LOOKUP_MAP.put("QA", "Qatar");
		COUNTRY_LOOKUP_MAP.put("RE", "R\u00e9union");
		COUNTRY_LOOKUP_MAP.put("RO", "Romania");
		COUNTRY_LOOKUP_MAP.put("RU", "Russian Federation");
		COUNTRY_LOOKUP_MAP.put("RW", "Rwanda");
		COUNTRY_LOOKUP_MAP.put("SA", "KSA");
		COUNTRY_LOOKUP_MAP.put("SB", "Solomon Islands");
		COUNTRY_LOOKUP_MAP.put("SC", "Seychelles");
		COUNTRY_LOOKUP_MAP.put("SD", "Sudan");
		COUNTRY_LOOKUP_MAP.put("SE", "Sweden");
		COUNTRY_LOOKUP_MAP.put("SG", "Singapore");
		COUNTRY_LOOKUP_MAP.put("SH", "Saint Helena");
		COUNTRY_LOOKUP_MAP.put("SI", "Slovenia");
		COUNTRY_LOOKUP_MAP.put("SJ", "Svalbard and Jan Mayen");
		COUNTRY_LOOKUP_MAP.put("SK", "Slovakia");
		COUNTRY_LOOKUP_MAP.put("SL", "Sierra Leone");
		COUNTRY_LOOKUP_MAP.put("SM", "San Marino");
		COUNTRY_LOOKUP_MAP.put("SN", "Senegal");
		COUNTRY_LOOKUP_MAP.put("SO", "Somalia");
		COUNTRY_LOOKUP_MAP.put("SR", "Suriname");
		COUNTRY_LOOKUP_MAP.put("ST", "Sao Tome and Principe");
		COUNTRY_LOOKUP_MAP.put("SV", "El Salvador");
		COUNTRY_LOOKUP_MAP.put("SY", "Syria");
		COUNTRY_LOOKUP_MAP.put("SZ", "Swaziland");
		COUNTRY_LOOKUP_MAP.put("TC", "Turks and Caicos Islands");
		COUNTRY_LOOKUP_MAP.put("TD", "Chad");
		COUNTRY_LOOKUP_MAP.put("TF", "French Southern territories");
		COUNTRY_LOOKUP_MAP.put("TG", "Togo");
		COUNTRY_LOOKUP_MAP.put("TH", "Thailand");
		COUNTRY_LOOKUP_MAP.put("TJ", "Tajikistan");
		COUNTRY_LOOKUP_MAP.put("TK", "Tokelau");
		COUNTRY_LOOKUP_MAP.put("TM", "Turkmenistan");
		COUNTRY_LOOKUP_MAP.put("TN", "Tunisia");
		COUNTRY_LOOKUP_MAP.put("TO", "Tonga");
		COUNTRY_LOOKUP_MAP.put("TP", "East Timor");
		COUNTRY_LOOKUP_MAP.put("TR", "Turkey");
		COUNTRY_LOOKUP_MAP.put("TT", "Trinidad and Tobago");
		COUNTRY_LOOKUP_MAP.put("TV", "Tuvalu");
		COUNTRY_LOOKUP_MAP.put("TW", "Taiwan");
		COUNTRY_LOOKUP_MAP.put("TZ", "Tanzania");
		COUNTRY_LOOKUP_MAP.put("UA", "Ukraine");
		COUNTRY_LOOKUP_MAP.put("UG", "Uganda");
		COUNTRY_LOOKUP_MAP.put("UM", "United States Minor Outlying Islands");
		COUNTRY_LOOKUP_MAP.put("US", "United States");
		COUNTRY_LOOKUP_MAP.put("UY", "Uruguay");
		COUNTRY_LOOKUP_MAP.put("UZ", "Uzbekistan");
		COUNTRY_LOOKUP_MAP.put("VA", "Holy See (Vatican City State)");
		COUNTRY_LOOKUP_MAP.put("VC", "Saint Vincent and the Grenadines");
		COUNTRY_LOOKUP_MAP.put("VE", "Venezuela");
		COUNTRY_LOOKUP_MAP.put("VG", "Virgin Islands, British");
		COUNTRY_LOOKUP_MAP.put("VI", "Virgin Islands, U.S.");
		COUNTRY_LOOKUP_MAP.put("VN", "Vietnam");
		COUNTRY_LOOKUP_MAP.put("VU", "Vanuatu");
		COUNTRY_LOOKUP_MAP.put("WF", "Wallis and Futuna");
		COUNTRY_LOOKUP_MAP.put("WS", "Samoa");
		COUNTRY_LOOKUP_MAP.put("YE", "Yemen");
		COUNTRY_LOOKUP_MAP.put("YT", "Mayotte");
		COUNTRY_LOOKUP_MAP.put("YU", "Yugoslavia");
		COUNTRY_LOOKUP_MAP.put("ZA", "South Africa");
		COUNTRY_LOOKUP_MAP.put("ZM", "Zambia");
		COUNTRY_LOOKUP_MAP.put("ZW", "Zimbabwe");
	}
	
	
	AdView adView  = null;
	
	/**
	 * Returns a new fragment and stores the context in the static ctx, so the context from the
	 * latest call is used by all instances until onCreateView or refreshWeather replaces it.
	 */
	public static Fragment newInstance(Context context)
	{
		WeatherFragment f = new WeatherFragment();
		ctx = context;
		return f;
	}
	
	/**
	 * Null until the first task finishes doInBackground. Because it is static, the location built
	 * once is reused by every instance and every later resume until a refresh-button call rebuilds
	 * it.
	 */
	public static String FINAL_WEATHER_URL = null; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent, so the returned view is the layout's own root; it is kept in
		// the static root and returned at the end of this method.
		root = (ViewGroup) inflater.inflate(R.layout.fragment_weather, null);
		
		// The container's context replaces any context from newInstance; with a null container ctx
		// stays as newInstance or refreshWeather left it.
		if(container!=null){
			ctx = container.getContext();
		}
		
		MyCommonUtils.logAnalyticsEvent(ctx, "EVENT_UI_CLICKS", "CHECK_WEATHER", "", 0L);
		
		face = MyCommonUtils.getCurrentTypeface(ctx, false);
		loadingLayout = (LinearLayout)root.findViewById(R.id.newsLoading);
		wAdLayoutContainerLayout = (LinearLayout)root.findViewById(R.id.wAdLayoutContainer);
		weatherWebViewContainerLayout = (LinearLayout)root.findViewById(R.id.weatherWebViewContainer);
		
		// Private "settings" preferences; when "weather_color" is unset the colour 2888cc is used
		// for the background.
		mPrefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		int layoutColor = mPrefs.getInt("weather_color", Color.parseColor("#2888cc"));
		// The colour becomes a flat drawable with only the top-right corner rounded, built by
		// getTopicsLayoutGradientBG below.
		Drawable layoutBG = getTopicsLayoutGradientBG(layoutColor);
		lastCalledActivityIsShowNews = false;
		
		RelativeLayout topicsMainLayout = (RelativeLayout)root.findViewById(R.id.topicsMainLayout);
		LinearLayout newsLoadingLayout = (LinearLayout)root.findViewById(R.id.newsLoading);
		
		MyCommonUtils.setBackgroundLatest(topicsMainLayout, layoutBG);
		
		TextView loadingTextView = (TextView)root.findViewById(R.id.loadingTextView);
		loadingTextView.setTypeface(face);
		
		
		myWebView = (WebView)root.findViewById(R.id.weatherWebView);
		
		extraHeaders.put("Referer", "http://net.telritix.news.mobile.android.rss");
		WebSettings webSettings = myWebView.getSettings();
		// Scripts, zoom and script-opened windows are allowed for the weather page.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Cached copies are served whenever present, even if stale, and the network is used only
		// when nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// Cache size cap of 1024*1024*10 = 10,485,760 bytes.
		webSettings.setAppCacheMaxSize(1024*1024*10);
		
		myWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		// The loading banner shown by onPreExecute stays up until this listener sees the page
		// draw.
		myWebView.setPictureListener(new MyPictureListener());
				
		// Runs with refreshButtonClicked false, so an already built FINAL_WEATHER_URL is loaded
		// again without a new location lookup.
		refreshWeather(null, false);
		
		// The ad unit id is looked up as the "admob_id" string resource; when the lookup returns
		// null a fixed string is used instead.
		String admobId = MyCommonUtils.getStringResByName(ctx, "admob_id");
        if(admobId==null)
        {
        	admobId = "YOUR_ADMOB_ID";
        }
        
        MyLogger.d("SOSO", "ADMOB ID:"+admobId);
		// The banner is built on the host activity, which is attached while onCreateView runs; a
		// new AdView is added to wAdLayout each time the view is created.
		adView = new AdView(getActivity(), AdSize.SMART_BANNER, admobId);
        LinearLayout adLayout = (LinearLayout) root.findViewById(R.id.wAdLayout);
        adLayout.addView(adView);
        adView.loadAd(new AdRequest());
		
		return root;
	}
	
	/**
	 * Starts a new GetWeatherBGTask unless one is marked running, after a non-null context
	 * replaces the static ctx. With refreshButtonClicked true the task rebuilds the URL from fresh
	 * location data; with false it reuses FINAL_WEATHER_URL when one is set.
	 */
	public void refreshWeather(Context context, boolean refreshButtonClicked)
	{
		if(context!=null){
			ctx = context;
		}
		
		if(isLoading)
		{
			MyLogger.d("SOSO", "TOPICS LOADING IN-PROGRESS: ignoring REFRESH ");
			return;
		}
		
		new GetWeatherBGTask(refreshButtonClicked).execute();
	}
	
	/**
	 * Both gradient stops are the same colour, so the result is a flat fill. The value
	 * (brightness) is raised by 0.001 before converting back, e.g. 0.8 becomes 0.801, a change far
	 * below one step of a 0-255 channel in most cases.
	 */
	public GradientDrawable getTopicsLayoutGradientBG(int initColor)
	{	    
	    float[] hsv = new float[3];
	    Color.colorToHSV(initColor, hsv);
	    hsv[2] = hsv[2] + 0.001f;
	    int bgColor = Color.HSVToColor(hsv);
		
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { bgColor, bgColor });
		gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
	    // Radii come in x,y pairs ordered top-left, top-right, bottom-right, bottom-left, so only
	    // the top-right corner is rounded, by 10 pixels.
	    gradientDrawable.setCornerRadii(new float[] { 0, 0, 10, 10, 0, 0, 0, 0 });
	    return gradientDrawable; 
	}
	
	@Override
	public void onResume()
	{
		// The flag is cleared before the check, so this refresh starts even if a task begun in
		// onCreateView has not finished yet.
		isLoading = false;
		MyLogger.d("SOSO", "TOPICS FRAGMENT IN RESUME");
		if(lastCalledActivityIsShowNews==false){
			refreshWeather(null, false);
		}
		lastCalledActivityIsShowNews = false;
		
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void  onStart(){
		super.onStart();
	}
	
	@Override
	public void onDestroy()
	{
		// Clears the shared flag so another instance is not blocked by a task that never reached
		// onPostExecute.
		isLoading = false;
		super.onDestroy();
	}
	
	/**
	 * onPreExecute shows the banner on the UI thread, doInBackground returns the URL string, and
	 * onPostExecute stores that string and loads it into the WebView.
	 */
	private class GetWeatherBGTask extends MyAbstractAsyncTask
	{
		private ProgressDialog progressDialog;
		boolean refreshButtonClicked = false;
		
		public GetWeatherBGTask(boolean refreshButtonClicked)
		{
			this.refreshButtonClicked = refreshButtonClicked;
		}
		@Override
		protected void onPreExecute() {
			
			// loadingLayout stays null until onCreateView has run, so a task started before then
			// skips the banner.
			if(loadingLayout!=null)
				loadingLayout.setVisibility(View.VISIBLE);
		
			isLoading = true;
		}
		@Override
		protected Object doInBackground(Object... params) // on worker thread
		{
			MyLogger.d("SOSO", "WTHR:"+refreshButtonClicked);
			
			// The query starts as the SIM country name, is replaced by the geocoded place when one
			// is found, and falls back to the "country" resource only when both left it null.
			// Example: SIM code "gb" is upper-cased to "GB" and maps to "United Kingdom".
			if((FINAL_WEATHER_URL==null)||(refreshButtonClicked)){
				TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
				String defaultSIMCountry =  COUNTRY_LOOKUP_MAP.get(tm.getSimCountryIso().toUpperCase());
				
				MyLogger.d("SOSO", "WTHR:"+tm.getSimCountryIso().toUpperCase()+" "+defaultSIMCountry);
				
				String city = null;
				String country = null;
				
				String finalCountry = defaultSIMCountry;
			
				LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE); 
				// Only the cached network-provider fix is read and no new fix is requested; when
				// no fix is cached the SIM country stands.
				Location lastKnownLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if(lastKnownLocation!=null)
				{
					// Locale.US asks the geocoder for address lines in US English.
					Geocoder geoCoder = new Geocoder(ctx, Locale.US);
					List<Address> matches = null;
					MyLogger.d("SOSO", "WTHR:"+lastKnownLocation.getLatitude()+"-"+lastKnownLocation.getLongitude());
					try
					{
						// At most one result is requested; an IOException, such as no network,
						// leaves matches null so the SIM country stands.
						matches = geoCoder.getFromLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 1);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					if(matches!=null)
					{
						if(matches.size()>0)
						{
							Address bestMatch = matches.get(0);
							// Takes the last address line as the country and the line before it as
							// the city. When the address has a single line the city stays null and
							// the query is the country alone.
							country = bestMatch.getAddressLine(bestMatch.getMaxAddressLineIndex());
							city = bestMatch.getMaxAddressLineIndex()>=1?bestMatch.getAddressLine(bestMatch.getMaxAddressLineIndex()-1):null;
							MyLogger.d("SOSO", "LIST SIZE:"+matches.size());
							// Only the last two address lines are used. Example: lines "Paris" and
							// "France" give "Paris,France", and a single line "France" gives
							// "France".
							finalCountry = city!=null?city+","+country:country;
						}
					}
				
				}
				
				if(finalCountry==null)
				{
					// The resource value is looked up in the same map, so it must be a code key
					// such as "US" to produce a name.
					String regionalCountry = MyCommonUtils.getStringResByName(ctx, "country");
					finalCountry = COUNTRY_LOOKUP_MAP.get(regionalCountry);
				}
				
				// URLEncoder.encode form-encodes the query with the platform default charset, so
				// "Paris,France" becomes "Paris%2CFrance" and spaces become "+".
				FINAL_WEATHER_URL = "http://i.wund.com/cgi-bin/findweather/getForecast?query=__LOCATION__&apiref=YOUR_WUNDERGROUND_APIREF".replace("__LOCATION__", URLEncoder.encode(finalCountry));
			}

			MyLogger.d("SOSO", "WTHR:LOADING WEATHER: URL:"+FINAL_WEATHER_URL);
			// When no rebuild was needed this is the stored URL unchanged, and onPostExecute loads
			// it again.
			return FINAL_WEATHER_URL;
		}

		@Override
		protected void onProgressUpdate(Object... values) { }
		@Override
		protected void onPostExecute(Object weatherUrlToLoad)
		{
			// Cleared before the page loads, so a refresh can start while the page is still
			// rendering.
			isLoading = false;
			// The URL is stored even when the view is gone, so the next task can reuse it.
			FINAL_WEATHER_URL = (String)weatherUrlToLoad;
			// myWebView stays null until onCreateView has run, and then nothing is loaded.
			if(myWebView!=null)
				myWebView.loadUrl(FINAL_WEATHER_URL, extraHeaders);
		}
	}
	
	/**
	 * Called by the WebView on the UI thread each time its content draws again; every call also
	 * posts another delayed hide of the loading banner.
	 */
	private class MyPictureListener implements WebView.PictureListener
	{
		@Override
		public void onNewPicture(WebView view, Picture picture) {
			// Offset is based on 170 as passed to getPixelsFromDips, and it is applied again on
			// every new picture.
			int scaledOffsetPixels = MyCommonUtils.getPixelsFromDips(ctx, 170);
			// setScrollY is a View method from API 14, but the test is strictly greater than
			// ICE_CREAM_SANDWICH (14), so the scroll runs only from API 15 up and older versions
			// stay at the top.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				myWebView.setScrollY(scaledOffsetPixels);
			}
			
			// A Handler made here binds to the calling thread's looper, which is the UI thread for
			// this callback, so the hide runs on the UI thread.
			Handler handler = new Handler();
			
			 // The banner hides 2 * 1000 = 2000 ms after each picture and stays hidden until the
			 // next onPreExecute shows it again.
			 handler.postDelayed(new Runnable() {
		        public void run() {
		        	loadingLayout.setVisibility(View.GONE);
		        }
		    }, 2 * 1000);
			
		}
	}
}
