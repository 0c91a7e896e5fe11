/*
 * Drives the history page on a simulated device. It reads 21 books into the history and opens the
 * page from the main function list. It then opens a book from the page, deletes one entry, drops
 * entries whose files are gone and clears all. Each step counts rows from the order the earlier
 * steps left, so the steps can't be reordered without changing the expected names.
 */
package com.evmelin.ebookReader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.viewAsBookPaper.BookPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The history page, reached by the history row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class HistoryPageTest {

	@Test
	public void listsOpensDeletesMissingAndAll() throws Exception {
		Device.reset();
		BookRoom room = Device.launch().get();
		// Twenty-one books, one more than the page lists, so the oldest stays out of view until a
		// deletion frees a place.
		String[] books = new String[21];
		for (int i = 0; i < books.length; i++) {
			books[i] = Device.book("书" + i + ".txt", "第" + i + "本书，讲的是一个很长的故事。", "GBK");
			room.readBook(books[i]);
		}
		// Each readBook starts the reader; draining those starts leaves the tap on the history
		// page as the next one read.
		while (shadowOf(room).getNextStartedActivityForResult() != null) {
		}
		CRDBHelper store = new CRDBHelper(room);
		// A saved position that opening from the history must keep.
		store.updateBookLastViewPoint(books[18], 77);

		ListView rows = (ListView) room.findViewById(R.id.function_list);
		// Row 2 of the function list leads to the history page.
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		Device.switchPage(room);
		HistoryPage page = (HistoryPage) ((ViewFlipper) room.findViewById(R.id.flipper)).getCurrentView();
		ListView list = (ListView) page.findViewById(R.id.HistoryListView);
		// The list is newest first: 书20 was read last, and 书0 is the one left out.
		assertEquals(20, list.getCount());
		assertEquals("书20", text(list, 0, R.id.itemName));
		assertEquals("/dreye/eBook/test", text(list, 0, R.id.itemPath));
		assertTrue(text(list, 0, R.id.itemTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// The rows are 书20, 书19, 书18, so position 2 opens 书18.
		list.performItemClick(list.getChildAt(2), 2, 0);
		Intent reader = shadowOf(room).getNextStartedActivityForResult().intent;
		assertEquals(BookPage.class.getName(), reader.getComponent().getClassName());
		assertEquals(books[18], new ParamterShared(room).getLastPath());
		assertEquals(77, store.queryBookLastViewPoint(books[18]));
		// The reader's result makes the page reload, and 书18 now heads the list.
		shadowOf(room).receiveResult(reader, Activity.RESULT_OK, null);
		Device.switchPage(room);
		assertEquals("书18", text(list, 0, R.id.itemName));

		// Row 1 is now 书20, with 书18 above it and 书19 below it.
		list.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, menu.getListView().getCount());
		assertEquals(room.getString(R.string.delete_bookdate), menu.getListView().getItemAtPosition(1).toString());
		shadowOf(menu).clickOnItem(1);
		Device.switchPage(room);
		// Removing 书20 still leaves 20 rows, because the oldest entry fills the place, and 书19
		// moves up to row 1.
		assertEquals(20, list.getCount());
		assertEquals("书19", text(list, 1, R.id.itemName));
		assertTrue(Device.restartRequeries(room));

		// Row 1's file vanishes, so PageButton1 drops its entry and 书17 moves up.
		new File(books[19]).delete();
		page.findViewById(R.id.PageButton1).performClick();
		Device.switchPage(room);
		assertEquals(19, list.getCount());
		assertEquals("书17", text(list, 1, R.id.itemName));
		assertTrue(Device.restartRequeries(room));

		// PageButton2 asks first: the negative button keeps every row, and the positive one
		// empties the list.
		page.findViewById(R.id.PageButton2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.switchPage(room);
		assertEquals(19, list.getCount());
		page.findViewById(R.id.PageButton2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.switchPage(room);
		assertEquals(0, list.getCount());
		store.close();
	}

	/**
	 * Indexes child views, which match positions only while the list sits at its top.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}
}
