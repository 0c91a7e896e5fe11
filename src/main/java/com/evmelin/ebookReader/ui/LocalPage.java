/*
 * Shows a browsable list of folders and books through BookListAdapter and keeps the back, forward
 * and top-level buttons in step with it. Back and forward history lives in the BookRoom activity
 * as two path records. Opening a folder, going forward or jumping to the top pushes the current
 * directory onto the previous record, and going back pushes it onto the next record. "?TOP" marks
 * the root list and is accepted wherever a directory is. After each successful move the path is
 * written to ParamterShared so the constructor and refreshPage reopen it, and setLayoutsEnable is
 * rerun so the buttons match both records and the current directory.
 */
package com.evmelin.ebookReader.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.util.ToastAdapter;

import java.io.File;

public class LocalPage extends SubPageBase 
{
	private ListView mPathListView;

	private LinearLayout backLayout;
	private LinearLayout forwardLayout;
	private LinearLayout topPathLayout;

	private LinearLayout mBtnLayout;

	/**
	 * Builds the page in a fixed order: the list and its adapter first, then the button row, then
	 * the listeners, and setSkin last, because setSkin and setLayoutsEnable dereference
	 * mPathListView and the three button layouts, which must already be assigned.
	 */
	public LocalPage(BookRoom activity){
		super(activity);

		mPageName.setText(R.string.local_book);

		LayoutInflater inflater = activity.getLayoutInflater();

		LinearLayout page = (LinearLayout) inflater.inflate(R.layout.local_page, null);
		mPageContainer.addView(page);

		ParamterShared shared = new ParamterShared(activity);
		String filepath = shared.getLastPath();

		BookListAdapter bookAdapter = new BookListAdapter(activity);
		bookAdapter.refreshList(filepath);

		// Saves the directory the adapter reports after loading, not the raw stored value, so the
		// saved path matches what the list shows.
		shared.saveLastPath(bookAdapter.getCurrentDirectory());

		mPathListView = (ListView)findViewById(R.id.BookListView);
		mPathListView.setAdapter(bookAdapter);
		mPathListView.setItemsCanFocus(false);
		mPathListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Restores the highlighted row to the index the adapter picked while loading.
		mPathListView.setSelection(bookAdapter.getSelectIndex());
		mPathListView.setOnItemClickListener(pathListOnClickListener);
		// Both focus requests give the list focus so it answers key navigation straight away, in
		// touch mode as well.
		mPathListView.requestFocus();
		mPathListView.requestFocusFromTouch();

		mBtnLayout = (LinearLayout) inflater.inflate(R.layout.local_page_buttons, null);
		mBtnLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mButtonContainer.addView(mBtnLayout);

		backLayout = (LinearLayout) mBtnLayout.findViewById(R.id.back_layout);
		forwardLayout = (LinearLayout) mBtnLayout.findViewById(R.id.forward_layout);
		topPathLayout = (LinearLayout) mBtnLayout.findViewById(R.id.top_path_layout);

		setLayoutsEnable();

		backLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				BookListAdapter bookAdapter = (BookListAdapter)mPathListView.getAdapter();

				// Takes a path off the previous record; the current directory goes onto the next
				// record only when the target is the root list or an existing folder, so forward
				// can return here.
				String selectPath = mMainActivity.pullPreviousPath();

				// "?TOP" stands for the top-level list of storage roots
				if(selectPath.equals("?TOP") || new File(selectPath).isDirectory()){
					addNextPathRecord(bookAdapter.getCurrentDirectory());
				}else{
					// A missing target folder leaves both histories unreliable, so both are wiped
					// and the buttons recomputed instead of trying older entries.
					ToastAdapter.getToast(mMainActivity, 
							getResources().getString(R.string.FolderNotExist, selectPath),
							Toast.LENGTH_SHORT).show();

					mMainActivity.clearPreviousPathsRecord();
					mMainActivity.clearNextPathsRecord();
					setLayoutsEnable();
					return;
				}

				// Selection, redraw, button state and the saved path change only when the adapter
				// accepts the new path; the history has already been updated by this point either
				// way.
				if(bookAdapter.refreshList(selectPath))
				{
					mPathListView.setSelection(0);
					bookAdapter.notifyDataSetChanged();

					setLayoutsEnable();

					// The adapter's own current directory is saved rather than selectPath, so the
					// stored value is whatever the adapter settled on.
					selectPath = bookAdapter.getCurrentDirectory();
					ParamterShared shared = new ParamterShared(mMainActivity);
					shared.saveLastPath(selectPath);
				}
			}
		});

		forwardLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				BookListAdapter bookAdapter = (BookListAdapter)mPathListView.getAdapter();	

				// Mirror of the back handler: pulls from the next record and pushes the current
				// directory onto the previous record.
				String selectPath = mMainActivity.pullNextPath();

				if(selectPath.equals("?TOP") || new File(selectPath).isDirectory()){
					addPreviousPathRecord(bookAdapter.getCurrentDirectory());
				}else{
					ToastAdapter.getToast(mMainActivity, 
							getResources().getString(R.string.FolderNotExist, selectPath),
							Toast.LENGTH_SHORT).show();

					mMainActivity.clearPreviousPathsRecord();
					mMainActivity.clearNextPathsRecord();
					setLayoutsEnable();
					return;
				}

				if(bookAdapter.refreshList(selectPath)){
					mPathListView.setSelection(0);
					bookAdapter.notifyDataSetChanged();

					setLayoutsEnable();

					selectPath = bookAdapter.getCurrentDirectory();
					ParamterShared shared = new ParamterShared(mMainActivity);
					shared.saveLastPath(selectPath);
				}
			}
		});

		topPathLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				BookListAdapter bookAdapter = (BookListAdapter)mPathListView.getAdapter();
				// Already at the root list, so nothing changes and no duplicate history entry is
				// pushed.
				if(bookAdapter.getCurrentDirectory().equals("?TOP"))
					return;

				String selectPath = "?TOP";
				// Pushes the current directory before loading the root so back returns to it; the
				// next record is left unchanged.
				addPreviousPathRecord(bookAdapter.getCurrentDirectory());
				if(bookAdapter.refreshList(selectPath))
				{
					mPathListView.setSelection(0);
					bookAdapter.notifyDataSetChanged();
					setLayoutsEnable();

					ParamterShared shared = new ParamterShared(mMainActivity);
					// The literal "?TOP" is saved so the next launch or refreshPage opens the root
					// list.
					shared.saveLastPath(selectPath);
				}

			}
		});

		setSkin();
	}

	AdapterView.OnItemClickListener pathListOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BookListAdapter bookAdapter = (BookListAdapter)mPathListView.getAdapter();	
			// The row's tag is read as the path the row stands for.
			String selectPath = (String)view.getTag();

			// Opening a folder starts a new branch of history: the current directory goes onto the
			// previous record and the forward record is cleared.
			if(selectPath.equals("?TOP") || new File(selectPath).isDirectory()){
				addPreviousPathRecord(bookAdapter.getCurrentDirectory());	
				mMainActivity.clearNextPathsRecord();
			}

			// Folders and anything that is not an existing plain file stay in the browser,
			// reloading the list and saving the path. Only a file for which refreshList returns
			// false reaches readBook; for example, choosing a folder reloads the list, while
			// choosing a book file that the adapter does not load opens the book.
			if(bookAdapter.refreshList(selectPath) || !new File(selectPath).isFile())
			{
				ParamterShared shared = new ParamterShared(mMainActivity);
				shared.saveLastPath(selectPath);

				Log.e("selectPath", selectPath);
				bookAdapter.notifyDataSetChanged();
				setLayoutsEnable();
				// Scrolling to the first row happens only when the path is a directory on disk.
				if(new File(selectPath).isDirectory())
					mPathListView.setSelection(0);
				return;
			}

			mMainActivity.readBook(selectPath);
		}
	};

	/**
	 * Rebuilds the list from the saved last path using a fresh adapter that replaces the old one,
	 * then hints a garbage collection with System.gc.
	 */
	@Override
	public void refreshPage() {
		BookListAdapter adapter = new BookListAdapter(mMainActivity);
		ParamterShared shared = new ParamterShared(mMainActivity);
		String filepath = shared.getLastPath();
		adapter.refreshList(filepath);
		mPathListView.setAdapter(adapter);
		mPathListView.setSelection(adapter.getSelectIndex());
		System.gc();
	}

	/**
	 * Applies the skin picked by the base-class field mSkinIndex to the three buttons and to the
	 * list selector and divider, then passes the skin to the adapter and redraws it.
	 */
	@Override
	public void setSkin()
	{
		super.setSkin();

		backLayout.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[mSkinIndex]);
		backLayout.setPadding(10, 0, 10, 0);

		forwardLayout.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[mSkinIndex]);
		forwardLayout.setPadding(10, 0, 10, 0);

		topPathLayout.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[mSkinIndex]);
		topPathLayout.setPadding(10, 0, 10, 0);

		mPathListView.setSelector(Constant.SKIN_LIST_SELECTOR[mSkinIndex]);
		mPathListView.setDivider(mMainActivity.getResources().getDrawable(Constant.SKIN_LIST_DIVIDER[mSkinIndex]));
		mPathListView.setDividerHeight(1);

		BookListAdapter adapter = (BookListAdapter) mPathListView.getAdapter();
		adapter.setSkin();
		adapter.notifyDataSetChanged();
	}	

	/**
	 * Pushes path onto the previous record and returns true, unless the record is non-empty and
	 * path equals getPreviousPath(), or path is neither "?TOP" nor an existing folder; the count
	 * check keeps getPreviousPath from being called on an empty record.
	 */
	private boolean addPreviousPathRecord(String path){
		if(mMainActivity.getPreviousPathsRecordCount() > 0 && path.equals(mMainActivity.getPreviousPath())){
			return false;
		}else if(!path.equals("?TOP") && !new File(path).isDirectory()){
			return false;
		}
		
		Log.e("addPreviousPathToRecord", path);
		mMainActivity.addPreviousPathToRecord(path);
		return true;
	}

	/**
	 * Same checks as addPreviousPathRecord, applied to the next record.
	 */
	private boolean addNextPathRecord(String path){
		if(mMainActivity.getNextPathsRecordCount() > 0 && path.equals(mMainActivity.getNextPath())){
			return false;
		}else if(!path.equals("?TOP") && !new File(path).isDirectory()){
			return false;
		}

		Log.e("addNextPathRecord", path);
		mMainActivity.addNextPathToRecord(path);
		return true;
	}

	/**
	 * Back and forward are enabled exactly when their records are non-empty, and top is disabled
	 * only while the list already shows "?TOP".
	 */
	private void setLayoutsEnable(){		
		if(mMainActivity.getPreviousPathsRecordCount() > 0){
			setLayoutEnable(backLayout, true);
		}else{
			setLayoutEnable(backLayout, false);
		}

		if(mMainActivity.getNextPathsRecordCount() > 0){
			setLayoutEnable(forwardLayout, true);
		}else{
			setLayoutEnable(forwardLayout, false);
		}

		BookListAdapter bookAdapter = (BookListAdapter)mPathListView.getAdapter();
		if(bookAdapter.getCurrentDirectory().equals("?TOP")){
			setLayoutEnable(topPathLayout, false);
		}else{
			setLayoutEnable(topPathLayout, true);
		}
	}

	/**
	 * Disabling also disables the inner text and dims the icon to alpha 150 of 255, about 59%
	 * opacity; the layout must contain views with ids textView and imageView, and the image must
	 * have a drawable.
	 */
	private void setLayoutEnable(LinearLayout layout, boolean enable){

		if(enable){
			layout.setEnabled(true);
			layout.findViewById(R.id.textView).setEnabled(true);
			((ImageView)layout.findViewById(R.id.imageView)).getDrawable().setAlpha(255);
		}else{
			layout.setEnabled(false);
			layout.findViewById(R.id.textView).setEnabled(false);
			((ImageView)layout.findViewById(R.id.imageView)).getDrawable().setAlpha(150);
		}
	}
}
