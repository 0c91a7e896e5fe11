/*
 * Shows a fixed array of recommended book names as rows coloured by the saved skin, with each
 * row's tag set to its name for click handlers.
 */
package com.evmelin.ebookReader.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.util.ParamterShared;

public class RecommendBookAdapter extends BaseAdapter{
	
	public static final int ITEM_HEIGHT = 31;

	private Context mContext;

	private String[] mNames;
	
	private int mTextColor = Color.WHITE;

	public RecommendBookAdapter(Activity activty, String[] names){
		mContext = activty;
		mNames = names;
		
		setSkin();
	}

	@Override
	public int getCount() {
		return mNames.length;
	}

	/**
	 * No item object is returned; the name is available from the row's tag instead.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView == null) {
			tv = new TextView(parent.getContext());
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, ITEM_HEIGHT));
			tv.setTextSize(20);
			tv.setPadding(10, 0, 0, 0);
		} else {
			tv = (TextView) convertView;
		}
		
		// Colour is set on every call, not only for new views, so recycled rows pick up a skin
		// change after setSkin and notifyDataSetChanged.
		tv.setTextColor(mTextColor);
		
		String bookName = mNames[position];
		tv.setTag(bookName);
		tv.setText(bookName);
		
		return tv;
	}
	
	
	/**
	 * Reads the skin index from ParamterShared and falls back to index 0 when it is past the end
	 * of SKIN_TEXT_COLOR, so the lookup stays in range for that case.
	 */
	public void setSkin()
	{
		ParamterShared shared = new ParamterShared(mContext);
		int skinIndex = shared.getSkinIndex();
		if(skinIndex >= Constant.SKIN_TEXT_COLOR.length)
			skinIndex = 0;
		
		mTextColor = Constant.SKIN_TEXT_COLOR[skinIndex];
	}
}
