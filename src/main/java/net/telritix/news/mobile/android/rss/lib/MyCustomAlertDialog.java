/*
 * Alert dialog without a title that clears its window background once attached. It then gives the
 * message and buttons the app's regular typeface, and grays the message when built with theme 0.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MyCustomAlertDialog extends AlertDialog {
	int defaultColor = android.graphics.Color.WHITE;

	public MyCustomAlertDialog(Context ctx, int theme) {
		super(ctx, theme);
		// requestWindowFeature has to run before the dialog's content is created, which is why it
		// sits in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(theme == 0){
			defaultColor = android.graphics.Color.GRAY;
		}
	}

	@Override
	public void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		
		getWindow().getDecorView().setBackgroundColor(android.graphics.Color.TRANSPARENT);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(getContext(), false);
		
		((TextView)findViewById(android.R.id.message)).setTypeface(defaultFontFace);
		
		// defaultColor starts as white, so only a theme of 0 recolors the message.
		if(defaultColor != android.graphics.Color.WHITE){
			((TextView)findViewById(android.R.id.message)).setTextColor(defaultColor);
		}
		
		// BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL are -1, -2 and -3, so counting down
		// visits all three; buttons that were never set return null and are skipped.
		for (int i = BUTTON_POSITIVE; i >= BUTTON_NEUTRAL; i--) {
			  if(getButton(i) != null){
				  getButton(i).setTypeface(defaultFontFace);
				  getButton(i).setTextSize(16);
			  }
			}
		
	}

	@Override
	public View onCreatePanelView(int featureId) {
		return super.onCreatePanelView(featureId);
	}


}
