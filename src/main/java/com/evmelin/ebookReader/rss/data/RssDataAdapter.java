/*
 * Stores folders and feeds in an SQLite database with two tables, in which each feed's folderid
 * holds a folder _id. open() must run before any other method, because they all use mDb; close()
 * closes it through the helper. The first create seeds eight folders and eight feeds. Raising
 * DATABASE_VERSION drops both tables and seeds them again. Lookups by name, title or URL put the
 * text into the WHERE clause with single quotes doubled. Most single-row fetches leave the cursor
 * on its first row.
 */
package com.evmelin.ebookReader.rss.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*
 * @class RssDataAdapter
 * This class is a SQLdatabase class
 *  
 */
public class RssDataAdapter{
	public static final String FOLDER_NAME="foldername";
	public static final String FEED_TITLE="feedtitle";
	public static final String FEED_URL="feedurl";
	public static final String FEED_DESCRIPTION="description";
	public static final String FEED_FOLDERID="folderid";
	/**
	 * Both tables use _id as the key, and FolderlistAdapter.getItemId reads this column by that
	 * name.
	 */
	public static final String FEED_ROWID="_id";
	public static final String FOLDER_ROWID="_id";
	private static final String TABLE_NAME_FOLDER="FolderTable";
	private static final String TABLE_NAME_FEED="FeedTable";
	private static final String DATABASE_NAME="RSSdata";
	/**
	 * Raising this number makes onUpgrade run on existing installs, which deletes every stored
	 * folder and feed.
	 */
	private static final int DATABASE_VERSION=2;
	private SQLiteDatabase mDb;
	private DatabaseHelper mDbHelper;
	private Context mContext;
	private static String TAG="AndroidRssDataAdapter";

	private static final String CREATE_TABLE_FOLDER=" create table FolderTable"+"(_id integer primary key autoincrement,"
				 	+"foldername text not null "
					+"); ";
	/**
	 * The default folders are given explicit ids 0 to 7 so that the default feeds' folderid values
	 * can refer to them.
	 */
	private static final String create_default_folder=" insert into FolderTable"
			+" values(0,'All News'); ";
	private static final String create_default_folder1=" insert into FolderTable"
					+" values(1,'Society News'); ";
	private static final String create_default_folder2 = " insert into FolderTable"
			+ " values(2,'Sports News'); ";
	private static final String create_default_folder3 = " insert into FolderTable"
			+ " values(3,'Cars News'); ";
	private static final String create_default_folder4 = " insert into FolderTable"
			+ " values(4,'Life News'); ";
	private static final String create_default_folder5 = " insert into FolderTable"
			+ " values(5,'Games News'); ";
	private static final String create_default_folder6 = " insert into FolderTable"
			+ " values(6,'Amusement News'); ";
	private static final String create_default_folder7 = " insert into FolderTable"
				+ " values(7,'International News'); ";
	
	private static final String CREATE_TABLE_FEED=" create table FeedTable" + "(_id integer primary key autoincrement,"
			 	+"feedtitle text not null,"
			 	+"feedurl text not null,"
			 	+"description text null,"
			 	+"folderid integer not null"
			 	+"); ";
	
	/**
	 * The default feeds take _id 0, 1, 2, 3, 5, 6, 7 and 8 (4 is skipped). Their folderids are 1,
	 * 2, 1, 5, 6, 1, 4 and 4, so folders 0, 3 and 7 start with no feeds.
	 */
	private static final String create_default_feed0=" insert into FeedTable" 
			+" values(0,'Sina News','http://rss.sina.com.cn/news/marquee/ddt.xml','Sina News',1); ";
	private static final String create_default_feed1=" insert into FeedTable"
			+" values(1,'Sports News','http://rss.sina.com.cn/news/allnews/sports.xml','Sina Sports News',2); ";
	private static final String create_default_feed2=" insert into FeedTable" 
			+" values(2,'QQ News','http://news.qq.com/now.xml','QQ News',1); ";
	private static final String create_default_feed3=" insert into FeedTable"
			+" values(3,'Sina Sports','http://rss.sina.com.cn/games/djyx.xml','Games News',5); ";
	private static final String create_default_feed4=" insert into FeedTable" 
			+" values(5,'Stars News','http://ent.qq.com/newxw/xingwen_rss.xml','Stars News',6); ";
	private static final String create_default_feed5=" insert into FeedTable" 
			+" values(6,'News','http://rss.sina.com.cn/news/society/focus15.xml','Sina News',1); ";
	private static final String create_default_feed6=" insert into FeedTable" 
			+" values(7,'Books News','http://rss.sina.com.cn/book/tuijian/liv.xml','Books News',4); ";
	private static final String create_default_feed7=" insert into FeedTable" 
			+" values(8,'Guangdong News','http://gd.news.sina.com.cn/rss/life.xml','Life',4); ";

	/**
	 * SQLiteOpenHelper calls onCreate only when the database file does not exist yet, and
	 * onUpgrade when the stored version is lower than DATABASE_VERSION.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME,null,DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL(CREATE_TABLE_FOLDER);
			db.execSQL(create_default_folder);
			db.execSQL(create_default_folder1);
			db.execSQL(create_default_folder2);
			db.execSQL(create_default_folder3);
			db.execSQL(create_default_folder4);
			db.execSQL(create_default_folder5);
			db.execSQL(create_default_folder6);
			db.execSQL(create_default_folder7);
			// No foreign key is declared, so the schema does not enforce that folderid matches a
			// FolderTable _id.
			db.execSQL(CREATE_TABLE_FEED);
			db.execSQL(create_default_feed0);
			db.execSQL(create_default_feed1);
			db.execSQL(create_default_feed2);
			db.execSQL(create_default_feed3);
			db.execSQL(create_default_feed4);
			db.execSQL(create_default_feed5);
			db.execSQL(create_default_feed6);
			db.execSQL(create_default_feed7);
			
		}
		@Override
		public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion){
			String strUpgrade = " Upgrading database from version " + oldVersion + " to "
					+ newVersion + " ,which will destroy all old data ";
			String sqlDropFolderTable = " drop table if exists FolderTable; ";
			String sqlDropFeedTable = " drop table if exists FeedTable; ";
			Log.w(TAG, strUpgrade);
			db.execSQL(sqlDropFolderTable);
			db.execSQL(sqlDropFeedTable);
			// After both drops, onCreate rebuilds the tables with only the default rows;
			// user-added folders and feeds are lost.
			onCreate(db);
		}
	}
	public RssDataAdapter(Context context){
		this.mContext=context;
	}
	public RssDataAdapter open() throws SQLException{
		// An already open mDb is kept with the helper that opened it, which close() closes. Otherwise a
		// writable database is opened, and onCreate or onUpgrade runs as needed.
		if (isDbOpen()==false){
			mDbHelper=new DatabaseHelper(mContext);
			mDb=mDbHelper.getWritableDatabase();
		}
		return this;
	}
	public void close(){
		if (isDbOpen()==true){
			// Closing the helper also closes mDb, so isDbOpen turns false and a later open()
			// builds a fresh helper.
			mDbHelper.close();
		}
	}
	public boolean isDbOpen(){
		// Both checks are needed: mDb is null before the first open() and no longer open after
		// close().
		return mDb!=null&&mDb.isOpen();
	}
	
	public long createFolder(String folderName){
		ContentValues initialvalue=new ContentValues();
		initialvalue.put(FOLDER_NAME,folderName);
		// SQLiteDatabase.insert returns the new _id, or -1 on failure. Folder names are not unique
		// in the schema, so a duplicate name is only found through fetchFolderByFolderName.
		return mDb.insert(TABLE_NAME_FOLDER, null, initialvalue);
	}
	
	public boolean deleteFolder(long rowId){
		// rowId is joined into the clause as a number. The result is true when at least one row
		// was removed. Only FolderTable is changed; feeds with this folderid stay.
		return mDb.delete(TABLE_NAME_FOLDER,FOLDER_ROWID+"="+rowId,null)>0;
	}
	public Cursor fetchAllFolders(){
		return mDb.query(TABLE_NAME_FOLDER, new String[]{
			FOLDER_ROWID,
			FOLDER_NAME
		},
		null,
		null,
		null,
		null,
		null);
	}
	public Cursor fetchFolder(long rowId) throws SQLException{
		Cursor mCursor=mDb.query(TABLE_NAME_FOLDER,new String[]{
				FOLDER_ROWID,
				FOLDER_NAME
				},
				FOLDER_ROWID+"="+rowId,
				null,
				null,
				null,
				null);
		if (mCursor!=null){
			// An empty result still comes back as a cursor, so callers must check getCount()
			// before they read it.
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public boolean updateFolder(long rowId,String folderName){
		ContentValues updateValue=new ContentValues();
		updateValue.put(FOLDER_NAME, folderName);
		// Returns false when no folder has rowId, for example after it was deleted.
		return mDb.update(TABLE_NAME_FOLDER, updateValue, FOLDER_ROWID+"="+rowId,null)>0;

	}
	public Cursor fetchFolderByFolderName(String folderName){
		Cursor mCursor=mDb.query(TABLE_NAME_FOLDER,new String[]{
				FOLDER_ROWID,
				FOLDER_NAME
				},
				FOLDER_NAME+"='"+folderName.replaceAll("'","''")+"'",
				null,
				null,
				null,
				null);
		if (mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchFolderByFolderNameAndRowId(String folderName,long rowId){
		Cursor mCursor=mDb.query(TABLE_NAME_FOLDER,new String[]{
				FOLDER_ROWID,
				FOLDER_NAME
				},
				FOLDER_NAME+"='"+folderName.replaceAll("'","''")+"'"+" and "+
				FOLDER_ROWID+"!="+rowId,
				null,
				null,
				null,
				null);
		if (mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public long createFeed(String feedtitle,String feedurl,String description,int folderid){
		ContentValues initialvalue=new ContentValues();
		initialvalue.put(FEED_TITLE,feedtitle);
		initialvalue.put(FEED_URL,feedurl);
		initialvalue.put(FEED_DESCRIPTION,description);
		// folderid is stored as given, without checking that such a folder exists; description may
		// be null because its column allows null.
		initialvalue.put(FEED_FOLDERID,folderid);
		return mDb.insert(TABLE_NAME_FEED,null,initialvalue);
	}
	
	public boolean deleteFeed(long rowId){
		return mDb.delete(TABLE_NAME_FEED,FEED_ROWID+"="+rowId,null)>0;
	}
	public Cursor fetchAllFeeds(){
		// A null column list returns all five FeedTable columns.
		return mDb.query(TABLE_NAME_FEED, null,null,null,null,null,null);
		
	}
	public Cursor fetchFeed(long rowId) throws SQLException{
		Cursor mCursor=mDb.query(TABLE_NAME_FEED,null,
				FEED_ROWID+"="+rowId,
				null,
				null,
				null,
				null);
		if (mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public boolean updateFeed(long rowId,String feedtitle,String feedurl,String description,int folderid){
		ContentValues initialvalue=new ContentValues();
		initialvalue.put(FEED_TITLE, feedtitle);
		initialvalue.put(FEED_URL, feedurl);
		initialvalue.put(FEED_DESCRIPTION, description);
		initialvalue.put(FEED_FOLDERID,folderid);
		// All four fields are overwritten, so a caller that changes one field must pass the
		// current values of the others.
		return mDb.update(TABLE_NAME_FEED,initialvalue,FEED_ROWID+"="+rowId,null)>0;
	}
	public Cursor fetchFeedByTitle(String feedtitle){
		Cursor mCursor=mDb.query(TABLE_NAME_FEED, null, FEED_TITLE+"='"+ feedtitle.replaceAll("'","''")+"'",
				null,
				null,
				null,
				null);
		if (mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchFeedByTitleAndRowId(String feedtitle,long rowId){
		// Matches feeds other than rowId that have the same title, so rows in the result mean the
		// title is taken.
		Cursor mCursor=mDb.query(TABLE_NAME_FEED, null, FEED_TITLE+"='"+ feedtitle.replaceAll("'","''")+"'"+
				" and "+
				FEED_ROWID+"!="+rowId,
				null,
				null,
				null,
				null);
		if (mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	
	public Cursor fetchFeedByURL(String feedurl){
		// The URL is matched exactly as stored, after quote doubling, with no change to case or
		// trailing slashes.
		Cursor mCursor=mDb.query(TABLE_NAME_FEED, null, FEED_URL+"='"+ feedurl.replaceAll("'","''")+"'",
				null,
				null,
				null,
				null);
		if (mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public Cursor fetchFeedByURLandRowId(String feedurl,long rowId){
		// Matches feeds other than rowId that use feedurl, so rows in the result mean the URL is
		// taken.
		Cursor mCursor=mDb.query(TABLE_NAME_FEED, null, FEED_URL+"='"+ feedurl.replaceAll("'","''")+"'"+
				" and "+
				FEED_ROWID+"!="+rowId,
				null,
				null,
				null,
				null);
		if (mCursor!=null){
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	public Cursor fetchFeedByFolderId(int folderId){
		// This cursor is not moved to its first row. Callers must move it before reading; with the
		// default data, folder 1 yields feeds 0, 2 and 6.
		Cursor mCursor=mDb.query(TABLE_NAME_FEED, null, FEED_FOLDERID+"="+folderId,null,null,null,null);
		return mCursor;
	}
	
}
