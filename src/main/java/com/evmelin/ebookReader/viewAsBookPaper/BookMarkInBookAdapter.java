/*
 * Feeds a list with the bookmarks of one book, taken from a CRDBHelper query by path into a
 * Cursor. The constructor opens the cursor and hands it to the BookPage activity to manage.
 * getView moves the cursor to each row, fills a new or reused row with the name and save time, and
 * wires the delete button to BookPage.deleteBookMark. closeDatabase releases the cursor and
 * helper, after which the adapter cannot be used.
 */
package com.evmelin.ebookReader.viewAsBookPaper;

import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.util.CRDBHelper;

public class BookMarkInBookAdapter extends BaseAdapter {

	private Cursor mCursor;
	private CRDBHelper mHelper;
	private BookPage myPage;
	private LinearLayout mLayout;

	/**
	 * The page serves both as the Context for CRDBHelper and as the activity managing the cursor's
	 * lifecycle.
	 */
	public BookMarkInBookAdapter(BookPage page, String path, LinearLayout layout) {
		myPage = page;
		mHelper = new CRDBHelper(page);
		mCursor = mHelper.queryOneBookMark(path);
		page.startManagingCursor(mCursor);
		mLayout = layout;
	}

	public int getCount() {
		return mCursor.getCount();// how many records
	}

	/**
	 * Returns the single shared cursor positioned at the row, so its columns must be read before
	 * anything moves it again.
	 */
	public Object getItem(int position) {
		mCursor.moveToPosition(position);
		return mCursor;// get the Cursor,move to the position
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		TextView tv_name;
		TextView tv_time;
		ImageButton imgBtn;
		// Child views are found again by their tags "name", "time" and "del", so a reused row
		// needs no holder object.
		if (convertView == null) {
			// no view to reuse, so create a new item
			layout = new LinearLayout(parent.getContext());
			layout.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 46));
			layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			layout.setPadding(5, 3, 5, 3);
			// create TextView
			tv_name = new TextView(parent.getContext());
			tv_time = new TextView(parent.getContext());
			imgBtn = new ImageButton(parent.getContext());

			tv_name.setTag("name");
			tv_name.setSingleLine(true);
			tv_name.setEllipsize(TextUtils.TruncateAt.END);// the content will show "..."
			tv_name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tv_name.setTextSize(20);
			tv_name.setTextColor(Color.WHITE);
			// The name column takes the parent width minus 240 px. That leaves room for the 196 px
			// time column, the 30 px button and 10 px of horizontal padding.
			tv_name.setLayoutParams(new LinearLayout.LayoutParams(parent
					.getWidth() - 240, LinearLayout.LayoutParams.FILL_PARENT));
			tv_name.setBackgroundColor(Color.TRANSPARENT);

			tv_time.setTag("time");
			tv_time.setSingleLine(true);
			tv_time.setTextSize(20);
			tv_time.setGravity(Gravity.CENTER);
			tv_time.setTextColor(Color.WHITE);
			tv_time.setBackgroundColor(Color.TRANSPARENT);
			tv_time.setLayoutParams(new LinearLayout.LayoutParams(196,
					LinearLayout.LayoutParams.FILL_PARENT));

			imgBtn.setTag("del");
			imgBtn.setBackgroundResource(android.R.drawable.list_selector_background);
			imgBtn.setImageResource(android.R.drawable.ic_delete);
			imgBtn.setLayoutParams(new LinearLayout.LayoutParams(30, 30));
			// An unfocusable button lets the list row itself still receive clicks.
			imgBtn.setFocusable(false);

			layout.addView(tv_name);
			layout.addView(tv_time);
			layout.addView(imgBtn);
		} else {
			layout = (LinearLayout) convertView;
			tv_name = (TextView) layout.findViewWithTag("name");
			tv_time = (TextView) layout.findViewWithTag("time");
			imgBtn = (ImageButton) layout.findViewWithTag("del");
		}
		mCursor.moveToPosition(position);
		final String name = mCursor.getString(mCursor
				.getColumnIndex("bmname"));
		// Rows are numbered from 1, so position 0 shows "1、" before the name.
		tv_name.setText(position + 1 + "、" + name);
		tv_time.setText(mCursor.getString(mCursor
				.getColumnIndex("bmsavetime")));// the bookmark's save time is shown in the second column
		layout.setTag(name);

		// A fresh listener is set on every bind, so a reused button deletes the bookmark of its
		// current row by name.
		imgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myPage.deleteBookMark(name, mLayout);
			}
		});
		return layout;
	}
	
	/**
	 * Stops activity management before closing, so the activity no longer acts on the cursor. It
	 * then closes the cursor and the database helper.
	 */
	public void closeDatabase(){
		myPage.stopManagingCursor(mCursor);
		mCursor.close();
		mHelper.close();
	}

}
