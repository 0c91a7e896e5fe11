/*
 * Lists up to five stored books from a CRDBHelper cursor that the activity manages. Each row shows
 * the file name without its extension and keeps the full path in the row's tag. The cursor stays
 * open for the adapter's lifetime, and closeDatabase releases it and the helper. Text colour
 * follows the saved skin index.
 */
package com.evmelin.ebookReader.ui;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;

import java.io.File;

public class RecentBookAdapter extends BaseAdapter{
	
	public static final int ITEM_HEIGHT = 31;

	private Activity myActivty;

	private CRDBHelper mHelper;
	private Cursor mCursor;
	
	private int mTextColor = Color.WHITE;

	public RecentBookAdapter(Activity activty){
		myActivty = activty;
		
		mHelper = new CRDBHelper(myActivty);
		mCursor = mHelper.queryAllBookNameAntiOrder();
		myActivty.startManagingCursor(mCursor);
		
		setSkin();
	}

	/**
	 * Caps the list at five rows, so a cursor with 12 rows shows only its first five in cursor
	 * order.
	 */
	@Override
	public int getCount() {
		int count =mCursor.getCount();
		if(count > 5)
			count = 5;
		return count;
	}

	/**
	 * Returns the shared cursor moved to position, so its row is valid only until the next move by
	 * getView or another getItem call.
	 */
	@Override
	public Object getItem(int position) {
		mCursor.moveToPosition(position);
		return mCursor;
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
			tv.setTextColor(Color.WHITE);
			tv.setPadding(10, 0, 0, 0);
		} else {
			tv = (TextView) convertView;
		}
		
		// Colour is set on every call, not only for new views, so recycled rows pick up a skin
		// change after setSkin.
		tv.setTextColor(mTextColor);
		
		mCursor.moveToPosition(position);
		String bookPath = mCursor.getString(mCursor.getColumnIndex("bpath"));
		tv.setTag(bookPath);
		String name = new File(bookPath).getName();
		// Drops the last four characters, taken to be a dot and a three-letter extension:
		// "story.txt" becomes "story".
		tv.setText(name.substring(0, name.length() - 4));
		
		return tv;
	}
	
	/**
	 * After this the cursor is closed, so the adapter must not be drawn again.
	 */
	public void closeDatabase(){
		myActivty.stopManagingCursor(mCursor);
		mCursor.close();
		mHelper.close();
	}
	
	public void setSkin()
	{
		ParamterShared shared = new ParamterShared(myActivty);
		int skinIndex = shared.getSkinIndex();
		// An index past the end of SKIN_TEXT_COLOR falls back to the first colour.
		if(skinIndex >= Constant.SKIN_TEXT_COLOR.length)
			skinIndex = 0;
		
		mTextColor = Constant.SKIN_TEXT_COLOR[skinIndex];
	}
}
