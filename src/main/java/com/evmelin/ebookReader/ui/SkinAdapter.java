/*
 * Grid adapter that draws each skin name as a row holding a check image and a label, in two
 * columns of fixed ITEM_HEIGHT. It keeps two pieces of state: mSelectIndex picks which item shows
 * the check image, and mTextColor, set by setSkin from SKIN_TEXT_COLOR, colors every label.
 * Callers change either one and then call notifyDataSetChanged to redraw.
 */
package com.evmelin.ebookReader.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;

public class SkinAdapter extends BaseAdapter {
	private String[] mSkinNames;
	private Context mContext;
	/**
	 * Opaque white until setSkin runs, which the constructor always calls.
	 */
	private int mSelectIndex = 0, mTextColor = 0xffffffff;
	public final static int ITEM_HEIGHT = 50;

    public SkinAdapter(Context context,String[] skinNames,int skinIndex){
    	mContext = context;
    	mSkinNames = skinNames;
    	setSkin(skinIndex);
    }
	@Override
	public int getCount() {
		return mSkinNames.length;
	}

	@Override
	public Object getItem(int postion) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		ImageView imageView;
		LinearLayout linearLayout;
		// New cells are built in code, and their children are tagged so a recycled cell can find
		// them again with findViewWithTag.
		if(convertView == null){
			linearLayout = new LinearLayout(mContext);
			textView = new TextView(mContext);
			imageView = new ImageView(mContext);
			linearLayout.setGravity(Gravity.CENTER);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(32,32));
			imageView.setBackgroundResource(R.drawable.select_circle);
			imageView.setPadding(0, 0, 0, 0);
			imageView.setTag("imageView");
			linearLayout.addView(imageView);
			
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);			
			textView.setTextSize(23.0F);
			textView.setSingleLine(true);
			textView.setTag("textView");
			textView.setLayoutParams(new LinearLayout.LayoutParams(120,LinearLayout.LayoutParams.WRAP_CONTENT));
			textView.setPadding(3, 0, 3, 2);
			linearLayout.setPadding(5, 0, 5, 0);
			linearLayout.addView(textView);
			
		}else{
			linearLayout = (LinearLayout)convertView;
			textView = (TextView)linearLayout.findViewWithTag("textView");
			imageView = (ImageView)linearLayout.findViewWithTag("imageView");
		}
		textView.setTextColor(mTextColor);
		// two columns per row
		linearLayout.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth()/2 - parent.getPaddingLeft() - 6, ITEM_HEIGHT));
		int index = position;
		// Positions past the name list show the first name.
		if (position >= mSkinNames.length) {
			index = 0;
		}
		textView.setText(mSkinNames[index]);
		linearLayout.setTag(mSkinNames[index]);
		
		if(position == mSelectIndex)
			imageView.setImageResource(R.drawable.right_icon);
		else
			imageView.setImageResource(R.drawable.mine_color_transparent);
                
		return linearLayout;
	}
	public void setSelectIndex(int s) {
		mSelectIndex = s;
	}
	public void setSkin(int index){
		// An index past SKIN_TEXT_COLOR uses the color at index 0.
		int textColorIndex = index;
		if(index >= Constant.SKIN_TEXT_COLOR.length)
			textColorIndex = 0;
		mTextColor = Constant.SKIN_TEXT_COLOR[textColorIndex];
	}
}
