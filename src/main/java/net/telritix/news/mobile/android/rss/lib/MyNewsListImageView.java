package net.telritix.news.mobile.android.rss.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The news image of a list row (apps_list) and of the news screen (show_news).
 */
public class MyNewsListImageView extends ImageView {

	public MyNewsListImageView(Context ctx) {
		super(ctx);
	}

	/**
	 * Layout inflation uses the two- and three-argument constructors, so keep them for the XML to
	 * work.
	 */
	public MyNewsListImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public MyNewsListImageView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}
}
