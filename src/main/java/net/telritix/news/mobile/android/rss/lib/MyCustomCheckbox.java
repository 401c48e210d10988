/*
 * A checkbox built in code rather than from XML. It takes its text colour from the given theme and
 * uses the app typeface and button background. For an English language prefix the checkbox image
 * sits on the right; otherwise it sits on the left, and the text is aligned to the opposite side.
 * Its padding overrides fix the space around the text in density-independent units.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.CompoundButton;

import net.telritix.news.mobile.android.lib.R;

public class MyCustomCheckbox extends CompoundButton {

	int textColor = Color.WHITE;
	Drawable checkboxDrawable;

	@SuppressWarnings("deprecation")
	public MyCustomCheckbox(Context ctx, int currentTheme) {
		super(ctx, null);//Passing null to bypass XML parsing, since will be doing manual stuff
		// Reads only textColor from the style resource, so index 0 refers to that single
		// attribute; grey is used when the style does not set it.
		TypedArray typedArray = ctx.obtainStyledAttributes(currentTheme, new int[] {android.R.attr.textColor});
		textColor = typedArray.getColor(0, Color.GRAY);
		typedArray.recycle();
		Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(getContext(),true);
		setTypeface(defaultFontFace);

		MyCommonUtils.setBackgroundLatest(this, getResources().getDrawable(R.drawable.default_button_selector));
		checkboxDrawable= getResources().getDrawable(R.drawable.checkbox_selector);
		// The prefix comes from a string resource looked up by name; any value other than exactly
		// "en", including null, takes the left-side branch.
		if("en".equals(MyCommonUtils.getStringResByName(getContext(),"LANGUAGE_PREFIX"))){
			//setRight
			setCompoundDrawablesWithIntrinsicBounds(null, null,
					checkboxDrawable, null);
			if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR1 && android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					setGravity(Gravity.LEFT);
				}else{
					setGravity(Gravity.START);
				}
	        }else{
	        	setGravity(Gravity.LEFT);
	        }
		}else{
			//setleft
			setCompoundDrawablesWithIntrinsicBounds(checkboxDrawable, null,
					null, null);
			if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1){
				if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR1 && android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					setGravity(Gravity.RIGHT);
				}else{
					setGravity(Gravity.START);
				}
	        }else{
	        	setGravity(Gravity.RIGHT);
	        }
		}
		// Size is in scaled pixels, the TextView default unit.
		setTextSize(22);
		setTextColor(textColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
	}

	@Override
	public int getCompoundPaddingLeft(){
		final Resources r = getResources();
		 final float scale = r.getDisplayMetrics().density;
		// Converts 5dp to pixels with rounding: at density 1.5, 5 * 1.5 + 0.5 = 8.0, so 8 px.
		return (int)(5 * scale + 0.5f);
	}

	@Override
	public int getCompoundPaddingRight(){
		final Resources r = getResources();
		 final float scale = r.getDisplayMetrics().density;
		// Same rounding for 20dp: at density 1.5 this gives 30.5, truncated to 30 px.
		return (int)(20 * scale + 0.5f);
	}

}
