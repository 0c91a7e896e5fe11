/*
 * Tests the local books page. The top list holds two roots, and folders are browsed through a
 * go-up row. A first tap on a .txt book previews it and a second tap opens it in the reader. The
 * tests also cover the back, forward and top buttons and the notices for files with no readable
 * text. Each test uses its own folder, emptied before and removed after. menu re-reads the list
 * field, so the later helpers work on whichever list menu last found.
 */
package com.evmelin.ebookReader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The local books page, from BookRoom behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class LocalPageTest {
	/** A folder of this test's own: other tests' set-up empties /dreye/eBook/test. */
	private static final String DIR = Device.EBOOK + "/j4";
	private BookRoom room;
	private ListView list;

	@Before
	public void setUp() {
		// removeDir runs here as well, so files left by an aborted run can't change a listing.
		Device.reset();
		removeDir();
		new File(DIR).mkdirs();
		room = Device.launch().get();
	}

	@After
	public void removeDir() {
		// listFiles gives null when the folder doesn't exist, as on a first run or right after
		// setUp removed it.
		File[] files = new File(DIR).listFiles();
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
		// A folder can be deleted only once it is empty, so its files go first.
		new File(DIR).delete();
	}

	private static String book(String name, byte[] bytes) throws Exception {
		// Returns the written path as a string, the form in which the adapter and the store name a
		// book.
		return Files.write(Paths.get(DIR, name), bytes).toString();
	}

	private static String book(String name, String text) throws Exception {
		// Books are written in GBK, so the previews must decode that encoding.
		return book(name, text.getBytes("GBK"));
	}

	/** Taps a row of the main menu's function list: 0 home, 1 local books. */
	private void menu(int row) {
		ListView functions = (ListView) room.findViewById(R.id.function_list);
		functions.performItemClick(functions.getChildAt(row), row, 0);
		Device.switchPage(room);
		list = (ListView) ((ViewFlipper) room.findViewById(R.id.flipper)).getCurrentView()
				.findViewById(R.id.BookListView);
	}

	private BookListAdapter adapter() {
		return (BookListAdapter) list.getAdapter();
	}

	/** The row as the list lays it out. */
	private View row(int position) {
		// Runs pending main-thread work, then measures and lays out the list at 560 by 2000 pixels
		// so the rows exist as child views. The child index is the position less the first visible
		// position.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 560, 2000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private void tap(String path) {
		int position = adapter().getPathIndex(path);
		list.performItemClick(row(position), position, 0);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private View button(int id) {
		return room.findViewById(id);
	}

	@Test
	public void browsesPreviewsAndOpensABookThenReopensWhereLeft() throws Exception {
		new File(DIR, "sub").mkdir();
		String b = book("B.txt", "第一章 春天来了，我们去看花。");
		String a = book("a.txt", "abc");
		book("notes.doc", "x");
		menu(1);
		// The top level holds two roots, the device's ebook folder and /sdcard, and shows them by
		// name.
		assertEquals(Arrays.asList(Device.EBOOK, "/sdcard"), Arrays.asList(adapter().getItem(0), adapter().getItem(1)));
		assertEquals(room.getString(R.string.device_root), text(row(0), R.id.book_name));
		assertEquals(room.getString(R.string.sdcard_root), text(row(1), R.id.book_name));

		tap(Device.EBOOK);
		// Inside a root, row 0 is a go-up row whose tag "?TOP" leads back to the top list.
		assertEquals("?TOP", row(0).getTag());
		tap(DIR);
		// Row 0 stands for the folder itself and goes up to its parent. Folders come before files,
		// and names sort regardless of case, so a comes before B. notes.doc is not listed.
		assertEquals(Arrays.asList(DIR, DIR + "/sub", a, b),
				Arrays.asList(adapter().getItem(0), adapter().getItem(1), adapter().getItem(2), adapter().getItem(3)));
		assertEquals(4, adapter().getCount());
		assertEquals(Device.EBOOK, row(0).getTag());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.go_up_icon).getVisibility());

		// The first tap only selects the book. It shows the start of the text and the read button
		// and saves the last path, but starts no activity.
		tap(b);
		View selected = row(3);
		assertTrue(text(selected, R.id.book_preview).startsWith("第一章 春天来了，我们去看花。"));
		assertEquals(View.VISIBLE, selected.findViewById(R.id.read_btn).getVisibility());
		assertEquals(b, new ParamterShared(room).getLastPath());
		assertEquals(null, shadowOf(room).getNextStartedActivityForResult());

		// Tapping the selected book again opens the reader and records the book in the store.
		tap(b);
		assertEquals(BookPage.class.getName(),
				shadowOf(room).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(b, new ParamterShared(room).getLastPath());
		CRDBHelper db = new CRDBHelper(room);
		assertTrue(db.isBookInDb(b));
		db.close();

		// Leaving the page and coming back keeps both the folder and the selection.
		menu(0);
		menu(1);
		assertEquals(DIR, adapter().getCurrentDirectory());
		assertEquals(3, adapter().getSelectIndex());
	}

	@Test
	public void refreshListMovesTheSelectionInTheListedFolderAndFallsBackToTheTop() throws Exception {
		String a = book("a.txt", "a");
		menu(1);
		BookListAdapter adapter = adapter();
		// refreshList returns true when it changes what is shown.
		assertTrue(adapter.refreshList(DIR));
		// b is written after the listing, which shows that selecting a book in the listed folder
		// doesn't re-read the folder.
		String b = book("b.txt", "b");
		// a sits at position 1, after the folder row, so the selection index is 1, the count stays
		// 2 and b stays unlisted.
		assertTrue(adapter.refreshList(a));
		assertEquals(1, adapter.getSelectIndex());
		assertEquals(2, adapter.getCount());
		assertEquals(-1, adapter.getPathIndex(b));
		assertEquals(DIR, adapter.getCurrentDirectory());
		assertFalse(adapter.hasChildDirectory());
		// Selecting the book that is already selected changes nothing and returns false.
		assertFalse(adapter.refreshList(a));

		// A folder that doesn't exist falls back to the top list, whose marker is "?TOP".
		assertTrue(adapter.refreshList(DIR + "/gone"));
		assertEquals("?TOP", adapter.getCurrentDirectory());
		assertEquals(Device.EBOOK, adapter.getItem(0));
	}

	@Test
	public void historyButtonsAreEnabledOnlyWhenTheyCanAct() {
		new File(DIR, "sub").mkdir();
		menu(1);
		assertEnabled(false, false, false);
		// A disabled button draws its icon at alpha 150 out of 255.
		assertEquals(150, ((ImageView) button(R.id.back_layout).findViewById(R.id.imageView)).getDrawable().getAlpha());

		tap(Device.EBOOK);
		// Inside a root, back and top lead to the top list, and nothing lies ahead for forward.
		assertEnabled(true, false, true);
		button(R.id.back_layout).performClick();
		assertEquals("?TOP", adapter().getCurrentDirectory());
		assertEnabled(false, true, false);
		button(R.id.forward_layout).performClick();
		assertEquals(Device.EBOOK, adapter().getCurrentDirectory());
		assertEnabled(true, false, true);

		tap(DIR);
		tap(DIR + "/sub");
		// The top button goes to the top list, which disables top and forward but leaves back
		// enabled.
		button(R.id.top_path_layout).performClick();
		assertEnabled(true, false, false);
		// Back would return to sub, which no longer exists. A FolderNotExist toast names it, and
		// all three buttons end up disabled.
		new File(DIR, "sub").delete();
		button(R.id.back_layout).performClick();
		TextView toast = (TextView) ((android.view.ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
		assertTrue(toast.getText().toString().endsWith(room.getString(R.string.FolderNotExist, DIR + "/sub")));
		assertEnabled(false, false, false);
	}

	private void assertEnabled(boolean back, boolean forward, boolean top) {
		assertEquals(back, button(R.id.back_layout).isEnabled());
		assertEquals(forward, button(R.id.forward_layout).isEnabled());
		assertEquals(top, button(R.id.top_path_layout).isEnabled());
	}

	@Test
	public void emptyAndNonTextFilesShowARedNoticeWithoutTheReadButton() throws Exception {
		String empty = book("empty.txt", new byte[0]);
		String binary = book("image.txt", new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 13, 1, 2 });
		// Saving the folder as the last path makes the page open inside it, so the files can be
		// tapped without browsing.
		new ParamterShared(room).saveLastPath(DIR);
		menu(1);
		// An empty file and a file whose bytes aren't text each show their own notice in red and
		// hide the read button.
		for (String[] c : new String[][] { { empty, room.getString(R.string.nodatainfile) },
				{ binary, room.getString(R.string.fileexception) } }) {
			tap(c[0]);
			View selected = row(adapter().getPathIndex(c[0]));
			assertEquals(c[1], text(selected, R.id.book_preview));
			assertEquals(Color.RED, ((TextView) selected.findViewById(R.id.book_preview)).getCurrentTextColor());
			assertEquals(View.GONE, selected.findViewById(R.id.read_btn).getVisibility());
		}
	}
}
