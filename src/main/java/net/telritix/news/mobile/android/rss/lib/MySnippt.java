/*
 * Logs the hex form of the bytes of "SOSO" in the platform default charset.
 */
package net.telritix.news.mobile.android.rss.lib;

public class MySnippt {

	public static void main(String[] args) {
		String soso = "SOSO";
		byte myBytes[] = soso.getBytes();
		MyLogger.d("SOSO", "HEX:" + MyUtils.getHex(myBytes));
	}

}
