/*
 * Covers the settings page, the about page and the reader's settings dialog. On the settings page,
 * each choice must be saved to ParamterShared at once and reskin the running BookRoom, and the
 * reset button must restore the defaults. The reader tests open a BIG5 book that the store records
 * as GBK, so its text starts garbled. They then change the encoding, font size and skin through
 * the dialog and check what sure and cancel leave in the store, the preferences and the page.
 * Helpers keep the activity they started in room or reader for later lookups.
 */
package com.evmelin.ebookReader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evmelin.dreye.DreCommon;
import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.Constant;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.viewAsBookPaper.BookPage;
import com.evmelin.ebookReader.viewAsBookPaper.PageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The settings page, the about page and the reader's settings dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class SettingsTest {
	/**
	 * Two hundred lines of traditional characters fill several pages, so a larger font visibly
	 * shortens a page.
	 */
	private static final String BOOK = "第一回：宴桃園豪傑三結義，斬黃巾英雄首立功。\n".repeat(200);
	private BookRoom room;
	private BookPage reader;
	/**
	 * Preferences read through the application context, so the test sees what either activity
	 * saved.
	 */
	private final ParamterShared shared = new ParamterShared(RuntimeEnvironment.getApplication());

	@Before
	public void setUp() {
		Device.reset();
	}

	/** Starts BookRoom and opens a bar item's page. */
	private View open(int item) {
		room = Device.launch().get();
		// The menu key shows the bar, whose items use their string resource as view id, so items
		// are found by R.string values.
		room.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		room.findViewById(item).performClick();
		Device.switchPage(room);
		return ((ViewFlipper) room.findViewById(R.id.flipper)).getCurrentView();
	}

	private static int res(Drawable d) {
		// Gives the resource id a drawable was loaded from, so skins are compared by resource.
		return shadowOf(d).getCreatedFromResId();
	}

	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static Dialog click(View v) {
		v.performClick();
		// Idles the main looper so that work posted by the click has run before the latest dialog
		// is taken.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void settingsPageSavesAndAppliesAtOnce() {
		// Skin 2 is saved before the page opens, so the check mark starts on tile 2 while tile 0
		// shows its transparent sample.
		shared.saveSkinIndex(2);
		View page = open(R.string.setting);
		GridView skins = (GridView) page.findViewById(R.id.skin_gallery);
		assertEquals(4, skins.getChildCount());
		assertEquals(R.drawable.right_icon, res(((ImageView) skins.getChildAt(2).findViewWithTag("imageView")).getDrawable()));
		assertEquals(R.drawable.mine_color_transparent, res(((ImageView) skins.getChildAt(0).findViewWithTag("imageView")).getDrawable()));
		// The encoding row is hidden on this page; only the reader's dialog shows it.
		assertEquals(View.GONE, page.findViewById(R.id.EncodeLayout).getVisibility());

		// Choosing skin 3 saves it and reskins at once. Every skinned drawable switches to its _3
		// resource, row 4 of the function list takes the selected background, and the page texts
		// take Constant.SKIN_TEXT_COLOR[3].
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
		// A down and an up 50 ms apart at the centre of tile 1, which the gallery takes as a tap.
		float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		papers.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		papers.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// the gallery scrolls the tile to the middle; the host's clock moves only when told
		for (int i = 0; i < 300 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			// At most 300 tasks, each followed by 16 ms, which is about 4.8 s of device time,
			// before the paper index is read.
			shadowOf(Looper.getMainLooper()).runOneTask();
			SystemClock.sleep(16);
		}
		// The paper index is saved once the gallery settles on tile 1.
		assertEquals(1, shared.getPaperIndex());

		Dialog palette = click(page.findViewById(R.id.text_color_layout));
		GridView colors = (GridView) palette.findViewById(R.id.ColorsView);
		// The palette offers 64 colours; entry 27 is saved as 0xff602040 and painted on the
		// sample.
		assertEquals(64, colors.getAdapter().getCount());
		colors.performItemClick(colors.getChildAt(27), 27, 0);
		assertEquals(0xff602040, shared.getLastModifyFontColor());
		assertEquals(0xff602040, color(page.findViewById(R.id.show_color)));

		View sizeBt = page.findViewById(R.id.font_size_bt);
		Dialog seek = click(sizeBt);
		SeekBar bar = (SeekBar) seek.findViewById(R.id.SeekBar);
		// The bar runs from 0 to 28 and shows progress plus 12. The default 20 sits at progress 8,
		// progress 20 shows 32, 0 gives 12 and 28 gives 40.
		assertEquals(28, bar.getMax());
		assertEquals("20", text(seek, R.id.valueOfSeek));
		bar.setProgress(20);
		assertEquals("32", text(seek, R.id.valueOfSeek));
		seek.findViewById(R.id.bmsure).performClick();
		assertEquals(32, shared.getLastModifyFontSize());
		((SeekBar) click(sizeBt).findViewById(R.id.SeekBar)).setProgress(0);
		// The size set to 0 in the dialog opened just before is never saved, so 32 stays both in
		// the preferences and on the button.
		seek.findViewById(R.id.bmcancel).performClick();
		assertEquals(32, shared.getLastModifyFontSize());
		assertEquals("32", ((TextView) sizeBt).getText().toString());

		seek = click(page.findViewById(R.id.voice_speed_bt));
		bar = (SeekBar) seek.findViewById(R.id.SeekBar);
		// Five speeds, 0 to 4, labelled from the ttsspeed array; sure saves the index and also
		// sets DreCommon.tts_VoiceSpeed.
		assertEquals(4, bar.getMax());
		bar.setProgress(4);
		assertEquals(room.getResources().getStringArray(R.array.ttsspeed)[4], text(seek, R.id.valueOfSeek));
		seek.findViewById(R.id.bmsure).performClick();
		assertEquals(4, shared.getLastModifyVoiceSpeed());
		assertEquals(4, DreCommon.tts_VoiceSpeed);

		// The reset asks first. After the positive button, size 20, black text, speed 2, skin 0
		// and paper 0 are back, and the logo is skin 0's again.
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
		// The about text is aboutinfo formatted with the version 2.0.0.
		assertEquals(room.getString(R.string.aboutinfo, "2.0.0"), about.getText().toString());
	}

	@Test
	public void aSkinIndexPastTheEndFallsBackToTheFirst() {
		// Skin 9 lies past the last of the four skins, so the page and the logo use skin 0.
		shared.saveSkinIndex(9);
		View page = open(R.string.setting);
		assertEquals(Constant.SKIN_TEXT_COLOR[0], ((TextView) page.findViewById(R.id.page_name)).getCurrentTextColor());
		assertEquals(R.drawable.ebook_logo, res(((ImageView) room.findViewById(R.id.LogoView)).getDrawable()));
	}

	/** Opens a BIG5 book that the store says is GBK, then the reader menu's settings dialog. */
	private SettingLayout openReaderSettings() throws Exception {
		String path = Device.book("big5.txt", BOOK, "BIG5");
		room = Device.launch().get();
		// readBook records the book and starts the reader. Only then is the encoding overwritten
		// with GBK, so the reader decodes the BIG5 bytes wrongly.
		room.readBook(path);
		CRDBHelper helper = new CRDBHelper(room);
		helper.setBookEncode(path, "GBK");
		helper.close();
		// The reader is built from the intent that readBook started and is run through its whole
		// start-up.
		reader = Robolectric.buildActivity(BookPage.class, shadowOf(room).getNextStartedActivityForResult().intent)
				.setup().get();
		return readerSettings();
	}

	/** The reader menu's setting item. */
	private SettingLayout readerSettings() {
		reader.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		reader.findViewById(R.string.setting).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's content is the first child of setting_container.
		return (SettingLayout) ((ViewGroup) reader.findViewById(R.id.setting_container)).getChildAt(0);
	}

	private PageView pageView() {
		// The PageView is the first child of the layout set as the reader's content.
		return (PageView) ((ViewGroup) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}

	private void chooseEncode(int entry) {
		// The encoding list opens in a dialog of its own; entry 0 is Auto and entry 2 is BIG5, as
		// the tests show.
		ListView list = (ListView) click(reader.findViewById(R.id.encode_bt)).findViewById(R.id.EncodeList);
		list.performItemClick(list.getChildAt(entry), entry, 0);
	}

	private String storedEncode() {
		CRDBHelper helper = new CRDBHelper(reader);
		// Reads the stored encoding for the file the page shows, then closes the helper so no
		// database handle stays open.
		String encode = helper.getBookEncode(pageView().getFilePath());
		helper.close();
		return encode;
	}

	/**
	 * Native graphics measures text for real, so how much fits on a page depends on the font size
	 * and the decoded characters.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void readerDialogSavesTheEncodingAndRelaysThePages() throws Exception {
		openReaderSettings();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.EncodeLayout).getVisibility());
		assertEquals("GBK", ((TextView) reader.findViewById(R.id.encode_bt)).getText().toString());
		// Read as GBK, the BIG5 bytes don't begin with 第一回.
		assertFalse(pageView().getCurrentText().startsWith("第一回"));
		chooseEncode(2);
		// Sure stores BIG5 for the book, reloads the page with it and closes the dialog.
		reader.findViewById(R.id.bmsure).performClick();
		assertEquals("BIG5", storedEncode());
		assertEquals("BIG5", pageView().getEncode());
		assertTrue(pageView().getCurrentText().startsWith("第一回：宴桃園豪傑三結義"));
		assertFalse(reader.isSubDialogShowing());

		// The number of characters on one page at size 20.
		int spread = pageView().getCurrentText().length();
		readerSettings();
		Dialog seek = click(reader.findViewById(R.id.font_size_bt));
		((SeekBar) seek.findViewById(R.id.SeekBar)).setProgress(28);
		seek.findViewById(R.id.bmsure).performClick();
		// The size dialog's sure saves 40, and the settings dialog's sure lays out the pages
		// again.
		reader.findViewById(R.id.bmsure).performClick();
		assertEquals(40, shared.getLastModifyFontSize());
		// Going from 20 to 40 doubles both the glyph width and the line height, so fewer than half
		// as many characters fit.
		assertTrue(pageView().getCurrentText().length() < spread / 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void entryZeroIsAutoAndOnlyAChangeCounts() throws Exception {
		SettingLayout settings = openReaderSettings();
		// Opening the dialog shows the stored GBK and counts as no change.
		assertFalse(settings.isEncodeChanged());
		assertEquals("GBK", settings.getEncode());
		chooseEncode(0);
		// Auto differs from GBK, so it counts as a change and is stored as the literal "Auto".
		assertTrue(settings.isEncodeChanged());
		assertEquals("Auto", settings.getEncode());
		reader.findViewById(R.id.bmsure).performClick();
		assertEquals("Auto", storedEncode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cancelRestoresWhatWasSavedWhenTheDialogOpened() throws Exception {
		SettingLayout settings = openReaderSettings();
		GridView skins = (GridView) settings.findViewById(R.id.skin_gallery);
		skins.performItemClick(skins.getChildAt(1), 1, 0);
		Dialog seek = click(settings.findViewById(R.id.font_size_bt));
		((SeekBar) seek.findViewById(R.id.SeekBar)).setProgress(0);
		seek.findViewById(R.id.bmsure).performClick();
		chooseEncode(2);
		// Skin and size reach the preferences as soon as they are chosen; the encoding reaches the
		// store only on sure.
		assertEquals(1, shared.getSkinIndex());
		assertEquals(12, shared.getLastModifyFontSize());
		// Cancel restores the skin and size saved when the dialog opened, and the book keeps GBK.
		reader.findViewById(R.id.bmcancel).performClick();
		assertEquals(0, shared.getSkinIndex());
		assertEquals(20, shared.getLastModifyFontSize());
		assertEquals("GBK", storedEncode());
		assertFalse(reader.isSubDialogShowing());
	}
}
