/*
 * A progress dialog with no title area and a transparent window. Once the dialog is attached to
 * its window, its message text gets the app typeface and a small padding.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class MyCustomProgressDialog extends ProgressDialog {

	public MyCustomProgressDialog(Context ctx, int theme) {
		super(ctx, theme);
		// Window features must be requested before the dialog's content is created, so this call
		// stays in the constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
	}


	@Override
	public void onAttachedToWindow() {
		
		super.onAttachedToWindow();		
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(getContext(),true);
		((TextView)findViewById(android.R.id.message)).setTypeface(defaultFontFace);
		((TextView)findViewById(android.R.id.message)).setPadding(5,5,5,5);
	}
	
	@Override
	public View onCreatePanelView  (int featureId)
	{
		return super.onCreatePanelView(featureId);			
	}
		
}
