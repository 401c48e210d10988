/*
 * Builds navigation-drawer rows from an array of string resource ids, pairing each row position
 * with an icon attribute and taking both the icon and the text color from a theme the caller
 * chooses. The constructor fixes the position-to-attribute table and the typeface once, and
 * getView resolves those attributes against the stored theme for each row it renders.
 */
package net.telritix.news.mobile.android.rss.lib.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.MyCommonUtils;
import net.telritix.news.mobile.android.rss.lib.MyLogger;

public class DrawerListAdapter extends ArrayAdapter<Integer>{

	LayoutInflater inflater;
    RelativeLayout listItemLayout;
    /**
     * Maps row positions 0 to 7 to theme attributes rather than to drawables; the actual drawable
     * id is only known once the theme resolves the attribute in getView.
     */
    Map<Integer,Integer> drawableIcons = null;
    /**
     * Style resource id that getView passes to obtainStyledAttributes; it stays -1 only until the
     * constructor stores the caller's value.
     */
    int currentAppliedTheme = -1;
    Typeface font;
	
	public DrawerListAdapter(Context context, int resource, int textViewResourceId,
			Integer[] objects, int currentAppliedTheme){
		
		super(context, resource, textViewResourceId, objects);
		font = MyCommonUtils.getCurrentTypeface(context, false);
		this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		drawableIcons = new HashMap<Integer,Integer>();
		drawableIcons.put(0,R.attr.settings_icon);
		drawableIcons.put(1,R.attr.pin_icon);
		drawableIcons.put(2,R.attr.topics_icon);
		drawableIcons.put(3,R.attr.notifications_icon);
		drawableIcons.put(4,R.attr.rating_icon);
		drawableIcons.put(5,R.attr.social_app_sharing);
		drawableIcons.put(6,R.attr.email_icon);
		drawableIcons.put(7,R.attr.info_icon);
		this.currentAppliedTheme = currentAppliedTheme;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		
		// A new row is inflated on every call and convertView is not reused, so listItemLayout
		// holds the most recent row. Positions must stay within 0 to 7: any other position has no
		// table entry, and the null Integer fails when it is unboxed into the attribute array.
		listItemLayout = (RelativeLayout) inflater.inflate(R.layout.drawer_list, null);
		TextView text = (TextView) listItemLayout.findViewById(R.id.drawerItemText);
		ImageView imageView = (ImageView) listItemLayout.findViewById(R.id.itemIcon);
		
		// resolve the icon and text color attributes from the applied theme
		TypedArray typedArray = getContext().obtainStyledAttributes(currentAppliedTheme,
				new int[]{
					drawableIcons.get(position),
					R.attr.drawer_list_color
		});

		MyLogger.d("SOSO", "MEME:"+currentAppliedTheme+" "+typedArray.getIndexCount()+" "+typedArray.getResourceId(0, -1));
		// Index 0 is the icon attribute and index 1 the text color, matching the order of the
		// requested array; -1 and 0 are the fallbacks when the theme leaves an attribute unset.
		int iconResId = typedArray.getResourceId(0, -1);
		int textCol = typedArray.getColor(1, 0);
		// Recycled only after both values have been read, because a TypedArray must not be used
		// after recycle.
		typedArray.recycle();
		imageView.setImageResource(iconResId);
		// Each item is a string resource id, so the label comes from getString and not from the
		// Integer's own value.
		text.setText(getContext().getString(getItem(position)));
		text.setTextColor(textCol);
		text.setTypeface(font);
		return listItemLayout;
	}
}
