package net.telritix.news.mobile.android.rss.lib;

import android.util.Log;

/**
 * Debug log, written only when Constants.DEBUG_MODE is on.
 */
public class MyLogger {

	public static void d(String tag, String msg) {
		// While DEBUG_MODE is off nothing is logged, on a device or on a plain JVM.
		if (Constants.DEBUG_MODE) {
			try {
				Log.d(tag, msg);
			} catch (UnsatisfiedLinkError e) {
				// no Android runtime (a plain JVM main such as MySnippt): print it instead
				System.out.println(tag + ": " + msg);
			}
		}
	}
}
