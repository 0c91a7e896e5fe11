/*
 * Shows RSS folders and feeds stored through RssDataAdapter as two lists inside the containers
 * inherited from SubPageBase, and lets the user create, rename and delete folders and create,
 * edit, view and delete feeds. loadpage() opens a new database adapter, inflates the list layout,
 * wires the listeners in init() and fills both lists from cursors that the activity manages.
 * Folder edits go through AlertDialogs and then refresh the folder list. The feed forms replace
 * the page content in place and come back through loadpage(). Tapping a feed opens RssNewsList
 * with that feed's URL.
 */
package com.evmelin.ebookReader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.RssNewsList;
import com.evmelin.ebookReader.rss.data.FolderlistAdapter;
import com.evmelin.ebookReader.rss.data.RssDataAdapter;
import com.evmelin.ebookReader.util.ParamterShared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page listing RSS folders and feeds.
 */
public class OnlinePage extends SubPageBase {
	
	/**
	 * The host activity, kept as a plain Activity for inflating, getting strings, showing toasts,
	 * managing cursors and starting RssNewsList.
	 */
	Activity mActivity  = null;
	/**
	 * The activity's inflater, used by loadpage() and showCreateFeedDialog(); the edit and detail
	 * forms shadow it with a local one.
	 */
	LayoutInflater inflater = null;
	// Menu Constant
	private static final int INSERT_FOLDER_ID = Menu.FIRST;
	/**
	 * All these ids share one switch in doContextItemSelected(), so each folder and feed item
	 * needs its own distinct value. CANCEL_ID has no case there and is passed only to the
	 * superclass.
	 */
	private static final int UPDATE_FOLDER_ID = Menu.FIRST + 1;
	private static final int DELETE_FOLDER_ID = Menu.FIRST + 2;
	private static final int SAVE_FEED_ID = Menu.FIRST + 3;
	private static final int UPDATE_FEED_ID = Menu.FIRST + 4;
	private static final int DELETE_FEED_ID = Menu.FIRST + 5;
	private static final int DETAIL_FEED_ID = Menu.FIRST + 6;
	private static final int CANCEL_ID = Menu.FIRST + 7;
	
	/**
	 * Left list of folders; selecting a row there filters the feed list.
	 */
	private ListView folderlist;
	/**
	 * Right list of feed titles; a row's id is the feed row id used by getFeedById() and the
	 * context menu.
	 */
	private ListView feedtitlelist;
	private Button createfolder_button;
	private Button createfeed_button;
	/**
	 * Rebuilt by every fillFolders() call; click handlers tell it the selected position so it can
	 * mark the chosen folder.
	 */
	private FolderlistAdapter folderAdapter;
	/**
	 * Opened in loadpage() and closed in loadpage() or recycle(). Every query helper here assumes
	 * it is open.
	 */
	private RssDataAdapter rssDbAdapter;
	// Cursors handed to the activity to manage. It requeries them when it restarts, which fails for
	// one whose database is closed, so releaseCursors() takes them back before the database closes.
	private List<Cursor> managedCursors = new ArrayList<Cursor>();

	/**
	 * Constructor
	 */
	public OnlinePage(BookRoom activity) {
		// The superclass sets up mPageName, mPageContainer and mButtonContainer, which loadpage()
		// fills right away.
		super(activity);
		mActivity  = activity;
		inflater = mActivity.getLayoutInflater();
		
		mPageName.setText(R.string.online_book);
		loadpage();
	}
	
	/**
	 * Also serves as the way back from the feed forms. It throws away the current views and
	 * cursors and rebuilds the whole list page with the feed list unfiltered.
	 */
	private void loadpage()
	{
		LinearLayout page = (LinearLayout) inflater.inflate(R.layout.rss_page,
				null);
		
		// Any feed form placed in the container is dropped here, so only the freshly inflated list
		// page remains.
		mPageContainer.removeAllViews();
		
		mPageContainer.addView(page);
		
		LinearLayout mBtnLayout = (LinearLayout) inflater.inflate(R.layout.rss_page_buttons, null);
		mButtonContainer.removeAllViews();
		mButtonContainer.addView(mBtnLayout);		

		// A reload closes the previous adapter, so each page load holds exactly one open adapter
		// and its own cursors.
		if(rssDbAdapter != null){
			releaseCursors();
			rssDbAdapter.close();
			rssDbAdapter = null;
		}

		rssDbAdapter = new RssDataAdapter(mActivity); 
	        rssDbAdapter.open();
		   
	        // init() must run after the new layout is attached, because findViewById looks up the
	        // views just added. The fills need the lists that init() looks up.
	        init();
		fillFolders();
		fillFeeds();
	}

	/**
	 * Looks up the list page's widgets and attaches the shared listeners. Both lists use
	 * listitemclicklistener, which tells them apart by the parent's id.
	 */
	private void init() {
		folderlist = (ListView) findViewById(R.id.folderlist);
		feedtitlelist = (ListView) findViewById(R.id.feedtitlelist);
		createfolder_button = (Button) findViewById(R.id.createfolderbutton);
		createfeed_button = (Button) findViewById(R.id.createfeedbutton);
		
		ParamterShared  paramterShared =new ParamterShared(getContext());
		int btSkinIdx=paramterShared.getSkinIndex();           
		// An index at or past the end of SKIN_PAGE_BUTTON leaves the buttons with the layout's own
		// background.
		if(btSkinIdx<Constant.SKIN_PAGE_BUTTON.length){
			createfolder_button.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[btSkinIdx]);
			createfeed_button.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[btSkinIdx]);
		}	

		folderlist.setSelection(0);

		folderlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Rows take no focus, so a tap on a row reaches the list's item-click listener.
		folderlist.setItemsCanFocus(false);
		feedtitlelist.setItemsCanFocus(false);

		folderlist.setOnItemClickListener(listitemclicklistener);
		feedtitlelist.setOnItemClickListener(listitemclicklistener);

		folderlist.setOnCreateContextMenuListener(foldercontextmenulistener);
		feedtitlelist.setOnCreateContextMenuListener(feedcontextmenulistener);

		createfolder_button.setOnClickListener(clicklistener);
		createfeed_button.setOnClickListener(clicklistener);
	}
	
	/**
	 * The two page buttons share this listener; the view id chooses between the folder dialog and
	 * the feed form.
	 */
	View.OnClickListener clicklistener = new View.OnClickListener() {
		public void onClick(android.view.View v) {
			switch (v.getId()) {
			case R.id.createfolderbutton: {
				showCreateFolderDialog(mActivity);
				break;
			}
			case R.id.createfeedbutton: {
				showCreateFeedDialog(mActivity);
				break;
			}
			}
		}
	};

	/**
	 * Mirrors the folder branch of the item-click listener. Folder id 0 shows every feed, and any
	 * other id filters the feeds by that folder.
	 */
	AdapterView.OnItemSelectedListener listitemselectedlistener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position,
				long id) {
			switch (parent.getId()) {
			case R.id.folderlist: {
				folderAdapter.setSelectIndex(position);

				if (id == 0) {
					fillFeeds();
				} else {
					fillFeedsByFolder((int) id);
				}
				break;
			}
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};

	AdapterView.OnItemClickListener listitemclicklistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			switch (parent.getId()) {
			// A folder row whose id is 0 acts as the folder for all feeds. Any other id is cast to
			// int and used as the folder filter, so selecting folder 5 shows only feeds whose
			// folderid is 5.
			case R.id.folderlist: {
				folderAdapter.setSelectIndex(position);
				if (id == 0) {
					fillFeeds();
				} else {
					fillFeedsByFolder((int) id);
				}

				break;
			}
			case R.id.feedtitlelist: {
				// The list row id is the feed row id. Its first result map gives the URL, which
				// goes to RssNewsList as the "feedurl" extra.
				String feedurl=((Map) getFeedById(id).get(0)).get("feedurl").toString();
				Intent intent =new Intent();			
				intent.setClass(mActivity, RssNewsList.class);
				Bundle bundle =new Bundle();
				bundle.putString("feedurl",feedurl );
				intent.putExtras(bundle);			
				mActivity.startActivity(intent);
				break;
			}
			}
		}
	};

	/**
	 * Long-pressing a folder offers create, rename, delete and cancel. doContextItemSelected()
	 * handles the choice, using the pressed row's id from the menu info.
	 */
	View.OnCreateContextMenuListener foldercontextmenulistener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.add(0, INSERT_FOLDER_ID, 0, mActivity
					.getString(R.string.create_folder));
			menu.add(0, UPDATE_FOLDER_ID, 0, mActivity
					.getString(R.string.rename_folder));
			menu.add(0, DELETE_FOLDER_ID, 0, mActivity
					.getString(R.string.delete_folder));
			menu.add(0, CANCEL_ID, 0, mActivity.getString(R.string.cancel));

		}
	};

	/**
	 * The feed menu works the same way, with create, edit, delete, properties and cancel.
	 */
	View.OnCreateContextMenuListener feedcontextmenulistener = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

			menu.add(0, SAVE_FEED_ID, 0, mActivity
					.getString(R.string.create_feed));
			menu.add(0, UPDATE_FEED_ID, 0, mActivity
					.getString(R.string.modify_feed));
			menu.add(0, DELETE_FEED_ID, 0, mActivity
					.getString(R.string.delete_feed));
			menu.add(0, DETAIL_FEED_ID, 0, mActivity
					.getString(R.string.feed_properties));
			menu.add(0, CANCEL_ID, 0, mActivity.getString(R.string.cancel));
		}
	};

	@Override
	public boolean doContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case INSERT_FOLDER_ID: {
			showCreateFolderDialog(mActivity);
			break;
		}
		case UPDATE_FOLDER_ID: {
			// The folder with id 0 can't be renamed, matching the all-feeds row that the click
			// handler treats as special.
			if (info.id == 0) {
				Toast.makeText(mActivity, mActivity
						.getString(R.string.folder_cannot_modify),
						Toast.LENGTH_SHORT).show();
			} else {
				String foldername = getFolderNameById(info.id);
				showupdateFolderDialog(mActivity, info.id, foldername);
			}
			break;
		}
		case DELETE_FOLDER_ID: {
			if (info.id == 0) {
				Toast.makeText(mActivity, mActivity
						.getString(R.string.folder_cannot_delete),
						Toast.LENGTH_SHORT).show();
			} else {
				// A folder can be deleted only when no feed points at it. Otherwise the
				// folder_in_use toast appears and nothing is removed.
				if (checkFeedFolder((int) info.id) == 1) {
					Toast.makeText(mActivity,
							mActivity.getString(R.string.folder_in_use),
							Toast.LENGTH_SHORT).show();
				} else {
					if (deleteFolder(info.id) == 1) {
						fillFolders();
					}
				}
			}
			break;
		}
		case SAVE_FEED_ID: {
			showCreateFeedDialog(mActivity);
			break;
		}
		case UPDATE_FEED_ID: {
			// Loads the feed's stored values by row id and pre-fills the edit form with them. The
			// folderid is boxed in the map and unboxed to int for the form.
			Map feed = (Map) getFeedById(info.id).get(0);
			String feedtitle = feed.get("feedtitle")
					.toString();
			String feedurl = feed.get("feedurl").toString();
			String description = feed.get("description")
					.toString();
			Integer folderid = (Integer) feed
					.get("folderid");
			
			showupdateFeedDialog(mActivity, info.id, feedtitle, feedurl,
					description, folderid);
			break;
		}
		case DELETE_FEED_ID: {
			// After a delete the feed list is refilled with all feeds, whichever folder was
			// selected before.
			if (deleteFeed(info.id) == 1) {
				fillFeeds();
			}
			break;
		}
		// Shows the same form read-only, filled with the stored values.
		case DETAIL_FEED_ID: {
			Map feed = (Map) getFeedById(info.id).get(0);
			String feedtitle = feed.get("feedtitle")
					.toString();
			String feedurl = feed.get("feedurl").toString();
			String description = feed.get("description")
					.toString();
			Integer folderid = (Integer) feed
					.get("folderid");
			showFeedDetail(mActivity, info.id, feedtitle, feedurl, description,
					folderid);

			break;
		}
		}
		return super.doContextItemSelected(item);
	}

	//fill data into folder list
	private void fillFolders() {
		final Cursor mCursor = rssDbAdapter.fetchAllFolders();
		mActivity.startManagingCursor(mCursor);
		managedCursors.add(mCursor);

		String[] from = new String[] { "foldername" };

		int[] to = new int[] { R.id.foldertext };

		// Binds the "foldername" column to R.id.foldertext in each folders_row.
		folderAdapter = new FolderlistAdapter(mActivity, R.layout.folders_row,
				mCursor, from, to);
		folderlist.setAdapter(folderAdapter);

	}

	//fill data into feedtitle
	private void fillFeeds() {
		final Cursor mCursor = rssDbAdapter.fetchAllFeeds();
		mActivity.startManagingCursor(mCursor);
		managedCursors.add(mCursor);

		String[] from = new String[] { "feedtitle" };

		int[] to = new int[] { R.id.feedtext };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(mActivity,
				R.layout.feeds_row, mCursor, from, to);

		feedtitlelist.setAdapter(adapter);
	}

	// Create folder dialog
	private void showCreateFolderDialog(final Context context) {
		final View createFolderView = LayoutInflater.from(mActivity).inflate(
				R.layout.dialog_createfolder, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(R.drawable.alert_dialog_icon1);
		builder.setTitle(mActivity.getString(R.string.create_folder));
		builder.setView(createFolderView);
		builder.setPositiveButton(mActivity.getString(R.string.create),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditText edit = (EditText) createFolderView
								.findViewById(R.id.folder_eidt);
						String foldername = edit.getText().toString();
						// Only space characters are stripped before the length test. A name of
						// three spaces is rejected, but a tab or newline counts as content.
						if (foldername.replaceAll(" ", "").length() == 0) {
							Toast.makeText(
									context,
									mActivity
											.getString(R.string.folder_name_cannot_null),
									Toast.LENGTH_SHORT).show();
						} else {
							if (checkFolderByName(foldername) == 1) {
								Toast.makeText(
										context,
										mActivity
												.getString(R.string.folder_name_exists),
										Toast.LENGTH_SHORT).show();
							} else {
								Log.e("=============>1", foldername);
								if (createFolder(foldername) == 1) {
									// The folder list is refilled only when the insert returned a
									// positive row id.
									fillFolders();
								}
							}
						}
					}
				});
		builder.setNegativeButton(mActivity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.create().show();
	}

	// rename folder dialog
	private void showupdateFolderDialog(final Context context,
			final long rowId, String foldername) {
		final View createFolderView = LayoutInflater.from(mActivity).inflate(
				R.layout.dialog_createfolder, null);
		final EditText edit = (EditText) createFolderView
				.findViewById(R.id.folder_eidt);
		edit.setText(foldername);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.alert_dialog_icon1);
		builder.setTitle(mActivity.getString(R.string.rename_folder));
		builder.setView(createFolderView);
		builder.setPositiveButton(mActivity.getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String foldername = edit.getText().toString();
						if (foldername.replaceAll(" ", "").length() == 0) {
							Toast.makeText(
									context,
									mActivity
											.getString(R.string.folder_name_cannot_null),
									Toast.LENGTH_SHORT).show();

						} else {
							if (checkFolderByNameAndRowId(foldername, rowId) == 1) {
								Toast.makeText(
										context,
										mActivity
												.getString(R.string.folder_name_exists),
										Toast.LENGTH_SHORT).show();
							} else {
								if (updateFolder(rowId, foldername) == 1) {
									fillFolders();
								}
							}
						}
					}
				});
		builder.setNegativeButton(mActivity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.create().show();
	}

	// Create Feed(rss url)
	private void showCreateFeedDialog(Context context) {
		final View createFeedView = inflater.inflate(R.layout.dialog_createfeed,
				null);
		createFeedView.setMinimumHeight(200);
		createFeedView.setMinimumWidth(500);
		View mBtnView = inflater.inflate(R.layout.rss_page_buttons, null); 
		
		final EditText titleEdit = (EditText) createFeedView
				.findViewById(R.id.titleedit);
		final EditText urlEdit = (EditText) createFeedView
				.findViewById(R.id.urledit);
		final EditText descEdit = (EditText) createFeedView
				.findViewById(R.id.descedit);
		final Spinner folderSpinner = (Spinner) createFeedView
				.findViewById(R.id.folderspinner);
		// the page's button bar is reused as save/cancel buttons
		final Button savefeedBtn=(Button)mBtnView.findViewById(R.id.createfolderbutton);
		final Button cancelfeedBtn=(Button)mBtnView.findViewById(R.id.createfeedbutton);

		// Copies whatever text the title field holds right after inflation into the description
		// field.
		descEdit.setText(titleEdit.getText().toString());

		// The spinner shows folder names in fetchAllFolders() order. getAllFolderList() runs the
		// same query later, so a spinner position matches the same index in that list.
		String[] folders = getAllFolder();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
				android.R.layout.simple_spinner_item, folders);

		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		folderSpinner.setAdapter(adapter);
		
		ParamterShared  paramterShared =new ParamterShared(getContext());
		int btSkinIdx=paramterShared.getSkinIndex();           
		// Same skin rule as init(): an index outside SKIN_PAGE_BUTTON keeps the default
		// background.
		if(btSkinIdx<Constant.SKIN_PAGE_BUTTON.length){
			savefeedBtn.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[btSkinIdx]);
			cancelfeedBtn.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[btSkinIdx]);
		}	
		savefeedBtn.setText(R.string.save);
		cancelfeedBtn.setText(R.string.cancel);
		   
		
		savefeedBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String title = titleEdit.getText().toString();
				String url = urlEdit.getText().toString();
				String descrip = descEdit.getText().toString();
				// With an ArrayAdapter the selected item id equals its position. Picking the third
				// name gives 2, and getAllFolderList().get(2) yields that folder's "folderid".
				int itemid = (int) folderSpinner.getSelectedItemId();
				Integer folderid = (Integer) ((Map) getAllFolderList().get(itemid))
						.get("folderid");

				// The checks run in order: empty title, empty URL, title in use, URL in use. Each
				// runs only while valid is still true, so at most one toast appears.
				boolean valid = true;

				if (title.replaceAll(" ", "").length() == 0) {
					Toast.makeText(
							mActivity,
							mActivity.getString(R.string.feed_title_cannot_null),
							Toast.LENGTH_SHORT).show();
					valid = false;
				}
				if (valid) {
					if (url.replaceAll(" ", "").length() == 0) {
						Toast.makeText(
								mActivity,
								mActivity.getString(R.string.feed_url_cannot_null),
								Toast.LENGTH_SHORT).show();
						valid = false;
					}
				}
				if (valid) {
					if (checkFeedTitle(title) == 1) {
						Toast.makeText(
								mActivity,
								mActivity.getString(R.string.feed_title_exists),
								Toast.LENGTH_SHORT).show();
						valid = false;
					}
				}
				if (valid) {
					if (checkFeedURL(url) == 1) {
						Toast.makeText(
								mActivity,
								mActivity.getString(R.string.feed_url_exists),
								Toast.LENGTH_SHORT).show();
						valid = false;
					}
				}
				if (valid) {
					// Newlines in the title and URL become spaces before saving; the description
					// is stored as typed. Only a positive row id reloads the page; on failure the
					// form stays open.
					if (createFeed(title.replace('\n',' '), url.replace('\n',' '), descrip,
							folderid) > 0) {
						loadpage();
					}
				}
			}
		});
		cancelfeedBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Cancel simply rebuilds the list page, dropping the form and anything typed into
				// it.
				loadpage();
			}
		});
		// The form replaces the page content in place rather than opening a dialog. The list
		// page only comes back through loadpage().
		mPageContainer.removeAllViews();
		mPageContainer.addView(createFeedView);
		mPageContainer.setGravity(Gravity.CENTER);
		mButtonContainer.removeAllViews();
		mButtonContainer.addView(mBtnView);
	}

	// Modify RSS
	private void showupdateFeedDialog(final Context context,
			final long rowId, String feedtitle, String feedurl,
			String description, int folderid) {
		
		LayoutInflater inflater =LayoutInflater.from(mActivity);
		final View 	createFeedView=inflater.inflate(
				R.layout.dialog_createfeed, null);
		createFeedView.setMinimumHeight(200);
		createFeedView.setMinimumWidth(500);
		
		View mBtnView = inflater.inflate(R.layout.rss_page_buttons, null); 


		TextView feedDialogTitle = (TextView) createFeedView.findViewById(R.id.feed_dialog_title);
		final EditText titleEdit = (EditText) createFeedView
				.findViewById(R.id.titleedit);
		final EditText urlEdit = (EditText) createFeedView
				.findViewById(R.id.urledit);
		final EditText descEdit = (EditText) createFeedView
				.findViewById(R.id.descedit);
		final Spinner folderSpinner = (Spinner) createFeedView
				.findViewById(R.id.folderspinner);
		final Button savefeedBtn=(Button)mBtnView.findViewById(R.id.createfolderbutton);
		final Button cancelfeedBtn=(Button)mBtnView.findViewById(R.id.createfeedbutton);
		
		feedDialogTitle.setText(mActivity.getString(R.string.modify_feed));
		savefeedBtn.setText(mActivity.getString(R.string.confirm));
		
		titleEdit.setText(feedtitle);
		urlEdit.setText(feedurl);
		descEdit.setText(description);

		String[] folders = getAllFolder();
		int[] folderids = getAllFolderId();
		// Finds the spinner position of the feed's folder. With folder ids {0, 3, 7} and folderid
		// 7 the loop ends with position 2. If no id matches, position stays 0.
		int position = 0;
		for (int i = 0; i < folderids.length; i++) {
			if (folderids[i] == folderid) {
				position = i;
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, folders);

		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		folderSpinner.setAdapter(adapter);
		folderSpinner.setSelection(position);
		
		ParamterShared  paramterShared =new ParamterShared(getContext());
		int btSkinIdx=paramterShared.getSkinIndex();           
		if(btSkinIdx<Constant.SKIN_PAGE_BUTTON.length){
			savefeedBtn.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[btSkinIdx]);
			cancelfeedBtn.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[btSkinIdx]);
		}	
		savefeedBtn.setText(R.string.sure);
		cancelfeedBtn.setText(R.string.cancel);

		savefeedBtn.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View arg0) {
				String title = titleEdit.getText().toString();
				String url = urlEdit.getText().toString();
				String descrip = descEdit.getText().toString();
				// As in the create form, the spinner position indexes getAllFolderList(), which
				// follows the same folder order as the names shown.
				int itemid = (int) folderSpinner.getSelectedItemId();
				Integer folderid = (Integer) ((Map) getAllFolderList().get(itemid))
						.get("folderid");

				boolean valid = true;

				if (title.replaceAll(" ", "").length() == 0) {
					 Toast.makeText(
							context,
							mActivity
									.getString(R.string.feed_title_cannot_null),
							Toast.LENGTH_SHORT).show();
					valid = false;
				}
				if (valid) {
					if (url.replaceAll(" ", "").length() == 0) {
						 Toast.makeText(
								context,
								mActivity
										.getString(R.string.feed_url_cannot_null),
								Toast.LENGTH_SHORT).show();
						valid = false;
					}
				}
				if (valid) {
					if (checkFeedByTitleAndRowId(title, rowId) == 1) {
						 Toast.makeText(
								context,
								mActivity
										.getString(R.string.feed_title_exists),
								Toast.LENGTH_SHORT).show();
						valid = false;
					}
				}
				if (valid) {
					if (checkFeedByURLandId(url, rowId) == 1) {
						 Toast.makeText(
								context,
								mActivity
										.getString(R.string.feed_url_exists),
								Toast.LENGTH_SHORT).show();
						valid = false;
					}
				}
				if (valid) {
					// updateFeed() returns 1 or 0, so only a successful update reloads the page.
					if (updateFeed(rowId, title.replace('\n',' '), url.replace('\n',' '), descrip,
							folderid) > 0) {
						loadpage();
					}
				}

			}

		});

		cancelfeedBtn.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				loadpage();

			}

		});
		
		mPageContainer.removeAllViews();
		mPageContainer.addView(createFeedView);
		mPageContainer.setGravity(Gravity.CENTER);
		mButtonContainer.removeAllViews();
		mButtonContainer.addView(mBtnView);
	}

	// Feed(rss url) Detail information

	private void showFeedDetail(final Context context, final long rowId,
			String feedtitle, String feedurl, String description, int folderid) {
		
		LayoutInflater inflater =LayoutInflater.from(mActivity);
		final View 	createFeedView=inflater.inflate(
				R.layout.dialog_createfeed, null);
		createFeedView.setMinimumHeight(200);
		createFeedView.setMinimumWidth(500);
		
		View mBtnView = inflater.inflate(R.layout.rss_page_buttons, null); 

		TextView feedDialogTitle = (TextView) createFeedView.findViewById(R.id.feed_dialog_title);
		final EditText titleEdit = (EditText) createFeedView
				.findViewById(R.id.titleedit);
		final EditText urlEdit = (EditText) createFeedView
				.findViewById(R.id.urledit);
		final EditText descEdit = (EditText) createFeedView
				.findViewById(R.id.descedit);
		final Spinner folderSpinner = (Spinner) createFeedView
				.findViewById(R.id.folderspinner);
		final Button savefeedBtn=(Button)mBtnView.findViewById(R.id.createfolderbutton);
		final Button cancelfeedBtn=(Button)mBtnView.findViewById(R.id.createfeedbutton);
		
		ParamterShared  paramterShared =new ParamterShared(getContext());
		int btSkinIdx=paramterShared.getSkinIndex();           
		if(btSkinIdx<Constant.SKIN_PAGE_BUTTON.length){
			savefeedBtn.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[btSkinIdx]);
			cancelfeedBtn.setBackgroundResource(Constant.SKIN_PAGE_BUTTON[btSkinIdx]);
		}	
		
		feedDialogTitle.setText(mActivity.getString(R.string.feed_properties));
		savefeedBtn.setVisibility(View.GONE);
		cancelfeedBtn.setText(mActivity.getString(R.string.back));

		titleEdit.setText(feedtitle);
		urlEdit.setText(feedurl);
		descEdit.setText(description);

		String[] folders = getAllFolder();
		int[] folderids = getAllFolderId();
		// Same lookup as the edit form: the last matching index wins, and with no match the first
		// folder is shown.
		int position = 0;
		for (int i = 0; i < folderids.length; i++) {
			if (folderids[i] == folderid) {
				position = i;
			}
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, folders);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		folderSpinner.setAdapter(adapter);
		folderSpinner.setSelection(position);

		titleEdit.setEnabled(false);
		titleEdit.setFocusable(false);

		urlEdit.setEnabled(false);
		urlEdit.setFocusable(false);

		descEdit.setEnabled(false);
		descEdit.setFocusable(false);

		folderSpinner.setEnabled(false);
		folderSpinner.setFocusable(false);

		

		cancelfeedBtn.setOnClickListener(new View.OnClickListener() {

			
			public void onClick(View v) {
				loadpage();
			}

		});
		
		mPageContainer.removeAllViews();
		mPageContainer.addView(createFeedView);
		mPageContainer.setGravity(Gravity.CENTER);
		mButtonContainer.removeAllViews();
		mButtonContainer.addView(mBtnView);
		

	}

	// create folder, return 1 if created
	private int createFolder(String folderName) {

		long rowId = rssDbAdapter.createFolder(folderName);
		if (rowId > 0) {
			return 1;
		}
		return 0;
	}

	// check folder name, If exists return 1;
	private int checkFolderByName(String folderName) {
		Cursor cursor = rssDbAdapter.fetchFolderByFolderName(folderName);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		return 0;
	}

	// check folderName with rowId, If exists return 1;
	private int checkFolderByNameAndRowId(String folderName, long rowId) {
		Cursor cursor = rssDbAdapter.fetchFolderByFolderNameAndRowId(
				folderName, rowId);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		return 0;
	}

	// update folderName
	private int updateFolder(long rowId, String folderName) {
		if (rssDbAdapter.updateFolder(rowId, folderName)) {
			return 1;
		}
		return 0;
	}

	// delete folder
	private int deleteFolder(long rowId) {
		if (rssDbAdapter.deleteFolder(rowId)) {
			return 1;
		}
		return 0;
	}

	// get folderName by rowId
	private String getFolderNameById(long rowId) {
		String foldername = "";
		Cursor cursor = rssDbAdapter.fetchFolder(rowId);
		if (cursor != null && cursor.getCount() > 0) {
			mActivity.startManagingCursor(cursor);
			managedCursors.add(cursor);
			foldername = cursor.getString(cursor
					.getColumnIndexOrThrow("foldername"));
		}
		return foldername;
	}

	// get All folder,return all folder name
	private String[] getAllFolder() {
		Cursor cursor = rssDbAdapter.fetchAllFolders();
		if (cursor != null) {
			int count = cursor.getCount();
			String[] allfolders = new String[count];
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				allfolders[i] = cursor.getString(cursor
						.getColumnIndex("foldername"));
				cursor.moveToNext();
			}
			cursor.close();
			return allfolders;
		}
		
		return null;
	}

	// get All folder,return all folder id
	private int[] getAllFolderId() {
		Cursor cursor = rssDbAdapter.fetchAllFolders();
		if (cursor != null) {
			int count = cursor.getCount();
			int[] allfolderids = new int[count];
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				allfolderids[i] = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.moveToNext();
			}
			cursor.close();
			return allfolderids;
		}
		
		return null;
	}

	// get All folder,return all folder to ArrayList<Map>
	private List getAllFolderList() {
		List<Map> folders = new ArrayList<Map>(0);

		Cursor cursor = rssDbAdapter.fetchAllFolders();
		if (cursor != null) {
			cursor.moveToFirst();
			int len = cursor.getCount();
			for (int i = 0; i < len; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("folderid", cursor.getInt(cursor.getColumnIndex("_id")));
				map.put("foldername", cursor.getString(cursor
						.getColumnIndex("foldername")));

				folders.add(map);
				cursor.moveToNext();
			}
			cursor.close();
			return folders;
		}
		
		return folders;
	}

	// check feed title, If exists return 1;
	private int checkFeedTitle(String feedTitle) {
		Cursor cursor = rssDbAdapter.fetchFeedByTitle(feedTitle);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return 0;
	}

	// check feedtitle with rowId, If exists return 1;
	private int checkFeedByTitleAndRowId(String feedTitle, long rowId) {
		Cursor cursor = rssDbAdapter
				.fetchFeedByTitleAndRowId(feedTitle, rowId);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return 0;
	}

	// check feedURL, If exists return 1;
	private int checkFeedURL(String feedURL) {
		Cursor cursor = rssDbAdapter.fetchFeedByURL(feedURL);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return 0;
	}

	// check feedURL with rowId, If exists return 1;
	private int checkFeedByURLandId(String feedURL, long rowId) {
		Cursor cursor = rssDbAdapter.fetchFeedByURLandRowId(feedURL, rowId);
		if (cursor != null && cursor.getCount() > 0) {	
			cursor.close();
			return 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		return 0;
	}

	// create Feed(rss url),return 1 if created successfully

	private int createFeed(String feedtitle, String feedurl,
			String description, int folderid) {
		long rowId = rssDbAdapter.createFeed(feedtitle, feedurl, description,
				folderid);
		if (rowId > 0) {
			return 1;
		}
		return 0;
	}

	// update Feed
	private int updateFeed(long rowId, String feedtitle, String feedurl,
			String description, int folderid) {
		if (rssDbAdapter.updateFeed(rowId, feedtitle, feedurl, description,
				folderid)) {
			return 1;
		}

		return 0;

	}

	// get feed info by rowId
	private List getFeedById(long rowId) {
		List<Map> feedinfo = new ArrayList<Map>(0);
		Cursor cursor = rssDbAdapter.fetchFeed(rowId);
		if (cursor != null) {
			cursor.moveToFirst();

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("feedtitle", cursor.getString(cursor
					.getColumnIndex("feedtitle")));
			map.put("feedurl", cursor.getString(cursor
					.getColumnIndex("feedurl")));
			map.put("description", cursor.getString(cursor
					.getColumnIndex("description")));
			map.put("folderid", cursor.getInt(cursor
					.getColumnIndex("folderid")));

			feedinfo.add(map);
			cursor.close();
		}
		return feedinfo;
	}

	// delete Feed by id
	private int deleteFeed(long rowId) {
		if (rssDbAdapter.deleteFeed(rowId)) {
			return 1;
		}
		return 0;
	}

	// check feed in folder?If is used,return 1;
	private int checkFeedFolder(int folderId) {
		Cursor cursor = rssDbAdapter.fetchFeedByFolderId(folderId);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			return 1;
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return 0;
	}

	//fill feedtitle by folderid.
	private void fillFeedsByFolder(int folderId) {

		final Cursor mCursor = rssDbAdapter.fetchFeedByFolderId(folderId);
		mActivity.startManagingCursor(mCursor);
		managedCursors.add(mCursor);
		String[] from = new String[] { "feedtitle" };
		int[] to = new int[] { R.id.feedtext };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(mActivity,
				R.layout.feeds_row, mCursor, from, to);
		feedtitlelist.setAdapter(adapter);
		
	}
	
	@Override
	public void recycle() {
		if(rssDbAdapter != null){
			releaseCursors();
			rssDbAdapter.close();
			rssDbAdapter = null;
		}
		super.recycle();
	}

	/**
	 * Each cursor is removed from the activity's management before it is closed, so the activity
	 * won't requery it later. Clearing the list stops the next release from touching these closed
	 * cursors again.
	 */
	private void releaseCursors() {
		for (Cursor cursor : managedCursors) {
			mActivity.stopManagingCursor(cursor);
			cursor.close();
		}
		managedCursors.clear();
	}

}
