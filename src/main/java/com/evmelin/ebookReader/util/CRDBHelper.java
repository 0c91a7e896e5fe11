/*
 * Stores a reading list and bookmarks in a SQLite file at a fixed absolute path, using the
 * parent's getWritableDatabase, which creates the file and runs onCreate when its stored version
 * is 0. Every query and update method opens the shared handle in sql on first use, guarded by
 * isopen, so callers need no explicit open step, and close resets both. Books are keyed by bpath,
 * and the book table's dictionaryname column holds the text encoding. Bookmark rows store the book
 * path in their own dictionaryname column and are matched on it. Methods that return a Cursor
 * leave closing it to the caller.
 */
package com.evmelin.ebookReader.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

public class CRDBHelper extends DreDatabaseUtil {
	/**
	 * Handle shared by all methods, fetched on first use and reused until close. Passing 1 to
	 * getWritableDatabase returns the parent's open writable instance instead of reopening it.
	 */
	private SQLiteDatabase sql = null;
	/**
	 * True once sql has been fetched. close clears it so that the next call opens the database
	 * again.
	 */
	private boolean isopen = false;

	public CRDBHelper(Context context) {
		// With version 1, the parent calls onCreate for a new file (stored version 0) and then
		// stores 1.
		super(context, "/dreye/dict/Database/ebookReader.db", null, 1);

	}

	/**
	 * Creates both tables if they are absent. In book, blast is the last reading offset, bexist is
	 * 1 or 0 for whether the file was found, and booktime holds milliseconds from
	 * System.currentTimeMillis. In bookmark, bid and bookname copy the book, bmoffset is the
	 * marked position, and dictionaryname holds the book path.
	 */
	public void onCreate(SQLiteDatabase db) {
		Log.d("onCreate", "start create table");
		db.execSQL("create table IF NOT EXISTS book(bid integer primary key autoincrement,bname varchar(50) not null,bpath varchar(255) not null, dictionaryname varchar(50) not null,blast integer not null,bexist integer not null,booktime long not null );");
		db.execSQL("create table IF NOT EXISTS bookmark(bmid integer primary key autoincrement,bid integer not null,bookname varchar(50) not null, bmname varchar(50) not null,bmoffset integer not null, dictionaryname varchar(255) not null,bmsavetime varchar(20) not null );");
	}

	/**
	 * With version 1, the parent calls this only when a file stores some other nonzero version.
	 * The version is then set to 1 without any schema change.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Returns the number of book rows whose blast was set, or 0 if the path is not stored.
	 */
	public int updateBookLastViewPoint(String filePath, int lastPoint) {

		Log.d("updataBookLastViewPoint", "query the book form database");

		// 打开数据库
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
		}
		ContentValues values = new ContentValues();
		values.put("blast", lastPoint);
		// Single quotes are doubled, so a path such as it's.txt becomes the valid literal
		// 'it''s.txt'. Every string placed in a where clause below is escaped the same way.
		String where = "bpath='" + filePath.replaceAll("'", "''") + "'";
		return sql.update("book", values, where, null);
	}

	/**
	 * Sets bexist to 0 so that deleteNotExistBook can later remove the row. Returns the count of
	 * rows changed.
	 */
	public int markNotExistBook(String filePath) {

		Log.d("updataBookLastViewTime", "query the book form database");

		// 打开数据库
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
		}
		ContentValues values = new ContentValues();
		values.put("bexist", 0);
		String where = "bpath='" + filePath.replaceAll("'", "''") + "'";
		return sql.update("book", values, where, null);
	}

	public boolean deleteBookByPath(String filePath) {
		final String tag = "deleteBook";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
		}
		Log.d(tag, filePath);
		String where = "bpath='" + filePath.replaceAll("'", "''") + "'";
		// True when at least one row matched the path.
		boolean isDeleted = sql.delete("book", where, null) > 0;
		if (isDeleted) {
			return true;
		} else {
			return false;
		}
	}

	public boolean deleteAllBookData() {
		final String tag = "deleteAllBookData";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
		}
		Log.d(tag, tag);

		// A null where clause removes every book row. Bookmarks are left as they are.
		boolean isDeleted = sql.delete("book", null, null) > 0;
		if (isDeleted) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isBookInDb(String filePath) {
		// 打开数据库
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
		}

		// 结果集
		Cursor cur = sql.query("book", null,
				"bpath='" + filePath.replaceAll("'", "''") + "'", null, null, null,
				null);
		boolean isExist = false;

		if (cur != null) {
			// Any row with this exact path counts; the row is fetched only to count it.
			isExist = cur.getCount() > 0;
			cur.close();
		}
		return isExist;
	}

	/**
	 * Does nothing unless the path names an existing regular file. The stored encoding and offset
	 * are read before the row is deleted, since the delete would lose them. The row is then
	 * inserted again with bexist 1 and the current time. The new row gets a new autoincrement bid,
	 * so queryAllBookNameAntiOrder, sorted by bid descending, lists this book first. A path not
	 * yet stored gets encoding Auto and offset 0 from the two lookups.
	 */
	public void refreshBookTime(String path) {
		File book = new File(path);
		if (book.isFile()) {
			String encode = getBookEncode(path);
			int offset = queryBookLastViewPoint(path);
			deleteBookByPath(path);
			// 打开数据库
			if (!isopen) {
				isopen = true;
				sql = getWritableDatabase(1);
			}

			android.content.ContentValues values = new android.content.ContentValues();
			values.put("bpath", path);
			values.put("bname", new File(path).getName());
			values.put("dictionaryname", encode);
			values.put("blast", offset);
			values.put("bexist", 1);
			values.put("booktime", System.currentTimeMillis());

			sql.insert("book", null, values);
		}
	}

	/**
	 * Writes the encoding into the book row's dictionaryname column. Returns the rows changed;
	 * when the path is absent this is 0 and nothing is stored.
	 */
	public int setBookEncode(String path, String encode) {
		final String tag = "setBookEncode";
		Log.d(tag, path + " : " + encode);
		// 打开数据库
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
		}
		ContentValues values = new ContentValues();
		values.put("dictionaryname", encode);
		String where = "bpath='" + path.replaceAll("'", "''") + "'";
		return sql.update("book", values, where, null);
	}

	public String getBookEncode(String path) {
		final String tag = "getBookEncode";
		// 打开数据库
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}

		String[] columns = new String[] { "dictionaryname" };

		Log.d(tag, path);
		String where = "bpath='" + path.replaceAll("'", "''") + "'";
		Cursor cur = sql.query("book", columns, where, null, null, null, null);
		// Auto is the default when no book row has this path. Otherwise the first matching row's
		// value is returned.
		String encode = "Auto";
		if (cur.getCount() < 1) {
			encode = "Auto";
		} else {
			cur.moveToFirst();
			encode = cur.getString(cur
					.getColumnIndex("dictionaryname"));
		}
		cur.close();
		return encode;
	}

	public boolean deleteNotExistBook() {
		final String tag = "deleteBookMark";
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		// Removes all rows flagged by markNotExistBook. Returns true without checking how many
		// rows were removed.
		String statement = "delete from book where bexist =" + 0;
		Log.d(tag, statement);
		sql.execSQL(statement);
		return true;
	}

	public Cursor queryAllBookNameAntiOrder() {
		final String tag = "query all book name from one dictionary";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}

		String[] columns = new String[] { "bid", "bname", "bpath", "booktime" };
		Log.d(tag, "qeury the book name from database...");
		// 按照编号倒序排序
		Cursor cur = sql
				.query("book", columns, null, null, null, null, "bid desc ");
		return cur;
	}

	public Cursor queryBookNameAtOneDir(String dictionary) {
		final String tag = "query all book name from one dictionary";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}

		String[] columns = new String[] { "bid", "bname", "bpath" };
		Log.d(tag, "qeury the book name from database...");

		// Matches the book table's dictionaryname, which holds the encoding set by setBookEncode
		// and refreshBookTime. So this lists the books that share one encoding value.
		String where = "dictionaryname='" + dictionary.replaceAll("'", "''")
				+ "'";
		Cursor cur = sql.query("book", columns, where, null, null, null,
				"dictionaryname asc");
		return cur;
	}

	public int queryBookLastViewPoint(String filePath) {
		final String tag = "querybookLastViewPoint";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}

		String[] columns = new String[] { "blast" };
		String where = "bpath='" + filePath.replaceAll("'", "''") + "'";
		Log.d(tag, "query book's last view point from database...");
		Cursor cur = sql
				.query("book", columns, where, null, null, null, null);
		Log.d(tag, "wrapper the book path to the String...");
		// 0 is returned when the path has no row. Column 0 is blast, the only column requested.
		int bookLastPtr = 0;
		cur.moveToFirst();
		if (cur.getCount() > 0) {
			bookLastPtr = cur.getInt(0);
		}
		Log.d(tag, "prepare return the book's last view point");
		cur.close();
		System.gc();
		return bookLastPtr;
	}

	public int addBookMark(BookMark bookMark) {
		final String tag = "addBookMark";
		Log.d(tag, "insert the book mark into database");
		if (!isopen) {
			isopen = true;
			this.sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		// 先查询现在是否已经存在这个标签
		String[] columns = new String[] { "bmname", "bmsavetime" };
		// The duplicate check goes by mark name only, across all books. If any bookmark already
		// has this name, nothing is inserted and 1 is returned.
		String where = "bmname='" + bookMark.getMarkName().replaceAll("'", "''")
				+ "'";
		Cursor cur = this.sql.query("bookmark", columns, where, null, null,
				null, "bmsavetime asc");
		cur.moveToFirst();
		if (cur.getCount() > 0) {
			if (cur != null) {
				cur.close();
			}
			return 1;
		}
		// 如果查询不存在，创建新的内容值，并且插入数据
		Log.d(tag, "constructor the new content values...");
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("bid", bookMark.getBookId());
		values.put("bookname", bookMark.getBookName());
		values.put("bmname", bookMark.getMarkName());
		values.put("bmoffset", bookMark.getCurrentOffset());
		// The book path goes into dictionaryname, which the delete and query methods below match
		// against.
		values.put("dictionaryname", bookMark.getBookPath());
		values.put("bmsavetime", bookMark.getSaveTime());
		Log.d(tag, "insert ...");
		// insert returns -1 on failure and a row id from 1 up on success. So the method returns 0
		// for a new mark and -1 when the insert failed.
		if (this.sql.insert("bookmark", null, values) > 0) {
			if (cur != null) {
				cur.close();
			}
			return 0;
		} else {

			if (cur != null) {
				cur.close();
			}
			return -1;
		}
	}

	/**
	 * Removes every bookmark of one book, matched by the path in dictionaryname. Returns the count
	 * removed.
	 */
	public int deleteAllBookMark(String path) {
		final String tag = "deleteAllBookMark";
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		return sql
				.delete("bookmark", "dictionaryname='"
						+ path.replaceAll("'", "''") + "'", null);
	}

	/**
	 * This overload takes no path and clears the whole bookmark table.
	 */
	public int deleteAllBookMark() {
		final String tag = "deleteAllBookMark";
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		return sql.delete("bookmark", null, null);
	}

	public boolean deleteBookMark(String markName, String bookPath) {
		final String tag = "deleteBookMark";
		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		// Removes the mark that matches both book path and name. Returns true whatever the
		// outcome.
		String statement = "delete from bookmark where dictionaryname ='"
				+ bookPath.replaceAll("'", "''") + "' and bmname ='"
				+ markName.replaceAll("'", "''") + "'";
		Log.d(tag, statement);
		sql.execSQL(statement);
		return true;
	}

	/**
	 * Returns mark names and save times for one book, sorted ascending as text by bmsavetime.
	 * getTotalOneBookMark below runs the same query.
	 */
	public Cursor queryOneBookMark(String bookPath) {
		final String tag = "query current book mark";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		String[] columns = new String[] { "bmname", "bmsavetime" };
		String where = "dictionaryname='"
				+ bookPath.replaceAll("'", "''") + "'";
		Log.d(tag, "qeury the book mark from database...");
		// 按照时间排序
		Cursor cur = sql.query("bookmark", columns, where, null, null, null,
				"bmsavetime asc");
		return cur;
	}

	public Cursor getTotalOneBookMark(String filepath) {
		final String tag = "query current book mark";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		String[] columns = new String[] { "bmname", "bmsavetime" };
		String where = "dictionaryname='" + filepath.replaceAll("'", "''") + "'";
		Log.d(tag, "qeury the book mark from database...");
		// 按照时间排序
		Cursor cur = sql.query("bookmark", columns, where, null, null, null,
				"bmsavetime asc");
		return cur;
	}
	
	/**
	 * Counts the marks of one book stored at exactly this offset. A result of 0 means no mark sits
	 * at that position.
	 */
	public int getTotalMark(String filepath, int offset) {
		final String tag = "query current book mark";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		String[] columns = new String[] { "bmname", "bmsavetime" };
		String where = "dictionaryname='" + filepath.replaceAll("'", "''") + "' and bmoffset = " + offset;
		Log.d(tag, "qeury the book mark from database...");
		// 按照时间排序
		Cursor cur = sql.query("bookmark", columns, where, null, null, null,
				"bmsavetime asc");
		int num = cur.getCount();
		if (cur != null) {
			Log.e("Cursor", "closed after getTotalMark!");
			cur.close();
		}
		return num;
	}

	public Cursor queryAllBookMark() {
		final String tag = "query current dictionary book mark";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		Log.d(tag, "qeury the book mark from database...");
		// 按照书名排序，同一本书内按编号倒序
		Cursor cur = sql.query("bookmark", null, null, null, null, null,
				"bookname asc,bmid desc");
		return cur;
	}

	public int queryBookMarkPosition(String bookPath, String markName) {
		final String tag = "query current book mark's position";

		if (!isopen) {
			isopen = true;
			sql = getWritableDatabase(1);
			Log.d(tag, "open the database...");
		}
		String[] columns = new String[] { "bmoffset" };
		String where = "dictionaryname ='"
				+ bookPath.replaceAll("'", "''") + "' and bmname ='"
				+ markName.replaceAll("'", "''") + "'";
		Log.d(tag, "qeury the book mark from database...");
		// 按照时间排序
		Cursor cur = sql.query("bookmark", columns, where, null, null, null,
				"bmsavetime asc");
		// Offset of the named mark in the given book, or 0 when none matches. With several
		// matches, the one with the earliest save time wins.
		int position = 0;
		cur.moveToFirst();
		if (cur.getCount() > 0) {
			position = cur.getInt(0);
		}
		if (cur != null) {
			cur.close();
		}
		return position;
	}
	
	@Override
	public void close() {
		if (isopen) {
			sql.close();
			isopen = false;
		}
	}
}
