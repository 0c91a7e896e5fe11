/*
 * Builds horizontal icon-and-label rows for a list from parallel arrays of icon and string
 * resource ids, and highlights the row whose label id equals the selected id. Each row's view id
 * is set to its label resource id, so it can be compared with getSelectId. The selection starts at
 * the first label and changes through setSelectId.
 */
package com.evmelin.ebookReader;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FunctionAdapter extends BaseAdapter {

	public static final int ITEM_HEIGHT = 81;
	private int mSelectId = -1;
	private Context mContext;
	private int[] mIcons;
	private int[] mNames;
	private int mSelectorId = R.drawable.list_selected_bg;
	private int mOtherBg = R.drawable.list_item_selected_bg;

	public FunctionAdapter(Context c, int[] icons, int[] names) {
		mContext = c;
		mIcons = icons;
		mNames = names;
		// The selection is kept as a label resource id, not a position, and an empty names array
		// throws here.
		mSelectId = names[0];
	}

	public int getSelectId() {
		return mSelectId;
	}

	public void setSelectId(int id) {
		mSelectId = id;
	}

	@Override
	public int getCount() {
		// The row count follows the names array, so the icons array may be shorter.
		return mNames.length;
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
	 * Subclasses View only to re-export its protected drawable state sets as public constants, and
	 * getView does not use it.
	 */
	public static class ViewState extends View {
		public static final int[] PRESSED_ENABLED_SELECTED_STATE_SET = View.PRESSED_ENABLED_SELECTED_STATE_SET;
		public static final int[] EMPTY_STATE_SET = View.EMPTY_STATE_SET;
		public static final int[] PRESSED_SELECTED_STATE_SET = View.PRESSED_SELECTED_STATE_SET;
		public static final int[] PRESSED_ENABLED_STATE_SET = View.PRESSED_ENABLED_STATE_SET;

		ViewState(Context context) {
			super(context);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		TextView text;
		ImageView icon;
		// Tags on the new children let recycled rows find them again with findViewWithTag in the
		// else branch.
		if (convertView == null) {
			layout = new LinearLayout(mContext);
			text = new TextView(mContext);
			icon = new ImageView(mContext);
			layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ITEM_HEIGHT));
			layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(icon);
			layout.addView(text);
			text.setTextSize(19);
			text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			text.setGravity(Gravity.CENTER);
			text.setTag("textView");

			text.setSingleLine(true);
			text.setEllipsize(TextUtils.TruncateAt.END);

			text.setShadowLayer(0.7f, 0.7f, 0.7f, Color.BLACK);
			text.setTextColor(Color.WHITE);
			icon.setLayoutParams(new LinearLayout.LayoutParams(58, 58));
			icon.setTag("imageView");
		} else {
			layout = (LinearLayout) convertView;
			text = (TextView) layout.findViewWithTag("textView");
			icon = (ImageView) layout.findViewWithTag("imageView");
		}
		layout.setId(mNames[position]);
		// Falls back to the first icon when there are fewer icons than names; for example, 3 names
		// with 2 icons gives row 2 the icon of row 0.
		int image = mIcons[0];
		if (position < mIcons.length)
			image = mIcons[position];
		icon.setImageResource(image);
		text.setText(mNames[position]);
		// 如果是最后一个列表项目，使用第2种背景
		if (mNames[position] == mSelectId) {
			if (position == mNames.length - 1)
				layout.setBackgroundResource(mOtherBg);
			else
				layout.setBackgroundResource(mSelectorId);
		} else {
			layout.setBackgroundResource(R.drawable.list_item_background);
		}
		
		layout.setPadding(0, 0, 1, 0);

		return layout;
	}
	/**
	 * Replaces both selected-row backgrounds, and rows already built keep the old one until
	 * getView runs for them again.
	 */
	public void setSelector(int selectorId, int otherBg) {
		mSelectorId = selectorId;
		mOtherBg = otherBg;
	}
}
