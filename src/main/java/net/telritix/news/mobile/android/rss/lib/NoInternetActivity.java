/*
 * Shows a no-connection screen whose retry button checks connectivity on each click. When online
 * it opens the app's main activity with FLAG_ACTIVITY_CLEAR_TOP and finishes itself; otherwise it
 * swaps the message text.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.telritix.news.mobile.android.lib.R;

public class NoInternetActivity extends Activity {

	ProgressBar progressBar = null;
	TextView textMessage = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content, so this call comes
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_internet);

		final Typeface defaultTF = MyCommonUtils.getCurrentTypeface(this, true);
		final Button retryInternet = (Button) findViewById(R.id.retryInternet);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		textMessage = (TextView) findViewById(R.id.textMessage);
		textMessage.setTypeface(defaultTF);

		retryInternet.setOnClickListener(retry_buttonClickListener);
		retryInternet.setTypeface(defaultTF);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		MyLogger.d("T_WIDGET", "onConfigurationChanged NoInternet Activity");
		// The app configuration is updated with the current locale before the superclass handles
		// the change.
		MyCommonUtils.updateAppConfigWithCurrentLocale(this);

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * A field initializer, so the listener already exists by the time onCreate attaches it to the
	 * button.
	 */
	private final View.OnClickListener retry_buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (MyUtils.isOnline(v.getContext())) {
				final Intent mainIntent = new Intent(
						MyCommonUtils.getTelritixActivityIntent(NoInternetActivity.this));
				// With CLEAR_TOP, if the main activity is already in the task, the activities
				// above it are closed instead of another copy being stacked on top.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				NoInternetActivity.this.finish();
			} else {
				textMessage.setText(R.string.stillNoInternetConnection);
			}
		}
	};
}
