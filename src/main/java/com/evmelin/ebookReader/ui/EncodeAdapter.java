/*
 * Shows the encoding names from the encodes string-array resource as rows, each a single-line
 * label followed by a radio button that is checked only when its position equals mSelectIndex.
 * Callers move the selection with setSelectIndex and read it back as a name through
 * getSelectEncode; the check marks only change when getView rebuilds the rows.
 */
package com.evmelin.ebookReader.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmelin.ebookReader.R;

public class EncodeAdapter extends BaseAdapter
{
	private final String[] ENCODES;

	private Context mContext;

	private int mSelectIndex = 0;

	public EncodeAdapter(Context context)
	{
		ENCODES = context.getResources().getStringArray(R.array.encodes);
		mContext = context;
		mSelectIndex = 0;
	}

	public String getSelectEncode()
	{
		// Only the upper bound is guarded: an index at or past the array end yields the literal
		// "ERROR" instead of throwing.
		if (mSelectIndex >= ENCODES.length)
		{
			return "ERROR";
		}
		return ENCODES[mSelectIndex];
	}

	public void setSelectIndex(int index)
	{
		mSelectIndex = index;
	}

	public int getSelectIndex()
	{
		return mSelectIndex;
	}

	public int getCount()
	{
		return ENCODES.length;
	}

	/**
	 * Rows are identified through their view tags and the selection index rather than through
	 * items or ids.
	 */
	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout linearLayout;
		TextView tv;
		RadioButton radio;
		if (convertView == null)
		{
			linearLayout = new LinearLayout(mContext);
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setPadding(0, 4, 0, 0);
			linearLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			tv = new TextView(mContext);
			// The label leaves 45 pixels of the parent's width for the radio button, measured once
			// when the row is first built.
			tv.setWidth(parent.getWidth() - 45);
			tv.setPadding(6, 3, 0, 7);

			radio = new RadioButton(mContext);

			tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			tv.setTextSize(22);
			tv.setSingleLine(true);
			tv.setTextColor(Color.WHITE);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setTag("text");
			radio.setTag("radio");
			// With focus and clicks disabled, taps go to the list item and the radio button only
			// mirrors mSelectIndex.
			radio.setFocusable(false);
			radio.setClickable(false);
			linearLayout.addView(tv);
			linearLayout.addView(radio);
		}
		else
		{
			linearLayout = (LinearLayout) convertView;
			// Recycled rows find their children again by the tags set above.
			tv = (TextView) linearLayout.findViewWithTag("text");
			radio = (RadioButton) linearLayout.findViewWithTag("radio");
		}
		// Row 0 is tagged "Auto" whatever its label says; every other row is tagged with its
		// encoding name.
		if (position == 0)
		{
			linearLayout.setTag("Auto");
		}
		else
		{
			linearLayout.setTag(ENCODES[position]);
		}
		tv.setText(ENCODES[position]);
		// Both branches are needed because a recycled row keeps the checked state of the row it
		// showed before.
		if (mSelectIndex == position)
		{
			radio.setChecked(true);
		}
		else
		{
			radio.setChecked(false);
		}
		return linearLayout;
	}

}
