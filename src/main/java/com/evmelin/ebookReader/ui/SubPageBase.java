/*
 * Builds the common frame for a sub-page of BookRoom: a title, a content container and a button
 * bar with two page buttons that start hidden and cannot take focus. Subclasses put their own
 * views into mPageContainer, show the buttons they use and override the empty hooks for keys,
 * context menus and refresh. setSkin reads the saved skin index and colors the title and buttons,
 * so a subclass calls it after its own views exist and can extend it to color them too.
 */
package com.evmelin.ebookReader.ui;

import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.util.ParamterShared;

public class SubPageBase extends LinearLayout {	
	protected BookRoom mMainActivity = null;
	protected TextView mPageName = null;
	protected LinearLayout mPageContainer = null;
	protected LinearLayout mButtonContainer = null;
	protected Button mPageButton1;
	protected Button mPageButton2;
	
	protected int mSkinIndex = 0;
		
	public SubPageBase(BookRoom activity) {
		super(activity);	
		mMainActivity = activity;
		
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated with a null root, so the layout XML's own params are not applied; the next line
		// sets fill-parent params by hand.
		LinearLayout page = (LinearLayout) inflater.inflate(R.layout.sub_page_base, null);			
		page.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		addView(page);	
		
		// These lookups search this view's children, so they only find the ids because the
		// inflated page was added just above.
		mPageName = (TextView)findViewById(R.id.page_name);		
		mPageContainer = (LinearLayout)findViewById(R.id.page_container);
		mButtonContainer = (LinearLayout)findViewById(R.id.button_container);	
		
		LinearLayout btnLayout = (LinearLayout) inflater.inflate(R.layout.page_buttons, null);
		btnLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));	
		
		mPageButton1 = (Button) btnLayout.findViewById(R.id.PageButton1);
		// Both buttons start hidden; a subclass makes visible only the ones it wires up.
		mPageButton1.setVisibility(View.GONE);	
		
		mPageButton2 = (Button) btnLayout.findViewById(R.id.PageButton2);
		mPageButton2.setVisibility(View.GONE);
		
		// Neither button can take focus by key or touch navigation.
		mPageButton1.setFocusable(false);		
		mPageButton1.setFocusableInTouchMode(false);
		mPageButton2.setFocusable(false);		
		mPageButton2.setFocusableInTouchMode(false);		
		
		mButtonContainer.addView(btnLayout);			
	}

	public void recycle()
	{
		Log.e(mPageName.getText().toString(), "recycled!");
	}
	
	public void close()
	{
		Log.e(mPageName.getText().toString(), "closed!");
	}
	
	public boolean doKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the whole activity, not just this page; false is returned whatever the key,
		// so callers see the key as unhandled.
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			mMainActivity.finish();
		}	
		return false;
	}
	
	public BookRoom getMainActivity()
	{
		return mMainActivity;
	}		

	public void refreshPage()
	{

	}
	
	public void doCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{

	}
	
	public boolean doContextItemSelected(MenuItem item)
	{
		return false;
	}
	
	public void setSkin()
	{
		ParamterShared paramterShared=new ParamterShared(this.getContext());
		
		// A stored index past the end of SKIN_TEXT_COLOR falls back to skin 0; SKIN_PAGE_BUTTON is
		// read with the same index, so it must be at least as long.
		mSkinIndex = paramterShared.getSkinIndex();
		if(mSkinIndex >= Constant.SKIN_TEXT_COLOR.length) {
			mSkinIndex = 0;
		}
		
		mPageName.setTextColor(Constant.SKIN_TEXT_COLOR[mSkinIndex]);
		mPageButton1.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[mSkinIndex]);
		// Padding is set after the background because setting a background resource can replace
		// the view's padding with the drawable's.
		mPageButton1.setPadding(10, 0, 10, 0);
		mPageButton2.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[mSkinIndex]);
		mPageButton2.setPadding(10, 0, 10, 0);
	}
}
