/*
 * Feeds the reading-history list from a cursor over book records from
 * CRDBHelper.queryAllBookNameAntiOrder, showing no more than 20 rows. Each row shows the file name
 * minus its last four characters, the stored time as a date and time, and the parent folder, and
 * is tagged with the full path for the page's click handlers. Text colors come from the saved skin
 * index through setSkin. The cursor and helper stay open for the adapter's whole life and are
 * released only by closeDatabase.
 */
package com.evmelin.ebookReader.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.StaticMethod;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class HistoryAdapter extends BaseAdapter
{
	private Activity myActivty;

	private Cursor mCursor;

	private CRDBHelper mHelper;

	private LayoutInflater mInflater;

	private int mTextColor = Color.WHITE;
	/**
	 * The value derived from white here is replaced when the constructor calls setSkin.
	 */
	private int mTimeColor = StaticMethod.getTransparentColor(mTextColor);

	public HistoryAdapter(Activity activty)
	{
		myActivty = activty;
		mHelper = new CRDBHelper(myActivty);
		mCursor = mHelper.queryAllBookNameAntiOrder();
		// The activity manages this cursor, but closeDatabase must still be called before the
		// adapter is replaced.
		myActivty.startManagingCursor(mCursor);
		mInflater = (LayoutInflater) myActivty.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setSkin();
	}

	public int getCount()
	{
		// For example, 35 records give 20 rows; records past the twentieth are never shown.
		int count = mCursor.getCount();
		// show at most 20 records
		if (count > 20)
		{
			count = 20;
		}
		return count;
	}

	public Object getItem(int position)
	{
		// Returns the shared cursor itself, so its row is only valid until the next move by
		// getView or getItem.
		mCursor.moveToPosition(position);
		return mCursor;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The shared cursor must be positioned before any column is read.
		mCursor.moveToPosition(position);
		String bookPath = mCursor.getString(mCursor.getColumnIndex("bpath"));
		LinearLayout linearLayout = null;
		if (convertView == null)
		{
			linearLayout = (LinearLayout) mInflater.inflate(R.layout.list_item, null);
		}
		else
		{
			linearLayout = (LinearLayout) convertView;
		}

		TextView tv = (TextView) linearLayout.findViewById(R.id.itemName);
		TextView time = (TextView) linearLayout.findViewById(R.id.itemTime);
		TextView textPath = (TextView) linearLayout.findViewById(R.id.itemPath);
		textPath.setEllipsize(TextUtils.TruncateAt.START);
		textPath.setTextColor(mTimeColor);
		// HistoryPage reads this tag as the book path in its click and context-menu handlers.
		linearLayout.setTag(bookPath);
		// file name
		String name = new File(bookPath).getName();
		// do not show extend name (bookPath.ext)
		tv.setText(name.substring(0, name.length() - 4));
		tv.setTextColor(mTextColor);
		// time
		long l = mCursor.getLong(mCursor.getColumnIndex("booktime"));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String strTime = df.format(new Date(l));
		time.setText(strTime);
		time.setTextColor(mTimeColor);
		// file path
		String strPath = new File(bookPath).getParent();
		textPath.setText(strPath);
		return linearLayout;
	}

	public void closeDatabase()
	{
		// The activity stops managing the cursor before it is closed, then the helper is closed
		// last.
		myActivty.stopManagingCursor(mCursor);
		mCursor.close();
		mHelper.close();
	}

	public void setSkin()
	{
		ParamterShared paramterShared = new ParamterShared(myActivty);
		int index = paramterShared.getSkinIndex();
		// A saved index past the color table falls back to the first skin.
		if (index >= Constant.SKIN_TEXT_COLOR.length)
		{
			index = 0;
		}
		mTextColor = Constant.SKIN_TEXT_COLOR[index];
		mTimeColor = StaticMethod.getTransparentColor(mTextColor);
	}

}
