/*
 * Drives BookRoom's main screen under Robolectric with the licence check shadowed; before each
 * test Device is reset and a fresh room is launched. The tests cover the function list and the
 * flipper whose page it picks, and the bar of other items that the menu key opens. They also cover
 * the exit paths: every way out has to ask first, and only a confirming answer finishes the room.
 */
package com.evmelin.ebookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.ui.AboutPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main menu, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class BookRoomTest {
	private BookRoom room;

	@Before
	public void setUp() {
		Device.reset();
		room = Device.launch().get();
	}

	/**
	 * Called after each click that changes the page or answers a dialog, before the test reads the
	 * flipper or checks isFinishing.
	 */
	private void idle() {
		Device.switchPage(room);
	}

	@Test
	public void theCommonExitDialogsSureExits() {
		// Clicking the view with id 0 in the common dialog must finish the room.
		room.showDialog();
		ShadowDialog.getLatestDialog().findViewById(0).performClick();
		assertTrue(room.isFinishing());
	}

	@Test
	public void rowsSwitchPagesAndTheBarSwitchesOtherPages() {
		ListView list = (ListView) room.findViewById(R.id.function_list);
		assertEquals(5, list.getAdapter().getCount());
		// Each row tags its text view "textView", which is how the name is found.
		assertEquals(room.getString(R.string.homepage),
				((TextView) list.getChildAt(0).findViewWithTag("textView")).getText().toString());

		ViewFlipper flipper = (ViewFlipper) room.findViewById(R.id.flipper);
		View bar = room.findViewById(R.id.other_item_container);
		// The menu key shows the bar.
		room.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.findViewById(R.string.about).performClick();
		idle();
		assertTrue(flipper.getCurrentView() instanceof AboutPage);
		assertEquals(View.GONE, bar.getVisibility());
		// Opening About from the bar selects the R.string.other row and hides the bar again.
		assertEquals(R.string.other, ((FunctionAdapter) list.getAdapter()).getSelectId());
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		assertEquals(room.getString(R.string.homepage), pageName(flipper));

		// Row 4 opens the bar rather than a page.
		list.performItemClick(list.getChildAt(4), 4, 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		list.performItemClick(list.getChildAt(3), 3, 0);
		// Row 3 starts another activity and passes the web home string in its URL extra.
		assertEquals(room.getString(R.string.ebookwebhome),
				shadowOf(room).getNextStartedActivity().getStringExtra("URL"));
	}

	@Test
	public void exitAsksAndOnlyOkExits() {
		room.findViewById(R.id.CloseButton).performClick();
		// Cancelling the close button's question must leave the room open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		room.showDialog();
		Dialog common = ShadowDialog.getLatestDialog();
		// The view with id 1 only dismisses the common dialog; showing the dialog again and
		// clicking 1 a second time checks that the dialog can be reused.
		common.findViewById(1).performClick();
		assertFalse(common.isShowing());
		common.show();
		assertTrue(common.isShowing());
		common.findViewById(1).performClick();
		// back_button asks the same question, and its negative button must not finish the room.
		room.findViewById(R.id.back_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(room.isFinishing());

		// The back key asks as well, and only the positive button finishes the room.
		room.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(room.isFinishing());
	}

	/**
	 * Reads the page_name text of whichever page the flipper shows at the moment.
	 */
	private static String pageName(ViewFlipper flipper) {
		return ((TextView) flipper.getCurrentView().findViewById(R.id.page_name)).getText().toString();
	}
}
