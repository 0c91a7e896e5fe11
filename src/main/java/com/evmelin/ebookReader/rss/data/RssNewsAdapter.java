/*
 * Adapts a list of RssNews to a ListView with one news_rows row per item, in list order, using
 * each item's position as its id.
 */
package com.evmelin.ebookReader.rss.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evmelin.ebookReader.R;

import java.util.List;

/** One news_rows row per item: its title and its date. */
public class RssNewsAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<RssNews> newslist;

	public RssNewsAdapter(Context context, List<RssNews> newslist) {
		this.inflater = LayoutInflater.from(context);
		// The list is held by reference, not copied; passing null makes getCount throw.
		this.newslist = newslist;
	}

	@Override
	public int getCount() {
		return newslist.size();
	}

	@Override
	public Object getItem(int position) {
		return newslist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only a fresh row is inflated; attachToRoot is
		// false because the ListView adds the row itself.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.news_rows, parent, false);
		}
		// Both texts are set on every call, so a recycled row never keeps the previous item's
		// title or date.
		RssNews news = newslist.get(position);
		((TextView) convertView.findViewById(R.id.newstext)).setText(news.getTitle());
		((TextView) convertView.findViewById(R.id.datetext)).setText(news.getDate());
		return convertView;
	}
}
