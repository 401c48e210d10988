/*
 * Static helpers shared by the app's screens and dialogs. They read the saved language from the
 * "settings" preferences and derive fonts, localized string lookups and the right-to-left flag
 * from it. They also look up resources by name, measure the screen and memory, send analytics hits
 * and make blocking HTTP GETs. getCurrentTypeface loads a font from assets and stores it in the
 * static generalCache, which the static initializer creates when the class loads, before any
 * method can run. Several helpers pick between older and newer platform calls by testing
 * Build.VERSION.SDK_INT.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Common functions related to the basic framework
 */
public class MyCommonUtils {

	/**
	 * Typefaces keyed by "TYPE_FACE_" plus the language, with "_LIGHT" appended for the light
	 * weight; getCurrentTypeface is the reader and writer here.
	 */
	public static MyLruCache<String, Typeface> 			generalCache = null;
	public static MyLruCache<String, Drawable> 			imageCache = null;
	
	/**
	 * Force initialize caches when class is loaded
	 */
	static{
		// The static block runs when the class is first loaded, so generalCache already exists
		// when getCurrentTypeface calls get on it; the two constructor arguments work out to
		// 716800 and 71680.
		final int ONE_TEM_SIZE = 1024 * 70;
		generalCache = new MyLruCache<String, Typeface>(ONE_TEM_SIZE * 10, ONE_TEM_SIZE);
	}
	
	/**
	 * Identify currently used language from app settings
	 * @param ctx
	 * @return
	 */
	public static String getAppLanguage(Context ctx)
	{
		// The language defaults to "ar" when the setting has never been saved.
		SharedPreferences settings = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The same "settings" file also holds the LOW_MEMCLASS flag; getCurrentTypeface,
		// getResByPrefix and isAppLangRTL all branch on the value returned here.
		return settings.getString("LANGUAGE_PREFIX", "ar");
	}

    /**
     * Logs each frame of the calling thread's stack trace as its own debug line.
     */
    public static void showCallerStack()
    {
        for(StackTraceElement x : Thread.currentThread().getStackTrace())
        {
            MyLogger.d("SOSO", "STACK:"+x);
        }
    }

	/**
	 * Get best current typeface based on active resources
	 * @param ctx
	 * @param returnLightTypeface
	 * @return
	 */
	public static Typeface getCurrentTypeface(Context ctx, boolean returnLightTypeface) {
		String appLang = getAppLanguage(ctx);
		
		// For example, language "en" with returnLightTypeface true gives the key
		// "TYPE_FACE_en_LIGHT", so the light and regular faces of one language are cached apart.
		String cachedFontKey = "TYPE_FACE_"+appLang;

		if(returnLightTypeface)
			cachedFontKey += "_LIGHT";

		Typeface freshTF = null;
		
		// A hit skips Typeface.createFromAsset, which reads and parses the font file every time it
		// is called.
		if(generalCache.get(cachedFontKey) != null)
		{
			MyLogger.d("SOSO", "GENERAL-CACHE: Loading font [TYPE_FACE_"+appLang+"] from cache:"+
					generalCache.size());
			freshTF = generalCache.get(cachedFontKey);
		}else
		{
			String fontPathInAssets;

			// Only "ar" and "en" have font paths; any other saved language throws a
			// RuntimeException, so a new language needs its own branch with asset paths here.
			if("ar".equals(appLang)){
				if(returnLightTypeface)
					fontPathInAssets = "fonts/ge_ss_two_light.otf";
				else
					fontPathInAssets = "fonts/ge_ss_two_medium.otf";
			}else
			if("en".equals(appLang)){
				if(returnLightTypeface)
                    fontPathInAssets = "fonts/archivo_narrow_regular.ttf";
                else
                    fontPathInAssets = "fonts/archivo_narrow_bold.ttf";
			}else
				throw new RuntimeException("No font support for ["+cachedFontKey+"] language");
			
			freshTF = Typeface.createFromAsset(ctx.getAssets(), fontPathInAssets);
			MyLogger.d("SOSO", "B4:"+freshTF);
			// The put is inside the logger's argument; Java evaluates it before the call, so the
			// face is cached whatever MyLogger does with the message.
			MyLogger.d("SOSO", "PURES:"+generalCache.put(cachedFontKey,freshTF));
			MyLogger.d("SOSO", "GENERAL-CACHE: Added new font "+" ["+cachedFontKey+"] SIZE:"+
					generalCache.size()+" OBJ:"+generalCache);
		}
		
		return freshTF;
	}
	
	/**
	 * Convert Input stream object to String output
	 * @param reader
	 * @return
	 * @throws Exception
	 */
	public static StringBuilder inputStreamToString(InputStreamReader reader) throws Exception{
		String line = "";
		StringBuilder answer = new StringBuilder();
		BufferedReader br = new BufferedReader(reader);
		// readLine strips line terminators and nothing adds them back, so "a\nb" comes back as
		// "ab"; an empty stream yields an empty builder.
		while ((line = br.readLine()) != null) {
			answer.append(line);
		}

		br.close();
		reader.close();

		return answer;
	}
	
	/**
	 * Read a file as a stream to byte array
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	public static byte[] inputStreamToByteArray(InputStream inputStream) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        // Reads in 16384-byte chunks, appending only the nRead bytes each read returned, until
        // read signals end of stream with -1.
        byte[] data = new byte[16384];

        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();
        MyLogger.d("SOSO", "inputStreamToByteArray bufefr size:"+buffer.size());
        
        byte[] bytes = null;
        
        // An empty stream returns null rather than a zero-length array; both streams are closed
        // either way.
        if(buffer.size() == 0){
        	bytes = null;
        }else {
	        bytes = buffer.toByteArray();
        }
        buffer.close();
        inputStream.close();

        return bytes;
	}
	
	/**
	 * Builds the resource name from the saved language, so "en" and "title" look up the string
	 * named "en_title"; a missing name makes getIdentifier return 0 and getString throw
	 * Resources.NotFoundException.
	 */
	public static String getResByPrefix(Context ctx, String name){
		String prefix = getAppLanguage(ctx);
		
		return ctx.getResources().getString(
		ctx.getResources().getIdentifier(prefix+"_"+name, "string",
		ctx.getPackageName()));
	}
	
	/**
	 * Looks up a string by its name at run time instead of through a generated R constant; an
	 * unknown name fails the same way as in getResByPrefix.
	 */
	public static String getStringResByName(Context ctx, String name){
		return ctx.getResources().getString(
		ctx.getResources().getIdentifier(name, "string", 
		ctx.getPackageName()));
	}
	
	public static String getColorResByName(Context ctx, String name){
		return ctx.getResources().getString(
		ctx.getResources().getIdentifier(name, "color", 
		ctx.getPackageName()));
	}
	
	public static Drawable getDrawableResByName(Context ctx, String name){
		return ctx.getResources().getDrawable(
		ctx.getResources().getIdentifier(name, "drawable", 
		ctx.getPackageName()));
	}
	
	/**
	 * Takes the language from the string resource named "LANGUAGE_PREFIX", not from the saved
	 * setting that getAppLanguage reads. It then makes that language both the JVM default locale
	 * and the locale of this context's resources.
	 */
	public static Configuration updateAppConfigWithCurrentLocale(Context ctx) {

	    String appLang = getStringResByName(ctx, "LANGUAGE_PREFIX");

	    MyLogger.d("SOSO", "appLang:"+appLang);

		Locale locale = new Locale(appLang);
	    Locale.setDefault(locale);
	    // A fresh Configuration with only its locale set is applied, passing the current display
	    // metrics along with it.
	    Configuration config = new Configuration();
	    config.locale = locale;
	    ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());
	    
	    return config;
	}

	/**
	 * Sets the view background using the API available on this OS version
	 * @param layout
	 * @param drawable
	 */
	@SuppressLint("NewApi") 
	public static void setBackgroundLatest(View layout, Drawable drawable){
		// setBackground exists from API 16 (JELLY_BEAN); earlier versions use
		// setBackgroundDrawable, and the NewApi suppression covers the newer call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
	           layout.setBackground(drawable);
	    else layout.setBackgroundDrawable(drawable);
	}

	/**
	 * logAnalyticsEvent
	 * @param ctx
	 * @param actionCategory
	 * @param action
	 * @param actionVal
	 * @param actionVal2
	 */
	public static void logAnalyticsEvent(Context ctx, String actionCategory,
			String action, String actionVal, long actionVal2) {
		// Builds one event hit from category, action, label and numeric value; nothing is sent
		// when getInstance returns null.
		EasyTracker easyTracker = EasyTracker.getInstance(ctx);
	    
		if(easyTracker != null){
			easyTracker.send(MapBuilder
				    .createEvent(actionCategory, action, actionVal, actionVal2 /* event value */)
				    .build()
				   );
		}
	}
	
	/**
	 * logAnalyticsException
	 * @param ctx
	 * @param exceptionDiscription
	 */
	public static void logAnalyticsException(Context ctx, String exceptionDiscription) {
		
		// Sends a non-fatal exception hit; the screen-size helpers below call this when no default
		// display is available.
		EasyTracker easyTracker = EasyTracker.getInstance(ctx);

		if(easyTracker != null){
			easyTracker.send(
				    MapBuilder.createException(exceptionDiscription, /* description */
				    						   false                     /* fatal? */)
				    	      .build()
				    );
		}
	}
	
	/**
	 * Reads a flag kept in the "settings" preferences, false until something stores it; the int
	 * overload below works out the same kind of answer from a memory class number.
	 */
	public static boolean isLowMemClass(Context ctx){
		SharedPreferences settings = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return settings.getBoolean("LOW_MEMCLASS", false);
	}
	
	/**
	 * Low means strictly below Constants.LESS_THAN_IS_LOW_MEMORY_DEVICE; a memClass equal to the
	 * threshold is not low.
	 */
	public static boolean isLowMemClass(int memClass){
		MyLogger.d("SOSO"," isLowMemClass: memClass:"+memClass);
		return memClass < Constants.LESS_THAN_IS_LOW_MEMORY_DEVICE;
	}
	
	/**
	 * Return current screen width based on API level and OS version
	 */
	@SuppressLint("NewApi") @SuppressWarnings({ "deprecation", "unused" })
	public static int getScreenWidth(Context ctx) {
		// Returns 480 when there is no default display. Otherwise it uses Display.getSize from API
		// 13 (HONEYCOMB_MR2) and the older getWidth before that.
		int measuredWidth = 480;
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		Point size = new Point();
		
		if(display != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				display.getSize(size);
				measuredWidth = size.x;
			}
			else {
				measuredWidth = display.getWidth();
			}
		}else{
			// The missing display is reported to analytics and logged, and then the fallback width
			// is returned.
			logAnalyticsException(ctx, " windowManager.getDefaultDisplay() is NULL");
			MyLogger.d("SOSO","windowManager.getDefaultDisplay() is NULL");
		}
		
		return measuredWidth;
	}
	
	/**
	 * Return current screen height based on API level and OS version
	 */
	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	public static int getScreenHeight(Context ctx) {
		// Mirrors getScreenWidth for height, with 800 as the fallback when there is no default
		// display.
		int measuredHeight = 800;
		WindowManager windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		
		if(display != null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				display.getSize(size);
				measuredHeight = size.y;
			}
			else {
				measuredHeight = display.getHeight();
			}
		}else{
			logAnalyticsException(ctx, " windowManager.getDefaultDisplay() is NULL");
			MyLogger.d("SOSO","windowManager.getDefaultDisplay() is NULL");
		}
		
		return measuredHeight;
	}

	@SuppressLint("NewApi") 
	public static String getCurrentMemoryUsage(Context ctx)
	{
		// Every figure is divided into whole megabytes and truncated, so 1,572,864 bytes gives 1.
		long byteToMbDivider = 1024L * 1024L;
		
	    long totalSize = Runtime.getRuntime().totalMemory() / byteToMbDivider;
	    // Division binds tighter than subtraction, so this is the total in MB minus free memory
	    // already converted to MB.
	    long usedSize = totalSize - Runtime.getRuntime().freeMemory() / byteToMbDivider;
	    long maxHeapSize = Runtime.getRuntime().maxMemory() / byteToMbDivider;
	    long nativeAllocated = Debug.getNativeHeapAllocatedSize() / byteToMbDivider;
		
		String memInfoStr = "CURRENT HEAP MEM: total:"+totalSize+ " allocated:"+usedSize+ " nativeAllocated:"+nativeAllocated +" max:"+maxHeapSize;
		MyLogger.d("SOSO", memInfoStr);
		return memInfoStr;
	}
	
	/**
	 * Native heap allocated size in MB
	 */
	public static long getNativeAllocatedMem(){
		return Debug.getNativeHeapAllocatedSize() / (1024 * 1024);
	}
	
	/**
	 * The two integer divisions truncate toward zero, so anything under 1,048,576 gives 0, and the
	 * cast to int comes after dividing.
	 */
	public static int toMib(long bytes) {
        return (int)(bytes/1024/1024);
    }
	
	/**
	 * Builds one multi-line report from Debug, Runtime, ActivityManager and Debug.MemoryInfo
	 * figures, passing each number through toMib, and logs it in a single debug call.
	 */
	public static void logMemoryStats(Context ctx) {
	    String text = "";

	    text += "\nLoadedClassCount=" + toMib(Debug.getLoadedClassCount());
	    text += "\nGlobalAllocSize=" + toMib(Debug.getGlobalAllocSize());
	    text += "\nGlobalFreedSize=" + toMib(Debug.getGlobalFreedSize());
	    text += "\nGlobalExternalAllocSize=" + toMib(Debug.getGlobalExternalAllocSize());
	    text += "\nGlobalExternalFreedSize=" + toMib(Debug.getGlobalExternalFreedSize());
	    text += "\nNativeHeapSize=" + toMib(Debug.getNativeHeapSize());
	    text += "\nNativeHeapFree=" + toMib(Debug.getNativeHeapFreeSize());
	    text += "\nNativeHeapAllocSize=" + toMib(Debug.getNativeHeapAllocatedSize());
	    text += "\nThreadAllocSize=" + toMib(Debug.getThreadAllocSize());

	    text += "\ntotalMemory()=" +  toMib(Runtime.getRuntime().totalMemory());
	    text += "\nmaxMemory()=" +  toMib(Runtime.getRuntime().maxMemory());
	    text += "\nfreeMemory()=" +  toMib(Runtime.getRuntime().freeMemory());
	    
	    // getMemoryInfo fills the passed object in place, so mi is read only after that call; the
	    // same holds for mi2 below.
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
	    am.getMemoryInfo(mi);

	    text += "\napp.mi.availMem=" +  toMib(mi.availMem);
	    text += "\napp.mi.threshold=" +  toMib(mi.threshold);
	    text += "\napp.mi.lowMemory=" +  mi.lowMemory;
	    
	    Debug.MemoryInfo mi2 = new Debug.MemoryInfo();
	    Debug.getMemoryInfo(mi2);
	    text += "\ndbg.mi.dalvikPrivateDirty=" +  toMib(mi2.dalvikPrivateDirty);
	    text += "\ndbg.mi.dalvikPss=" +  toMib(mi2.dalvikPss);
	    text += "\ndbg.mi.dalvikSharedDirty=" +  toMib(mi2.dalvikSharedDirty);
	    text += "\ndbg.mi.nativePrivateDirty=" +  toMib(mi2.nativePrivateDirty);
	    text += "\ndbg.mi.nativePss=" +  toMib(mi2.nativePss);
	    text += "\ndbg.mi.nativeSharedDirty=" +  toMib(mi2.nativeSharedDirty);
	    text += "\ndbg.mi.otherPrivateDirty=" +  toMib(mi2.otherPrivateDirty);
	    text += "\ndbg.mi.otherPss" +  toMib(mi2.otherPss);
	    text += "\ndbg.mi.otherSharedDirty=" +  toMib(mi2.otherSharedDirty);
	    
	    MyLogger.d("SOSO", "FULL MEM REPORT:"+text);
	}
	
	/**
	 * Get current max heap size
	 * @return
	 */
	public static int getMaxHeapSize(){
		// Returns the heap limit in whole megabytes, truncated.
		return (int)(Runtime.getRuntime().maxMemory() / (1024 * 1024));
	}
	
	/**
	 * Returns true if current app resources are set to RTL layout
	 * @return
	 */
	public static boolean isAppLangRTL(Context ctx) {
		// Only the saved language decides this, and only "ar" counts as right-to-left.
		String lang = getAppLanguage(ctx);
		return "ar".equals(lang);
	}
	
	/**
	 * Capitalization of only the first character of a string
	 * @param string
	 * @return
	 */
	public static String capitalizeFirstLetter(String string) {
		// Upper-cases the first character in the default locale and leaves the rest unchanged, so
		// "news" becomes "News"; an empty string makes substring(0, 1) throw
		// StringIndexOutOfBoundsException.
		StringBuffer sb = new StringBuffer(string);
		sb.replace(0, 1, string.substring(0, 1).toUpperCase());
		return sb.toString();
	}

	/**
	 * From HONEYCOMB on, tasks go to THREAD_POOL_EXECUTOR so several can run at once; before that
	 * execute(params) is used. T ties params to the task's first type parameter.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	/**
	 * Sets a transparent background on the group and, depth first, on every descendant. Null
	 * children are skipped, and a nested group with no children only has its own background
	 * cleared.
	 */
	public static void eraseBGColorFromViewGroup(ViewGroup vg){
		vg.setBackgroundColor(Color.TRANSPARENT);

		for(int i=0; i < vg.getChildCount(); i++){
			View currentViwItem = vg.getChildAt(i);
			if(currentViwItem != null){
				currentViwItem.setBackgroundColor(Color.TRANSPARENT);
				
				if(currentViwItem instanceof ViewGroup){
					
					if(((ViewGroup) currentViwItem).getChildCount() > 0){
						eraseBGColorFromViewGroup((ViewGroup)currentViwItem);
					}
				}
			}
		}
	}

	/**
	 * Generate needed intents names
	 * @param ctx
	 * @return
	 */
	public static String getTelritixActivityIntent(Context ctx){
		// Intent names are the running package name plus a fixed suffix, so package "a.b" gives
		// "a.b" followed by ".TelritixNewsActivity"; the two methods below do the same with their
		// own suffixes.
		String appPackageName = ctx.getPackageName();
		MyLogger.d("SOSO", "VVX:"+appPackageName+"+.TelritixNewsActivity");
		return appPackageName+".TelritixNewsActivity";
	}
	
	public static String getShowNewsActivityIntent(Context ctx){
		String appPackageName = ctx.getPackageName();
		return appPackageName+".ShowNewsActivity";
	}
	
	public static String getWidgetSortActivityIntent(Context ctx){
		String appPackageName = ctx.getPackageName();
		return appPackageName+".WIDGET_BUTTON_SORT";
	}

	@SuppressWarnings("deprecation")
	public static void sendAPIContent(String URL) {
		try{
			MyLogger.d("SOSO", "URL:"+URL);
			
			DefaultHttpClient  httpClient = new DefaultHttpClient();
			HttpUriRequest     request 	  = new HttpGet(URL);
			
			request.setHeader("User-Agent", "Telritix Mobile App");
			
			MyLogger.d("SOSO", "Call HERE:");
			
			HttpResponse response  = httpClient.execute(request);
			StatusLine statusLine  = response.getStatusLine();
			
			// Only status 200 counts as success; any other code, other 2xx codes included, takes
			// the error path.
			if(statusLine.getStatusCode() != HttpStatus.SC_OK){ 
				MyLogger.d("SOSO", "Call Error:"+statusLine.getReasonPhrase());
				throw new IOException(statusLine.getReasonPhrase()); 
			}else{
				MyLogger.d("SOSO", "Call Success:");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public static String getPhoneID(Context ctx) {
		TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceIMEI = telephonyManager.getDeviceId(); //IMEI number
		
		return deviceIMEI;
	}

	/**
	 * Walks the network interfaces and their addresses in enumeration order and returns the first
	 * non-loopback one, IPv4 or IPv6. Returns null if there is none or if the enumeration throws.
	 */
	public static String getCurrentIPAddress(){

		try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                	String hostAddress = inetAddress.getHostAddress();
	                	MyLogger.d("SOSO", "IPADDR:"+hostAddress+" "+inetAddress.hashCode());
	                	return hostAddress;
	                }
	            }
	        }
	    } catch (Exception ex) { ex.printStackTrace(); }
		
		return null;
	}
	
	/**
	 * Turns dp into pixels, rounding to the nearest pixel: 10 at density 1.5 gives 15.
	 */
	public static int getPixelsFromDips(Context ctx, int dips) {
		  // Get the screen's density scale
		  final float scale = ctx.getResources().getDisplayMetrics().density;
		  // Convert the dps to pixels, based on density scale
		  return (int) (dips * scale + 0.5f);
	}
}
