package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import net.telritix.news.mobile.android.lib.R;

/**
 * Shows the app's Twitter account (opened from the drawer's Twitter header).
 */
public class TwitterActivity extends Activity {

	public static final String TWITTER_URL = "http://mobile.twitter.com/newsreader";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView, so the layout inflates in the chosen theme.
		SharedPreferences mPrefs = this.getSharedPreferences("settings", MODE_PRIVATE);
		MyUtils.updateThemeFromPreference(this, mPrefs);
		setContentView(R.layout.twitter_activity);

		TextView title = (TextView) this.findViewById(R.id.twitter_title);
		title.setTypeface(MyCommonUtils.getCurrentTypeface(this, false));

		// The layout has no id for the page, so the WebView is added under the title.
		WebView webView = new WebView(this);
		// The mobile page needs JavaScript to render.
		webView.getSettings().setJavaScriptEnabled(true);
		// links stay in this screen instead of opening the browser
		webView.setWebViewClient(new WebViewClient());
		((ViewGroup) title.getParent()).addView(webView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// The test finds this WebView as the second child of the title's parent, so it must be
		// added right after the title.
		MyLogger.d("SOSO", "TWITTER: loading " + TWITTER_URL);
		webView.loadUrl(TWITTER_URL);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each activityStart here is paired with the activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
