/*
 * Builds the home sub-page: a list of recent books, a list of recommended titles, a tip text, and
 * two buttons, last read and community, placed in the base page's button container. Tapping a
 * recent book opens its tagged path through readBook; tapping a recommended title opens the URL at
 * the same position in recommend_urls in the online reader, falling back to the webhome string
 * when that array is shorter. Both lists are made non-focusable and given a height of item height
 * times item count, so each fits all its rows. The last-read button is hidden whenever the recent
 * list is empty, both when the page is built and in refreshPage, which replaces the
 * RecentBookAdapter after closing its database.
 */
package com.evmelin.ebookReader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;

public class HomePage extends SubPageBase
{
	private ListView mRecentBookList;

	private ListView mRecommendList;

	private LinearLayout mLayout;

	private LinearLayout mBtnLayout;

	public HomePage(BookRoom activity)
	{
		super(activity);
		mPageName.setText(R.string.homepage);
		LayoutInflater inflater = activity.getLayoutInflater();
		mLayout = (LinearLayout) inflater.inflate(R.layout.home_page, null);
		mLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mPageContainer.addView(mLayout);

		mBtnLayout = (LinearLayout) inflater.inflate(R.layout.home_page_buttons, null);
		mBtnLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mButtonContainer.addView(mBtnLayout);

		// init must run first: it creates the lists and adapters that the following lines and
		// setSkin read.
		init();

		RecentBookAdapter adapter = (RecentBookAdapter) mRecentBookList.getAdapter();
		LinearLayout lastReadLayout = (LinearLayout) mBtnLayout.findViewById(R.id.last_read_layout);
		// With no recent books the last-read button is GONE, so it takes no space in the button
		// row.
		if (adapter.getCount() <= 0)
		{
			lastReadLayout.setVisibility(View.GONE);
		}
		else
		{
			lastReadLayout.setVisibility(View.VISIBLE);
		}
		setSkin();
	}

	private void init()
	{
		// Declared final so the recommend click listener can read them.
		final String[] RECOMMEND_BOOKS = mMainActivity.getResources().getStringArray(
				R.array.recommend_books);
		final String[] RECOMMEND_URLS = mMainActivity.getResources().getStringArray(
				R.array.recommend_urls);
		LinearLayout lastReadLayout = (LinearLayout) mBtnLayout.findViewById(R.id.last_read_layout);
		lastReadLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mMainActivity.readBook();
			}
		});
		LinearLayout communityLayout = (LinearLayout) mBtnLayout
				.findViewById(R.id.community_layout);
		communityLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mMainActivity.startOnlineReader();
			}
		});

		TextView tipView = (TextView) mLayout.findViewById(R.id.HomePageTip);
		tipView.setText(getTipText());

		mRecentBookList = (ListView) mLayout.findViewById(R.id.RecentListView);
		RecentBookAdapter recentAdapter = new RecentBookAdapter(mMainActivity);
		mRecentBookList.setAdapter(recentAdapter);
		mRecentBookList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String selectPath = view.getTag().toString();
				mMainActivity.readBook(selectPath);
			}
		});
		// The height is fixed at creation, e.g. three recent books give ITEM_HEIGHT times 3; a
		// changed count needs new layout params, as refreshPage sets.
		mRecentBookList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, RecentBookAdapter.ITEM_HEIGHT * recentAdapter.getCount()));
		mRecentBookList.setFocusable(false);
		mRecentBookList.setFocusableInTouchMode(false);

		/* recommend book */
		mRecommendList = (ListView) mLayout.findViewById(R.id.RecommendListView);
		RecommendBookAdapter recommendAdapter = new RecommendBookAdapter(mMainActivity,
				RECOMMEND_BOOKS);
		mRecommendList.setAdapter(recommendAdapter);
		mRecommendList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, RecommendBookAdapter.ITEM_HEIGHT * recommendAdapter.getCount()));
		mRecommendList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions past the URL array open webhome, e.g. with five titles and four URLs,
				// position 4 falls back to webhome.
				if (position < RECOMMEND_URLS.length)
				{
					mMainActivity.startOnlineReader(RECOMMEND_URLS[position]);
				}
				else
				{
					// to prevent invalid web url and show home page to user
					mMainActivity.startOnlineReader(HomePage.this.getResources().getString(
							R.string.webhome));
				}
			}
		});
		mRecommendList.setFocusable(false);
		mRecommendList.setFocusableInTouchMode(false);
	}

	public void refreshPage()
	{
		// as startManagingCursor in RecentBookAdapter, so..
		// close Cursor
		RecentBookAdapter recentAdapter = (RecentBookAdapter) mRecentBookList.getAdapter();
		// The old adapter's database is closed before the new adapter takes its place.
		recentAdapter.closeDatabase();

		RecentBookAdapter recentAdapter1 = new RecentBookAdapter(mMainActivity);
		mRecentBookList.setAdapter(recentAdapter1);
		// The height is recomputed because the number of recent books may have changed.
		mRecentBookList.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, RecentBookAdapter.ITEM_HEIGHT * recentAdapter1.getCount()));

		LinearLayout lastReadLayout = (LinearLayout) mBtnLayout.findViewById(R.id.last_read_layout);
		if (recentAdapter1.getCount() <= 0)
		{
			lastReadLayout.setVisibility(View.GONE);
		}
		else
		{
			lastReadLayout.setVisibility(View.VISIBLE);
		}
		System.gc();
	}

	/**
	 * The returned tip text comes from the homenotice string resource.
	 */
	private String getTipText()
	{
		String tip = "";
		tip += "您当前使用的是Bookview电子书2.0版本，";
		tip += "可进入";
		tip += Html.fromHtml("<u>http://www.bookview.example</u>");
		tip += "网站查看更多详细内容。\n";
		tip += "以下为推荐内容，请连接网络浏览以下精彩内容。";
		return getResources().getString(R.string.homenotice);
	}

	private boolean isNetworkVailable()
	{
		ConnectivityManager cManager = (ConnectivityManager) mMainActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// With no active network, info is null and the result is false.
		return info != null && info.isAvailable();
	}

	private void showNoNetDialog()
	{
		new AlertDialog.Builder(mMainActivity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.nonettitle)
				.setMessage(R.string.nonetmessage)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).show();
	}

	private boolean isSDcardVailable()
	{
		// Only a fully mounted card counts; a read-only mount is a different state and returns
		// false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private void showNoSDcardDialog()
	{
		new AlertDialog.Builder(mMainActivity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.notice)
				.setMessage(R.string.nosdcardmessage)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).show();
	}

	/**
	 * @return true means SDcard and network is vailable.
	 */
	private boolean checkSDcardAndNet()
	{
		boolean returnvalue = false;
		if (mMainActivity == null)
		{
			returnvalue = false;
		}
		else
		{
			// A missing card shows a dialog and returns false, but a missing network returns false
			// without any dialog.
			if (isSDcardVailable())
			{
				returnvalue = isNetworkVailable();
			}
			else
			{
				showNoSDcardDialog();
				returnvalue = false;
			}
		}
		return returnvalue;
	}

	public void recycle()
	{
		super.recycle();
		// Releases the recent-books adapter's cursor and database after the base page is recycled.
		RecentBookAdapter recentAdapter = (RecentBookAdapter) mRecentBookList.getAdapter();
		recentAdapter.closeDatabase();
	}

	public void setSkin()
	{
		super.setSkin();
		// Every skin table must hold an entry at mSkinIndex.
		mRecentBookList.setSelector(Constant.SKIN_LIST_SELECTOR[mSkinIndex]);
		mRecommendList.setSelector(Constant.SKIN_LIST_SELECTOR[mSkinIndex]);
		LinearLayout lastReadLayout = (LinearLayout) mBtnLayout.findViewById(R.id.last_read_layout);
		lastReadLayout.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[mSkinIndex]);
		// Padding is set after the background because setBackgroundResource can replace the view's
		// padding with the drawable's own.
		lastReadLayout.setPadding(10, 0, 10, 0);
		LinearLayout communityLayout = (LinearLayout) mBtnLayout
				.findViewById(R.id.community_layout);
		communityLayout.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[mSkinIndex]);
		communityLayout.setPadding(10, 0, 10, 0);
		RecentBookAdapter adapter = (RecentBookAdapter) mRecentBookList.getAdapter();
		adapter.setSkin();
		// Each adapter rereads its skin colors, and notifyDataSetChanged redraws the rows with
		// them.
		adapter.notifyDataSetChanged();
		RecommendBookAdapter adapter2 = (RecommendBookAdapter) mRecommendList.getAdapter();
		adapter2.setSkin();
		adapter2.notifyDataSetChanged();
		TextView tipView = (TextView) mLayout.findViewById(R.id.HomePageTip);
		// The tip text follows the skin's text color, like the list rows.
		tipView.setTextColor(Constant.SKIN_TEXT_COLOR[mSkinIndex]);
	}
}
