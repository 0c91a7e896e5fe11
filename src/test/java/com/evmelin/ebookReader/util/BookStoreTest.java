/*
 * Checks CRDBHelper, the book store, against two GBK books a and b that Device writes after a
 * reset, with a fresh store opened for each test and closed after it. The tests cover the history
 * order and the fields that survive refreshBookTime, a path holding a quote, bookmark lookup by
 * book and name, the sweep of marked books, and DreDatabaseUtil's rule that the database file is
 * created once.
 */
package com.evmelin.ebookReader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evmelin.ebookReader.testsupport.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/** The book store's rules that the history and bookmark pages and the reader rest on. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {
	private CRDBHelper store;
	private String a, b;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		a = Device.book("a.txt", "aaaa", "GBK");
		b = Device.book("b.txt", "bbbb", "GBK");
		store = new CRDBHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Closes the helper after every test, since setUp opens a new one each time.
		store.close();
	}

	@Test
	public void refreshBookTimeKeepsEncodingAndPlaceAndMakesTheBookNewest() {
		store.refreshBookTime(a);
		// A book first added by refreshBookTime has the encoding Auto until setBookEncode is
		// called.
		assertEquals("Auto", store.getBookEncode(a));
		store.setBookEncode(a, "BIG5");
		store.updateBookLastViewPoint(a, 99);
		// Refreshing b and then a again must move a back to the top while its BIG5 encoding and
		// place 99 stay, so a refresh must not reset those fields.
		store.refreshBookTime(b);
		store.refreshBookTime(a);
		// A path to a file that does not exist is refreshed too, yet the count below stays 2, so
		// it is never added.
		store.refreshBookTime(Device.EBOOK + "/test/gone.txt");
		Cursor rows = store.queryAllBookNameAntiOrder();
		assertEquals(2, rows.getCount());
		// queryAllBookNameAntiOrder lists the newest first, so the first row is a, the last
		// existing book refreshed.
		rows.moveToFirst();
		assertEquals(a, rows.getString(rows.getColumnIndex("bpath")));
		rows.close();
		assertEquals("BIG5", store.getBookEncode(a));
		assertEquals(99, store.queryBookLastViewPoint(a));
	}

	@Test
	public void aPathWithAQuote() throws Exception {
		// The apostrophe in the file name checks that each query on bpath copes with a quote in
		// its value: lookup, update, read and delete are all run.
		String bob = Device.book("Bob's.txt", "bob", "GBK");
		store.refreshBookTime(bob);
		assertTrue(store.isBookInDb(bob));
		// updateBookLastViewPoint returns the number of rows changed, exactly 1 here.
		assertEquals(1, store.updateBookLastViewPoint(bob, 5));
		assertEquals(5, store.queryBookLastViewPoint(bob));
		assertTrue(store.deleteBookByPath(bob));
		assertFalse(store.isBookInDb(bob));
	}

	@Test
	public void marksAreFoundByBookAndNameAndCountedAtTheirOffset() {
		assertEquals(0, store.addBookMark(mark(a, "开头", 40)));
		// The name 开头 used again, here for another book, is refused with 1 and not stored, so
		// queryBookMarkPosition for b and 开头 gives 0 below.
		assertEquals(1, store.addBookMark(mark(b, "开头", 80)));
		assertEquals(0, store.addBookMark(mark(b, "中间", 80)));
		assertEquals(40, store.queryBookMarkPosition(a, "开头"));
		assertEquals(0, store.queryBookMarkPosition(b, "开头"));
		// getTotalMark counts one book's marks at one offset: b holds only 中间 at 80, and a has
		// none there.
		assertEquals(1, store.getTotalMark(b, 80));
		assertEquals(0, store.getTotalMark(a, 80));
	}

	@Test
	public void deleteNotExistBookRemovesOnlyMarkedBooks() {
		store.refreshBookTime(a);
		store.refreshBookTime(b);
		// markNotExistBook returns the number of rows marked, 1 here, and deleteNotExistBook then
		// removes only that row, even though a's file still exists.
		assertEquals(1, store.markNotExistBook(a));
		store.deleteNotExistBook();
		assertFalse(store.isBookInDb(a));
		assertTrue(store.isBookInDb(b));
	}

	@Test
	public void theFileIsCreatedOnceAtVersionOneAndReopened() throws Exception {
		// A fresh temporary name whose file is deleted at once, so DreDatabaseUtil must create the
		// database itself.
		String path = File.createTempFile("store", ".db").getPath();
		new File(path).delete();
		// Counts onCreate calls across both helpers; it is an array so that the anonymous classes
		// can change it.
		final int[] created = { 0 };
		DreDatabaseUtil first = new DreDatabaseUtil(null, path, null, 1) {
			public void onCreate(SQLiteDatabase db) {
				created[0]++;
				db.execSQL("create table t(x integer)");
			}
		};
		SQLiteDatabase db = first.getWritableDatabase(1);
		assertEquals(1, db.getVersion());
		// The new file must be readable and writable by its owner only.
		assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(Paths.get(path)));
		db.execSQL("insert into t values (7)");
		// The same argument again must return the very same database object.
		assertTrue(db == first.getWritableDatabase(1));
		// A call with 0 closes the earlier handle and opens a new one on the same file, and the
		// row inserted through the old handle must still be there.
		SQLiteDatabase again = first.getWritableDatabase(0);
		assertFalse(db.isOpen());
		Cursor cur = again.rawQuery("select x from t", null);
		cur.moveToFirst();
		assertEquals(7, cur.getInt(0));
		cur.close();
		first.close();
		// A second helper on the existing file must open it at version 1 without calling onCreate,
		// so created stays at 1.
		DreDatabaseUtil second = new DreDatabaseUtil(null, path, null, 1) {
			public void onCreate(SQLiteDatabase db) {
				created[0]++;
			}
		};
		assertEquals(1, second.getWritableDatabase(1).getVersion());
		second.close();
		assertEquals(1, created[0]);
		new File(path).delete();
	}

	/**
	 * Builds a bookmark for the book at path, named after the file's own name, with a fixed save
	 * time.
	 */
	private static BookMark mark(String path, String name, int offset) {
		BookMark mark = new BookMark();
		mark.setBookName(new File(path).getName());
		mark.setMarkName(name);
		mark.setCurrentOffset(offset);
		mark.setSaveTime("2024-01-01 10:00:00");
		mark.setBookPath(path);
		return mark;
	}
}
