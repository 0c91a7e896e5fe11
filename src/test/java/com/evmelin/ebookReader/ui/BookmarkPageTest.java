/*
 * Seeds the book store with three bookmarks on two GBK books and opens the bookmarks page through
 * the menu. It checks the list's order and texts, opening a book at a mark, deleting one mark from
 * the long-press menu, and deleting all marks with the page's second button after first
 * cancelling. Device.switchPage follows each action that changes the flipper, so the page's update
 * and the in-animation are done before the list is read.
 */
package com.evmelin.ebookReader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.util.BookMark;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.viewAsBookPaper.BookPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The bookmarks page, reached by the bar's bookmark item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class BookmarkPageTest {

	@Test
	public void listsOpensAtTheMarkDeletesAndDeletesAll() throws Exception {
		Device.reset();
		String jia = Device.book("甲.txt", "甲书的正文，第一章到第二章。", "GBK");
		String yi = Device.book("乙.txt", "乙书的正文，从头到尾。", "GBK");
		CRDBHelper store = new CRDBHelper(RuntimeEnvironment.getApplication());
		// Each mark gets a later save time than the one before. The list shows the newest first,
		// so yi's mark is row 0 and jia's first mark is row 2, and each name is prefixed with its
		// position plus one.
		mark(store, jia, "第一章", 12, "2024-01-01 10:00:00");
		mark(store, jia, "第二章", 20, "2024-01-02 10:00:00");
		mark(store, yi, "结尾", 16, "2024-01-03 10:00:00");

		BookRoom room = Device.launch().get();
		// MENU shows the bar. Its bookmark item is found by using the string resource id as the
		// view id.
		room.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		room.findViewById(R.id.other_item_container).findViewById(R.string.bookmark).performClick();
		Device.switchPage(room);
		BookmarkPage page = (BookmarkPage) ((ViewFlipper) room.findViewById(R.id.flipper)).getCurrentView();
		ListView list = (ListView) page.findViewById(R.id.HistoryListView);
		assertEquals(3, list.getCount());
		assertArrayEquals(new String[] { "乙", "1、结尾", "2024-01-03 10:00:00" }, row(list, 0));
		assertArrayEquals(new String[] { "甲", "3、第一章", "2024-01-01 10:00:00" }, row(list, 2));

		// Clicking row 2 (jia's mark at offset 12) starts BookPage, makes jia the last path and
		// stores 12 as its place, so the reader opens at the mark.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent reader = shadowOf(room).getNextStartedActivityForResult().intent;
		assertEquals(BookPage.class.getName(), reader.getComponent().getClassName());
		assertEquals(jia, new ParamterShared(room).getLastPath());
		assertEquals(12, store.queryBookLastViewPoint(jia));
		// Returning RESULT_OK hands control back to BookRoom and the bookmarks page.
		shadowOf(room).receiveResult(reader, Activity.RESULT_OK, null);
		Device.switchPage(room);

		// The long-press menu has three items, and item 1 deletes the mark. The remaining rows are
		// numbered again, so jia's second mark becomes "1、" at row 0.
		list.getChildAt(0).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new String[] { "阅读", "删除书签", "取消" }, items(menu));
		shadowOf(menu).clickOnItem(1);
		Device.switchPage(room);
		assertEquals(2, list.getCount());
		assertArrayEquals(new String[] { "甲", "1、第二章", "2024-01-02 10:00:00" }, row(list, 0));
		// Every cursor the activity manages must still requery after the delete, meaning none was
		// closed.
		assertTrue(Device.restartRequeries(room));

		// PageButton2 asks for confirmation. NEGATIVE leaves both marks, and POSITIVE empties the
		// list.
		page.findViewById(R.id.PageButton2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.switchPage(room);
		assertEquals(2, list.getCount());
		page.findViewById(R.id.PageButton2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.switchPage(room);
		assertEquals(0, list.getCount());
		store.close();
	}

	private static void mark(CRDBHelper store, String path, String name, int offset, String time) {
		BookMark mark = new BookMark();
		String file = new java.io.File(path).getName();
		// The book name is the file name without its four-character ".txt" suffix.
		mark.setBookName(file.substring(0, file.length() - 4));
		mark.setMarkName(name);
		mark.setCurrentOffset(offset);
		mark.setSaveTime(time);
		mark.setBookPath(path);
		// addBookMark returns 0 when the mark is stored.
		assertEquals(0, store.addBookMark(mark));
	}

	private static String[] row(ListView list, int row) {
		String[] texts = new String[3];
		// Each row holds three texts: the book, the numbered mark name and the save time.
		int[] ids = { R.id.itemPath, R.id.itemName, R.id.itemTime };
		for (int i = 0; i < ids.length; i++) {
			texts[i] = ((TextView) list.getChildAt(row).findViewById(ids[i])).getText().toString();
		}
		return texts;
	}

	private static String[] items(AlertDialog menu) {
		String[] texts = new String[menu.getListView().getCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = menu.getListView().getItemAtPosition(i).toString();
		}
		return texts;
	}
}
