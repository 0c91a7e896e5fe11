/*
 * Exercises the reader page through Reader on a 300-line GBK book, written at the same path after
 * Device.reset for each test. The tests cover key and touch page turns and the saved place, a
 * deleted file, bookmark saving and its refusals, the jump dialog's seek bar, word selection with
 * dictionary lookup, and leaving by back or the exit item. A place saved by one open is where the
 * next open of the same path starts.
 */
package com.evmelin.ebookReader.viewAsBookPaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.Reader;
import com.evmelin.ebookReader.testsupport.ShadowBitmapSurfaceView;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.Charset;

/** The reader, opened from BookRoom.readBook as the program opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowCheckMachineCode.class, ShadowBitmapSurfaceView.class },
		instrumentedPackages = "com.evmelin.dreye")
public class ReaderTest {
	// Numbered lines with the same tail, so each line starts differently and a page's text can be
	// found in the file.
	static String text(int lines) {
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= lines; i++) {
			b.append("第").append(i).append("行：书中自有黄金屋，书中自有颜如玉。\n");
		}
		return b.toString();
	}

	private final String text = text(300);
	private String path;
	private Reader r;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		path = Device.book("gbk.txt", text, "GBK");
		r = Reader.open(path);
	}

	private View find(int id) {
		return r.page.findViewById(id);
	}

	// Passes when the latest toast ends with the given string, so a toast with text before it
	// still matches.
	private void sees(int toast) {
		assertTrue(Reader.toast().endsWith(r.page.getString(toast)));
	}

	@Test
	public void pagesTurnByKeysAndTouchAndThePlaceIsKept() {
		PageView v = r.view;
		assertEquals(0, v.getCurrentOffset());
		assertTrue(v.getCurrentText().startsWith("第1行：书中自有黄金屋"));
		// Left on the first page must not move before offset 0.
		r.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, v.getCurrentOffset());

		r.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		int second = v.getCurrentOffset();
		byte[] gbk = text.getBytes(Charset.forName("GBK"));
		// The shown text must be the GBK file decoded from the current offset on, so the offset is
		// a byte position, not a character index.
		assertTrue(new String(gbk, second, gbk.length - second, Charset.forName("GBK")).startsWith(v.getCurrentText()));
		// The first touch turns forward, and the second turns back to exactly the second page.
		r.touch(600, 200, 600);
		assertTrue(v.getCurrentOffset() > second);
		assertTrue(v.getNowPercent() > 0);
		r.touch(200, 200, 200);
		assertEquals(second, v.getCurrentOffset());
		// A new open of the same path starts at the second page, so the place was saved when the
		// page turned.
		assertEquals(second, Reader.open(path).view.getCurrentOffset());

		v.jumpToPercent(100);
		r.settle();
		int end = v.getCurrentOffset();
		// At the end, right must leave both the offset and 100 unchanged.
		r.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(end, v.getCurrentOffset());
		assertEquals(100, v.getNowPercent());

		// With the file gone, turning back shows the filenotexists alert, and its positive button
		// finishes the page.
		new File(path).delete();
		r.key(KeyEvent.KEYCODE_DPAD_LEFT);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(r.page.getString(R.string.filenotexists), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		r.settle();
		assertTrue(r.page.isFinishing());
	}

	@Test
	public void bookmarksAreSavedRefusedJumpedToAndDeleted() {
		r.menu(R.string.bookmark);
		EditText name = (EditText) find(R.id.bmet);
		// The suggested name is the page's first 10 characters followed by three dots.
		assertEquals("第1行：书中自有黄金...", name.getText().toString());
		find(R.id.bmsure).performClick();
		sees(R.string.savesuccess);
		// Saving a second time at the same place is refused with bookmkexists.
		find(R.id.bmsure).performClick();
		sees(R.string.bookmkexists);
		find(R.id.bmcancel).performClick();

		r.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		int second = r.view.getCurrentOffset();
		r.menu(R.string.bookmark);
		name = (EditText) find(R.id.bmet);
		// A name of spaces only, and then the first mark's name without its dots, are both refused
		// before a new name saves.
		name.setText("  ");
		find(R.id.bmsure).performClick();
		sees(R.string.emptybmname);
		name.setText("第1行：书中自有黄金");
		find(R.id.bmsure).performClick();
		sees(R.string.bookmkagain);
		name.setText("第二页");
		find(R.id.bmsure).performClick();
		sees(R.string.savesuccess);
		assertTrue(Device.restartRequeries(r.page));
		r.settle();
		ListView list = (ListView) find(R.id.BookmarkListView);
		// Both marks are listed, and the first row is the mark at offset 0: clicking it jumps
		// there and closes the bookmark dialog.
		assertEquals(2, list.getChildCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		r.settle();
		assertEquals(0, r.view.getCurrentOffset());
		assertFalse(r.page.isSubDialogShowing());

		r.menu(R.string.bookmark);
		list = (ListView) find(R.id.BookmarkListView);
		// The view tagged del in a row deletes that mark, and the row left is the second page's
		// mark.
		list.getChildAt(0).findViewWithTag("del").performClick();
		r.settle();
		assertEquals(1, list.getChildCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		r.settle();
		assertEquals(second, r.view.getCurrentOffset());
	}

	@Test
	public void jumpGoesToThePercentAsked() {
		// Each pair is the seek bar value and the percent the view must show after the jump, and
		// the label shows the value with a percent sign; ending at 0 brings the offset back to 0.
		int[][] jumps = { { 50, 50 }, { 100, 100 }, { 0, 0 } };
		for (int[] jump : jumps) {
			r.menu(R.string.jump_to);
			((SeekBar) find(R.id.SeekBar)).setProgress(jump[0]);
			assertEquals(jump[0] + "%", ((TextView) find(R.id.valueOfSeek)).getText().toString());
			find(R.id.bmsure).performClick();
			r.settle();
			assertEquals(jump[1], r.view.getNowPercent());
		}
		assertEquals(0, r.view.getCurrentOffset());
	}

	@Test
	public void selectedWordsAreLookedUpAndBackLeavesTheReader() {
		r.menu(R.string.select_word);
		// In select mode the select_word menu item's label reads resume_read.
		assertTrue(r.view.isSelectMode());
		assertEquals(r.page.getString(R.string.resume_read),
				((TextView) find(R.string.select_word).findViewWithTag("textView")).getText().toString());
		r.touch(50, 40, 130);
		String selected = r.view.getSelectedText();
		// The selection must be a prefix of the first line, longer than two characters.
		assertTrue(selected.length() > 2 && "第1行：书中自有".startsWith(selected));
		r.touch(60, 40, 60);
		EditText words = (EditText) find(R.id.selected_text);
		assertEquals(selected, words.getText().toString());

		// 120 characters of text are refused with cannotsearch, and empty text disables both
		// Search and Voice.
		words.setText(text.substring(0, 120));
		find(R.id.Search).performClick();
		sees(R.string.cannotsearch);
		words.setText("");
		assertFalse(find(R.id.Search).isEnabled());
		assertFalse(find(R.id.Voice).isEnabled());
		words.setText("书中");
		find(R.id.Search).performClick();
		// A short word starts DictEntryView with the word under DreyeSearchKey and DreyeId 1, and
		// the select dialog closes.
		Intent dict = shadowOf(r.page).getNextStartedActivity();
		assertEquals("com.evmelin.dreye.DictEntryView", dict.getComponent().getClassName());
		assertEquals("书中", dict.getStringExtra("DreyeSearchKey"));
		assertEquals("1", dict.getStringExtra("DreyeId"));
		assertFalse(r.page.isSubDialogShowing());

		// The first back only leaves select mode, and the second finishes the page.
		r.key(KeyEvent.KEYCODE_BACK);
		assertFalse(r.view.isSelectMode());
		assertFalse(r.page.isFinishing());
		r.key(KeyEvent.KEYCODE_BACK);
		assertTrue(r.page.isFinishing());
		// BookRoom's loading frame stays visible after the reader finishes and is hidden once a
		// cancelled result comes back.
		View loading = (View) r.room.findViewById(R.id.LoadingFrame).getParent();
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(r.room).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, loading.getVisibility());

		// A fresh open leaves through the exit_reader menu item.
		Reader again = Reader.open(path);
		again.menu(R.string.exit_reader);
		assertTrue(again.page.isFinishing());
	}
}
