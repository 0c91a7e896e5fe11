/*
 * Feeds a Gallery with one swatch for each background resource id in the array passed in, each
 * drawn as a blank TextView whose background is that resource.
 */
package com.evmelin.ebookReader.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.R;

public class PaperAdapter extends BaseAdapter{
	
	private Context mContext;
	private int mBgs[];
	
	public PaperAdapter(Context c, int[] bgs){
		mContext = c;
		mBgs = bgs;
	}
	
	@Override
	public int getCount() {
		return mBgs.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * New views get text styling, but every call then sets Gallery.LayoutParams and the background
	 * for the position, so recycled views are fully refreshed.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = null;

		if(convertView == null){		
			tv = new TextView(mContext);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(28);
			tv.setSingleLine(true);
			tv.setTextColor(Color.WHITE);
			tv.setTag("textView");
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			tv.setPadding(0, 3, 0, 3);
			tv.setBackgroundResource(R.drawable.page_inside_bg_black);
		}else{
			tv = (TextView) convertView;
		}
		
		// Width is five thirds of the height with integer division: 5 * 110 / 3 = 183, so each
		// swatch is 183 by 110 pixels.
		int size = 110;
		tv.setLayoutParams(new Gallery.LayoutParams(5 * size / 3, size));
		
		// Positions past the end wrap to the first background instead of indexing out of bounds.
		if(position >= mBgs.length)
			position = 0;
		tv.setBackgroundResource(mBgs[position]);
		
		return tv;
	}
}
