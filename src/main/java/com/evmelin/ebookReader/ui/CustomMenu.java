/*
 * Builds a horizontal menu strip from the views that FunctionAdapter returns. Each view is 124
 * pixels wide and reports its view id to the parent activity's selectCustomMenuItem when clicked.
 * markCurrentItem highlights one item by id and remembers it, and clearCurrent restores that
 * item's plain background. setItemText relabels an item by id, and setSkin picks the frame
 * drawable from the saved skin index.
 */
package com.evmelin.ebookReader.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.CustomActivity;
import com.evmelin.ebookReader.FunctionAdapter;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.util.ParamterShared;

public class CustomMenu extends LinearLayout {

	private CustomActivity mParent;
	private View mCurrentView = null;
	
	private View.OnClickListener clickListener = new OnClickListener() {		
		@Override
		public void onClick(View v) {
			// The id comes from the FunctionAdapter view. markCurrentItem and setItemText look
			// items up by the same id.
			mParent.selectCustomMenuItem(v.getId());
		}
	};
	
	public CustomMenu(CustomActivity parent, int[] iconArray,
						int[] nameArrayId){
		super(parent);
		mParent = parent;
		
		setGravity(Gravity.CENTER_HORIZONTAL);
		setOrientation(HORIZONTAL); 
		setSkin();
		
		FunctionAdapter functionAdapter 
			= new FunctionAdapter(parent, iconArray, nameArrayId);
		// Example: 4 items give a width of 4*124+24=520 and a height of 96.
		int itemWidth = 124;		
		setLayoutParams(new AbsListView.LayoutParams(
				 itemWidth*functionAdapter.getCount() + BODY_PADDING_WIDTH,
				 96));
		functionAdapter.setSelectId(-1);		
		for (int i=0; i<functionAdapter.getCount(); i++){
			
			LinearLayout ll = (LinearLayout) functionAdapter.getView(i, null, null);
			ll.setLayoutParams(new AbsListView.LayoutParams(
					itemWidth,
					AbsListView.LayoutParams.WRAP_CONTENT));
			ll.setGravity(Gravity.CENTER);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setClickable(true);

			ll.setOnClickListener(clickListener);	
			
			// Relies on FunctionAdapter views tagging their children "imageView" and "textView". A
			// missing tag yields null here, and the next call fails.
			View imageView = ll.findViewWithTag("imageView");
			imageView.setLayoutParams(new LinearLayout.LayoutParams(54,54));
			imageView.setPadding(0, 5, 0, 0);
			
			TextView textView = (TextView)ll.findViewWithTag("textView");
			textView.setTextSize(19);
			textView.setPadding(0, 0, 0, 5);
			
			addView(ll);
		}
	}
	
	/**
	 * mCurrentView is kept after clearing. markCurrentItem does not undo the previous highlight,
	 * so callers clear first to keep a single item marked.
	 */
	public void clearCurrent(){
		if (mCurrentView != null){
			mCurrentView.setBackgroundResource(R.drawable.list_item_background);
			mCurrentView.setPadding(0, 3, 0, 3);
		}
	}
	
	public void markCurrentItem(int id){		
		// The id must belong to one of this strip's items, otherwise v is null.
		View v = findViewById(id);
		v.setBackgroundResource(R.drawable.inside_bg);
		v.setPadding(0, 3, 0, 3);
		mCurrentView = v;		
	}
	
	public void setItemText(int itemId, String text){
		TextView textView 
				= (TextView)findViewById(itemId).findViewWithTag("textView");
		textView.setText(text);
	}
	
	public void setItemText(int itemId, int strId){
		TextView textView 
				= (TextView)findViewById(itemId).findViewWithTag("textView");
		textView.setText(strId);
	}
	
	/**
	 * Sums the left and right padding of 12 that setSkin applies.
	 */
	private final static int BODY_PADDING_WIDTH = 12+12;
	public void setSkin(){
		ParamterShared paramterShared = new ParamterShared(this.getContext());
		int index = paramterShared.getSkinIndex();
		// A stored skin index past the frame array falls back to the first skin.
		if (index >= Constant.SKIN_MENU_FRAME.length){
			index = 0;
		}
		setBackgroundResource(Constant.SKIN_MENU_FRAME[index]);
		setPadding(12, 12, 12, 0);	
	}


}
