/*
 * Lists every bookmark from the database as a numbered row showing the book, the bookmark name and
 * the save time. One cursor is opened in the constructor and registered with the activity. getItem
 * and getView both move that shared cursor, so a returned item stays positioned only until the
 * next call. closeDatabase releases the cursor and the database helper.
 */
package com.evmelin.ebookReader.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.StaticMethod;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;

public class BookMarkCursorAdapter extends BaseAdapter {
	
	private BookRoom myActivty;
	private LayoutInflater mInflater;
	private CRDBHelper mHelper;
	private Cursor mCursor;
	
	private int mTextColor = 0xffffffff;
	private int mTimeColor = StaticMethod.getTransparentColor(mTextColor);

	public BookMarkCursorAdapter(BookRoom activty){
		myActivty = activty;
		mHelper = new CRDBHelper(myActivty);
		mCursor = mHelper.queryAllBookMark();
		
		// The activity manages the cursor's lifecycle; closeDatabase closes the cursor and the
		// helper.
		myActivty.startManagingCursor(mCursor);
		mInflater = (LayoutInflater)myActivty.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setSkin();
	}
	
	public int getCount() {
		return mCursor.getCount();
	}

	/**
	 * Returns the shared cursor moved to the row, not a copy of the row.
	 */
	public Object getItem(int position) {
		mCursor.moveToPosition(position);
		return mCursor;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout listLayout;
        if (convertView != null) {
            listLayout = (LinearLayout) convertView;
        } else  {
        	listLayout = (LinearLayout) mInflater.inflate(R.layout.list_item, null);
        }
        
		mCursor.moveToPosition(position);
		// The columns line up with viewIds by index, and index 1 is the bookmark name.
		String[] columns = new String[]{"bookname","bmname","bmsavetime"};
	    int[] viewIds = new int[]{R.id.itemPath, R.id.itemName, R.id.itemTime};

	    // The row tag comes from the dictionaryname column.
	    listLayout.setTag(mCursor.getString(mCursor
				.getColumnIndex("dictionaryname")));
	    for(int i = 0; i < columns.length; i++){
	    	TextView tv = ((TextView) listLayout.findViewById(viewIds[i]));
	    	
	    	String text = mCursor.getString(mCursor.getColumnIndex(columns[i]));
			// Each view is tagged with the raw column value, before any numbering is added.
			tv.setTag(text);
	    	
	    	if(i == 1){
	    		// Numbered from 1: position 0 shows as "1、" followed by the name.
	    		tv.setText((position + 1) + "、" + text);
	    		tv.setTextColor(mTextColor);
	    	}else{
	    		tv.setText(text);
	    		tv.setTextColor(mTimeColor);
	    	}
	    }
	    
		return listLayout;
	}
	
	public void closeDatabase(){
		// Stops managing first, so the activity no longer deactivates or requeries a cursor that
		// is about to be closed.
		myActivty.stopManagingCursor(mCursor);
		mCursor.close();
		mHelper.close();
	}

	/**
	 * An index past the colour table falls back to 0; the time colour is a translucent form of the
	 * text colour.
	 */
	public void setSkin() {
		ParamterShared sharedP = new ParamterShared(myActivty);
    	int skinIndex = sharedP.getSkinIndex();
    	
    	if(skinIndex >= Constant.SKIN_TEXT_COLOR.length)
    		skinIndex = 0;
    	
    	mTextColor = Constant.SKIN_TEXT_COLOR[skinIndex];
    	mTimeColor = StaticMethod.getTransparentColor(mTextColor);
	}
	
}
