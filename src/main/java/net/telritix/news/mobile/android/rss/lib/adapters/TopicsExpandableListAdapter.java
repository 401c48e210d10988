/*
 * Backs an expandable list whose groups are the topic strings in headers and whose children are
 * the NewsItems that newsByTopic maps each topic to; the list and map are kept as given and read
 * on every call. Group rows show the topic with its child count, child rows show the item title,
 * and tapping a child starts ShowNewsActivity with that item as a serializable extra. Both
 * typefaces are fetched once in the constructor and reused for every row. Row views are recycled
 * by the list, so each bind sets text, typeface and click listener again.
 */
package net.telritix.news.mobile.android.rss.lib.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.MyCommonUtils;
import net.telritix.news.mobile.android.rss.lib.MyLogger;
import net.telritix.news.mobile.android.rss.lib.NewsItem;
import net.telritix.news.mobile.android.rss.lib.ShowNewsActivity;
import net.telritix.news.mobile.android.rss.lib.fragments.TopicsFragment;

/**
 * Topics as groups, each with the news whose titles hold it as children. A topic missing from
 * the map has no children.
 */
public class TopicsExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context = null;
	private List<String> headers = null;
	private HashMap<String, List<NewsItem>> newsByTopic = null;
	Typeface face = null;
	Typeface faceLite = null;

	public TopicsExpandableListAdapter(Context context, List<String> headers,
			HashMap<String, List<NewsItem>> newsByTopic) {
		this.context = context;
		this.headers = headers;
		this.newsByTopic = newsByTopic;
		// Looked up once here rather than in every getGroupView and getChildView call; face is
		// used for group rows and faceLite for child rows.
		face = MyCommonUtils.getCurrentTypeface(context, false);
		faceLite = MyCommonUtils.getCurrentTypeface(context, true);
	}

	@Override
	public int getGroupCount() {
		return headers.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A topic with no entry in the map counts as zero children instead of failing;
		// getGroupView also uses this count for its label.
		List<NewsItem> news = newsByTopic.get(headers.get(groupPosition));
		return news == null ? 0 : news.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return headers.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return newsByTopic.get(headers.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions; hasStableIds returns false, so the list does not rely on them
		// across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled convertView already holds the header layout, so the layout is inflated only
		// when there is none to reuse.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.topics_exp_header_item, null);
		}
		TextView headerTV = (TextView) row.findViewById(R.id.headerTV);
		// For the topic "koala" with two mapped news the label reads "koala (2)"; a topic missing
		// from the map shows "(0)".
		headerTV.setText(headers.get(groupPosition) + " (" + getChildrenCount(groupPosition) + ")");
		headerTV.setTypeface(face);
		return row;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.topics_exp_child_item, null);
		}
		// getChild has no null check on the map lookup, so this relies on the list asking only for
		// positions below getChildrenCount.
		final NewsItem item = (NewsItem) getChild(groupPosition, childPosition);
		TextView childTV = (TextView) row.findViewById(R.id.childTV);
		childTV.setText(item.title);
		childTV.setTypeface(faceLite);

		// opens the news screen the same way the news list does
		row.setOnClickListener(new View.OnClickListener() {
			// The listener captures the final item bound on this call; since every bind sets a new
			// listener, a recycled row opens the item it shows now, not the one from its earlier
			// use.
			public void onClick(View view) {
				MyLogger.d("SOSO", "TOPICS: opening news: " + item.title);
				Bundle bundle = new Bundle();
				bundle.putSerializable("NewsItem", item);
				Intent showNewsIntent = new Intent(context, ShowNewsActivity.class);
				showNewsIntent.putExtras(bundle);
				// coming back from the news screen keeps the topics list as it is
				TopicsFragment.lastCalledActivityIsShowNews = true;
				context.startActivity(showNewsIntent);
			}
		});
		return row;
	}
}
