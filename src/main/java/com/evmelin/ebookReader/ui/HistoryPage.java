/*
 * Builds the history sub-page: a list backed by HistoryAdapter and two page buttons, one removing
 * records whose files no longer exist and one removing all records after a confirmation dialog.
 * Tapping a row, or choosing Read in its context menu, passes the row's tag, the book path, to
 * BookRoom.readBook; the context menu can also delete a single record. Each deletion opens a
 * short-lived CRDBHelper, closes it, then calls refreshPage, which closes the old adapter's cursor
 * and installs a fresh HistoryAdapter so the list queries the database again. doCreateContextMenu
 * and doContextItemSelected build and answer the context menu registered on the list.
 */
package com.evmelin.ebookReader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.util.CRDBHelper;

import java.io.File;

public class HistoryPage extends SubPageBase
{

	private ListView mHistoryListView;

	/**
	 * Item ids of the list's context menu, matched in doContextItemSelected.
	 */
	private static final int MENU_READ_ID = 0;

	private static final int MENU_DELETE_ID = 1;

	private static final int MENU_DELETE_NO_EXIST_ID = 2;

	private static final int MENU_DELETE_ALL_ID = 3;

	private static final int MENU_CANCEL_ID = 4;

	AdapterView.OnItemClickListener listOnClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The tag set by HistoryAdapter.getView holds the full book path.
			String selectPath = view.getTag().toString();
			mMainActivity.readBook(selectPath);
		}
	};

	public HistoryPage(BookRoom activity)
	{
		super(activity);
		mPageName.setText(R.string.history);
		LinearLayout page = (LinearLayout) activity.getLayoutInflater()
				.inflate(R.layout.history_page, null);
		mPageContainer.addView(page);
		// init history list
		HistoryAdapter histAdapter = new HistoryAdapter(activity);
		mHistoryListView = (ListView) findViewById(R.id.HistoryListView);
		mHistoryListView.setAdapter(histAdapter);
		mHistoryListView.setItemsCanFocus(false);
		mHistoryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// register click event in case of mouse
		mHistoryListView.setOnItemClickListener(listOnClickListener);
		// Focus is requested both normally and in touch mode so key navigation starts on the list.
		mHistoryListView.requestFocus();
		mHistoryListView.requestFocusFromTouch();

		mMainActivity.registerForContextMenu(mHistoryListView);

		mPageButton1.setVisibility(View.VISIBLE);
		mPageButton1.setText(R.string.delete_no_exist_bookmark);
		mPageButton1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				deleteNoExistBookData();
			}
		});

		mPageButton2.setVisibility(View.VISIBLE);
		mPageButton2.setText(R.string.delete_all_bookdate);
		mPageButton2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				deleteAllBookData();
			}
		});
		// Must run after the adapter is set, because setSkin casts and restyles the list's
		// adapter.
		setSkin();
	}

	public void refreshPage()
	{
		// as startManagingCursor in HistoryAdapter, so..
		// close Cursor
		HistoryAdapter histAdapter = (HistoryAdapter) mHistoryListView.getAdapter();
		// The old adapter's cursor and helper are closed before a new adapter replaces it;
		// otherwise they would stay open.
		histAdapter.closeDatabase();

		HistoryAdapter histAdapter1 = new HistoryAdapter(mMainActivity);
		mHistoryListView.setAdapter(histAdapter1);

		System.gc();
	}

	public void recycle()
	{
		super.close();
		HistoryAdapter histAdapter = (HistoryAdapter) mHistoryListView.getAdapter();
		histAdapter.closeDatabase();
	}

	public void doCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		menu.add(0, MENU_READ_ID, 0, R.string.read);
		menu.add(0, MENU_DELETE_ID, 0, R.string.delete_bookdate);
		menu.add(0, MENU_CANCEL_ID, 0, R.string.cancel);
	}

	public boolean doContextItemSelected(MenuItem item)
	{
		android.widget.AdapterView.AdapterContextMenuInfo info;
		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// targetView is the long-pressed row, whose tag is the book path.
		String selectPath = info.targetView.getTag().toString();
		switch (item.getItemId())
		{
		case MENU_READ_ID:
			mMainActivity.readBook(selectPath);
			break;

		case MENU_DELETE_ID:
			// The helper is closed before refreshPage opens a new one through the new adapter.
			CRDBHelper helper = new CRDBHelper(mMainActivity);
			helper.deleteBookByPath(selectPath);
			helper.close();
			refreshPage();
			break;

		case MENU_DELETE_NO_EXIST_ID:
			deleteNoExistBookData();
			break;

		case MENU_DELETE_ALL_ID:
			deleteAllBookData();
			break;

		case MENU_CANCEL_ID:
			break;
		}
		return true;
	}

	private void deleteNoExistBookData()
	{
		CRDBHelper dbHelp = new CRDBHelper(mMainActivity);
		SQLiteDatabase sql = dbHelp.getWritableDatabase(1);
		// Reads only the bpath column of every row in the book table.
		Cursor cursor = sql.query("book", new String[] { "bpath" }, null, null, null,
				null, null);
		mMainActivity.startManagingCursor(cursor);
		for (int i = 0; i < cursor.getCount(); i++)
		{
			cursor.moveToPosition(i);
			String path = cursor.getString(cursor.getColumnIndex("bpath"));
			// isFile is false both for a missing path and for a directory, so either record is
			// deleted.
			if (!new File(path).isFile())
			{
				dbHelp.deleteBookByPath(path);
			}
		}
		// As in HistoryAdapter.closeDatabase, the activity stops managing the cursor before it is
		// closed.
		mMainActivity.stopManagingCursor(cursor);
		cursor.close();
		dbHelp.close();
		refreshPage();
	}

	private void deleteAllBookData()
	{
		// Records are deleted only from the positive button; the negative button just lets the
		// dialog close.
		new AlertDialog.Builder(mMainActivity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.delete_all_bookdate)
				.setMessage(R.string.confirm_delete_all_bookdate)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						CRDBHelper helper = new CRDBHelper(mMainActivity);
						helper.deleteAllBookData();
						helper.close();
						refreshPage();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{

					}
				}).show();
	}

	public void setSkin()
	{
		super.setSkin();
		// mSkinIndex, inherited from SubPageBase, indexes the selector and divider tables.
		mHistoryListView.setSelector(Constant.SKIN_LIST_SELECTOR[mSkinIndex]);
		mHistoryListView.setDivider(mMainActivity.getResources().getDrawable(
				Constant.SKIN_LIST_DIVIDER[mSkinIndex]));
		mHistoryListView.setDividerHeight(1);
		HistoryAdapter adapter = (HistoryAdapter) mHistoryListView.getAdapter();
		// The adapter rereads the skin colors itself, and notifyDataSetChanged redraws the rows
		// with them.
		adapter.setSkin();
		adapter.notifyDataSetChanged();
	}

}
