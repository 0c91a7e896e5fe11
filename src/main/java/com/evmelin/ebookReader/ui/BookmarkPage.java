/*
 * Lists the saved bookmarks and lets the user open or delete them. Each row's tag holds a book
 * path, and the tag on its itemName child holds the bookmark name. A tap or the Read menu item
 * looks up the saved position for that pair through CRDBHelper and passes it to the activity's
 * readBook. Deleting one bookmark or all of them changes the database, then calls refreshPage.
 * refreshPage closes the old adapter's database and installs a new adapter, and recycle closes
 * whatever adapter is current.
 */
package com.evmelin.ebookReader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

public class BookmarkPage extends SubPageBase {
	/**
	 * Item ids given to menu.add and matched by value in doContextItemSelected.
	 */
	private static final int MENU_READ_ID = 0;
	private static final int MENU_DELETE_ID = 1;
	private static final int MENU_DELETE_ALL_ID = 2;
	private static final int MENU_CANCEL_ID = 3;

	private ListView mBookmarkListView;
	public BookmarkPage(BookRoom activity){
		super(activity);	
		mPageName.setText(R.string.bookmark);
		
		// The page reuses the history_page layout, so the list is found under the HistoryListView
		// id.
		LinearLayout pageInside = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.history_page, null);
		mPageContainer.addView(pageInside);

		BookMarkCursorAdapter markAdapter = new BookMarkCursorAdapter(activity);
		mBookmarkListView = (ListView)findViewById(R.id.HistoryListView);
		mBookmarkListView.setAdapter(markAdapter);  
		// Turning off item focus keeps row clicks going to listOnClickListener rather than to
		// child views.
		mBookmarkListView.setItemsCanFocus(false);
		mBookmarkListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mBookmarkListView.setOnItemClickListener(listOnClickListener);
		mBookmarkListView.requestFocus();
		mBookmarkListView.requestFocusFromTouch();
		// A long press on a row builds a context menu for this list through the activity.
		mMainActivity.registerForContextMenu(mBookmarkListView);	
		
		
		mPageButton2.setVisibility(View.VISIBLE);
		mPageButton2.setText(R.string.delete_all_bookmark);
		mPageButton2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {	
				deleteAllBookMark();
			}
		});		
		// setSkin casts the list's adapter, so it must run after setAdapter above.
		setSkin();
	}
	
	AdapterView.OnItemClickListener listOnClickListener = new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> adv, View selView, int position, long id){
			jumpToBookMark(selView);
      	}
  };
	
  /**
   * Both tags are needed because the position is looked up by path and bookmark name together. The
   * helper is closed before readBook starts the book.
   */
  private void jumpToBookMark(View bookMark){
		String selectPath = bookMark.getTag().toString();
		CRDBHelper helper = new CRDBHelper(mMainActivity);
		String selecMarkName = bookMark.findViewById(R.id.itemName).getTag().toString();
		int markPosition = helper.queryBookMarkPosition(selectPath, selecMarkName);
		helper.close();
		mMainActivity.readBook(selectPath, markPosition);		
	}
  
  private void deleteBookMark(View bookMark){
		// Records the adapter position of the first visible row before refreshPage swaps the
		// adapter. It is restored only while still in range: with topPos 5, if 5 rows remain
		// (indices 0 to 4), no selection is set.
		int topPos = mBookmarkListView.getPositionForView(mBookmarkListView.getChildAt(0));
	  	String selectPath = bookMark.getTag().toString();
		CRDBHelper helper = new CRDBHelper(mMainActivity);
		String selecMarkName = bookMark.findViewById(R.id.itemName).getTag().toString();
		helper.deleteBookMark(selecMarkName, selectPath);			
		
		helper.close();		
		refreshPage();
		if(topPos < mBookmarkListView.getAdapter().getCount()){
			mBookmarkListView.setSelection(topPos);
		}
		
	}
	
	/**
	 * Asks for confirmation first; only the OK button deletes, and Cancel does nothing.
	 */
	private void deleteAllBookMark(){
		
		new AlertDialog.Builder(mMainActivity)   
		.setIcon(android.R.drawable.ic_dialog_alert)   
		.setTitle(R.string.delete_all_bookmark)   
		.setMessage(R.string.confirm_delete_all_bookmark)   
		.setPositiveButton(R.string.OK,    
				new DialogInterface.OnClickListener() {     
			public void onClick(DialogInterface dialog,    int whichButton) 
			{
				CRDBHelper helper = new CRDBHelper(mMainActivity);
				helper.deleteAllBookMark();		
				helper.close();
				refreshPage();
			}
		    })   
		    .setNegativeButton(R.string.cancel,   
			    new DialogInterface.OnClickListener() {   
			public void onClick(DialogInterface dialog, int whichButton){ }   
		    })   
		    .show();	
	}
	
	/**
	 * The old adapter's database is closed before the replacement adapter is built. The new
	 * adapter reads the rows as they now are.
	 */
	public void refreshPage(){
			BookMarkCursorAdapter markAdapter =(BookMarkCursorAdapter)mBookmarkListView.getAdapter();
			markAdapter.closeDatabase();
			markAdapter = new BookMarkCursorAdapter(mMainActivity);
			mBookmarkListView.setAdapter(markAdapter);		
			System.gc();
		
	}
	
	public void doCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(ContextMenu.NONE, MENU_READ_ID,    ContextMenu.NONE, R.string.read);
		menu.add(ContextMenu.NONE, MENU_DELETE_ID,    ContextMenu.NONE, R.string.delete_bookmark);
		menu.add(ContextMenu.NONE, MENU_CANCEL_ID,    ContextMenu.NONE, R.string.cancel);	
	}
	
	/**
	 * info.targetView is the long-pressed row, which carries the same tags as a tapped row. Cancel
	 * and unknown ids leave handled false.
	 */
	public boolean doContextItemSelected(MenuItem item){
	    boolean handled = false;     
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();        
	     
	    switch (item.getItemId()) {
	    case MENU_READ_ID:
	     	jumpToBookMark(info.targetView);
	    	handled = true;
	      break;
	    case MENU_DELETE_ID:
	    	deleteBookMark(info.targetView);
		    handled = true;
	    	break;
	    case MENU_DELETE_ALL_ID:
	    	deleteAllBookMark();
		    handled = true;
	    	break;
	    default:
	    	break;
	    }
			return handled;
	}
		
	
	/**
	 * Closes the base page, then the current adapter's database.
	 */
	public void recycle(){
		super.close();
		BookMarkCursorAdapter markAdapter =(BookMarkCursorAdapter)mBookmarkListView.getAdapter();
		markAdapter.closeDatabase();
	}
	
	/**
	 * mSkinIndex from the base class indexes the skin selector and divider arrays.
	 * notifyDataSetChanged redraws the rows with the adapter's new skin.
	 */
	public void setSkin(){
		super.setSkin();
		mBookmarkListView.setSelector(Constant.SKIN_LIST_SELECTOR[mSkinIndex]);	  
		mBookmarkListView.setDivider(mMainActivity.getResources().getDrawable(Constant.SKIN_LIST_DIVIDER[mSkinIndex]));
		mBookmarkListView.setDividerHeight(1);
		BookMarkCursorAdapter adapter = (BookMarkCursorAdapter)mBookmarkListView.getAdapter();
		adapter.setSkin();
		adapter.notifyDataSetChanged();
	}
}
