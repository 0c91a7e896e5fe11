/*
 * Builds the About sub-page, which is a single centred text view showing the about string with the
 * version number filled in. The text is coloured by the current skin.
 */
package com.evmelin.ebookReader.ui;

import android.view.Gravity;
import android.widget.TextView;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;

public class AboutPage extends SubPageBase {

	private TextView mTextView;

	public AboutPage(BookRoom activity) {
		super(activity);
		mPageName.setText(R.string.about);

		mTextView = new TextView(getContext());
		mTextView.setPadding(10, 10, 10, 10);
		mTextView.setTextSize(22);
		mTextView.setTextColor(0xffffffff);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setText(getText());
		mPageContainer.addView(mTextView);

		mPageContainer.setGravity(Gravity.CENTER);

		setSkin();
	}

	private String getText() {
		// Formats the aboutinfo resource with the version resource after every "Version " is
		// removed, so only the number part is filled in.
		return mMainActivity.getResources().getString(R.string.aboutinfo,
				mMainActivity.getResources().getString(R.string.version).replaceAll("Version ", ""));
	}

	@Override
	public void setSkin() {
		super.setSkin();

		// Replaces the white set in the constructor with the text colour for the current skin.
		mTextView.setTextColor(Constant.SKIN_TEXT_COLOR[mSkinIndex]);

	}

}
