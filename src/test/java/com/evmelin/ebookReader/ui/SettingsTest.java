package com.evmelin.ebookReader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evmelin.dreye.DreCommon;
import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.util.ParamterShared;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings page (J13), the about page (J16) and the reader's settings dialog (J9). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class SettingsTest {
	private BookRoom room;
	private final ParamterShared shared = new ParamterShared(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		Device.reset();
	}

	/** Starts BookRoom and opens a bar item's page. */
	private View open(int item) {
		room = Device.launch().get();
		room.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		room.findViewById(item).performClick();
		Device.switchPage(room);
		return ((ViewFlipper) room.findViewById(R.id.flipper)).getCurrentView();
	}

	private static int res(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static Dialog click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void settingsPageSavesAndAppliesAtOnce() {
		shared.saveSkinIndex(2);
		View page = open(R.string.setting);
		GridView skins = (GridView) page.findViewById(R.id.skin_gallery);
		assertEquals(4, skins.getChildCount());
		assertEquals(R.drawable.right_icon, res(((ImageView) skins.getChildAt(2).findViewWithTag("imageView")).getDrawable()));
		assertEquals(R.drawable.mine_color_transparent, res(((ImageView) skins.getChildAt(0).findViewWithTag("imageView")).getDrawable()));
		assertEquals(View.GONE, page.findViewById(R.id.EncodeLayout).getVisibility());

		skins.performItemClick(skins.getChildAt(3), 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, shared.getSkinIndex());
		assertEquals(R.drawable.ebook_logo_3, res(((ImageView) room.findViewById(R.id.LogoView)).getDrawable()));
		assertEquals(R.drawable.top_bg_left_3, res(room.findViewById(R.id.list_container).getBackground()));
		assertEquals(R.drawable.top_bg_3, res(room.findViewById(R.id.sub_pages_container).getBackground()));
		assertEquals(R.drawable.mark_arrow_3, res(room.findViewById(R.id.MarkArrow).getBackground()));
		assertEquals(R.drawable.list_item_selected_bg_3, res(((ViewGroup) room.findViewById(R.id.function_list)).getChildAt(4).getBackground()));
		assertEquals(R.drawable.tip_frame_3, res(room.findViewById(R.id.LoadingFrame).getBackground()));
		assertEquals(R.drawable.menu_frame_3, res(((ViewGroup) room.findViewById(R.id.other_item_container)).getChildAt(0).getBackground()));
		assertEquals(Constant.SKIN_TEXT_COLOR[3], ((TextView) page.findViewById(R.id.page_name)).getCurrentTextColor());
		assertEquals(Constant.SKIN_TEXT_COLOR[3], ((TextView) page.findViewById(R.id.FontSettingName)).getCurrentTextColor());
		assertEquals(R.drawable.right_icon, res(((ImageView) skins.getChildAt(3).findViewWithTag("imageView")).getDrawable()));

		Gallery papers = (Gallery) page.findViewById(R.id.paper_gallery);
		View tile = papers.getChildAt(1);
		float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		papers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		papers.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// the gallery scrolls the tile to the middle; the host's clock moves only when told
		for (int i = 0; i < 300 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			SystemClock.sleep(16);
		}
		assertEquals(1, shared.getPaperIndex());

		Dialog palette = click(page.findViewById(R.id.text_color_layout));
		GridView colors = (GridView) palette.findViewById(R.id.ColorsView);
		assertEquals(64, colors.getAdapter().getCount());
		colors.performItemClick(colors.getChildAt(27), 27, 0);
		assertEquals(0xff602040, shared.getLastModifyFontColor());
		assertEquals(0xff602040, color(page.findViewById(R.id.show_color)));

		View sizeBt = page.findViewById(R.id.font_size_bt);
		Dialog seek = click(sizeBt);
		SeekBar bar = (SeekBar) seek.findViewById(R.id.SeekBar);
		assertEquals(28, bar.getMax());
		assertEquals("20", text(seek, R.id.valueOfSeek));
		bar.setProgress(20);
		assertEquals("32", text(seek, R.id.valueOfSeek));
		seek.findViewById(R.id.bmsure).performClick();
		assertEquals(32, shared.getLastModifyFontSize());
		((SeekBar) click(sizeBt).findViewById(R.id.SeekBar)).setProgress(0);
		seek.findViewById(R.id.bmcancel).performClick();
		assertEquals(32, shared.getLastModifyFontSize());
		assertEquals("32", ((TextView) sizeBt).getText().toString());

		seek = click(page.findViewById(R.id.voice_speed_bt));
		bar = (SeekBar) seek.findViewById(R.id.SeekBar);
		assertEquals(4, bar.getMax());
		bar.setProgress(4);
		assertEquals(room.getResources().getStringArray(R.array.ttsspeed)[4], text(seek, R.id.valueOfSeek));
		seek.findViewById(R.id.bmsure).performClick();
		assertEquals(4, shared.getLastModifyVoiceSpeed());
		assertEquals(4, DreCommon.tts_VoiceSpeed);

		page.findViewById(R.id.PageButton2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, shared.getLastModifyFontSize());
		assertEquals(0xff000000, shared.getLastModifyFontColor());
		assertEquals(2, shared.getLastModifyVoiceSpeed());
		assertEquals(0, shared.getSkinIndex());
		assertEquals(0, shared.getPaperIndex());
		assertEquals(R.drawable.ebook_logo, res(((ImageView) room.findViewById(R.id.LogoView)).getDrawable()));
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void aboutPageShowsTheVersion() {
		ViewGroup page = (ViewGroup) open(R.string.about);
		TextView about = (TextView) ((ViewGroup) page.findViewById(R.id.page_container)).getChildAt(0);
		assertEquals(room.getString(R.string.aboutinfo, "2.0.0"), about.getText().toString());
	}

	@Test
	public void aSkinIndexPastTheEndFallsBackToTheFirst() {
		shared.saveSkinIndex(9);
		View page = open(R.string.setting);
		assertEquals(Constant.SKIN_TEXT_COLOR[0], ((TextView) page.findViewById(R.id.page_name)).getCurrentTextColor());
		assertEquals(R.drawable.ebook_logo, res(((ImageView) room.findViewById(R.id.LogoView)).getDrawable()));
	}
}
