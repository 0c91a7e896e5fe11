/*
 * Settings sub-page that places a SettingLayout in the base page container. It turns the second
 * header button into a reset button that opens the layout's confirmation dialog, and applies the
 * skin once at construction.
 */
package com.evmelin.ebookReader.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.R;

public class SettingPage extends SubPageBase{
  private SettingLayout mLayout;
  
  public SettingPage(BookRoom activity){
    super(activity);
    mPageName.setText(R.string.setting);
    mLayout = new SettingLayout(activity);
    mPageContainer.addView(mLayout);
    mLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
    
    mPageButton2.setVisibility(View.VISIBLE);
    mPageButton2.setText(R.string.reset_setting);
    mPageButton2.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mLayout.showResetAlert();			
		}
	});
    setSkin();
  }
	@Override
	public void setSkin() {
		super.setSkin();
		// The layout is recolored only outside a book, which matches SettingLayout using skin
		// colors only then.
		if(!mMainActivity.isReadingBook())
			mLayout.setSkin(mSkinIndex);
	}
}
