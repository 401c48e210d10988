/*
 * A preference category header that uses its own layout and the app typeface for its title, and
 * can optionally show an icon with its own click listener. The icon is set up only when the
 * icon-taking constructor supplied a resource id. The plain constructor leaves iconID at -1 and
 * the icon view untouched.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.telritix.news.mobile.android.lib.R;

public class MyCustomPreferenceCategory extends PreferenceCategory {

	/**
	 * -1 marks that no icon was given.
	 */
	int iconID = -1;
	private LinearLayout linearLayout = null;
	private View.OnClickListener iconListener = null;
		
	public MyCustomPreferenceCategory(Context ctx) {
		super(ctx);
		setLayoutResource(R.layout.preferece_category_layout);
	}
	
	public MyCustomPreferenceCategory(Context ctx, int iconID, View.OnClickListener iconClickListener) {
		super(ctx);
		setLayoutResource(R.layout.preferece_category_layout);
		this.iconID = iconID;
		this.iconListener = iconClickListener;
	}

	@Override
    protected void onBindView(View view){
		super.onBindView(view);
        Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(getContext(),false);
                LinearLayout linearLayout = (LinearLayout) view;
                TextView textView = (TextView) linearLayout.findViewById(android.R.id.title);
                if(iconID != -1) {
                	ImageView preIconObj =(ImageView) linearLayout.findViewById(R.id.prefIcon);
                	preIconObj.setImageResource(iconID);
                	preIconObj.setVisibility(View.VISIBLE);
                    // A null listener leaves the icon shown but with no click handler set here.
                    if(iconListener != null){
                    	preIconObj.setOnClickListener(iconListener);
                    }
                }

                textView.setTypeface(defaultFontFace);
	}

	
}
