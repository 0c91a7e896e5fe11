/*
 * Starts BookRoom the way the launcher does and checks both outcomes of the licence check. With
 * the real check, the activity shows a refusal toast and finishes. With ShadowCheckMachineCode
 * installed, it stays open with one function row per entry of Constant.FUNCTION_NAMES and the
 * flipper on HomePage. The second test also draws the whole window into a bitmap and writes it as
 * a PNG, printing the row labels and file path for a person to look at.
 */
package com.evmelin.ebookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.ui.HomePage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (README): BookRoom from the launcher intent, first as installed, then behind
 * the licence check; the main screen is saved to target/start/bookroom.png and its rows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		// Each launch must see the same folders and no book store; otherwise data from an earlier
		// test would change what BookRoom loads.
		Device.reset();
	}

	@Test
	public void asInstalledTheLicenceCheckRefuses() {
		BookRoom room = Device.launch().get();
		// Refusal shows only as this toast text and as the activity finishing, so both are
		// checked.
		assertEquals(room.getString(R.string.notmatch3), ShadowToast.getTextOfLatestToast());
		assertTrue(room.isFinishing());
		// A refused start must leave no file at this path.
		assertFalse(new File("/data/anr/abus").exists());
	}

	/**
	 * NATIVE graphics mode lets draw() below produce real pixels. instrumentedPackages makes the
	 * com.evmelin.dreye classes shadowable, so the licence shadow takes effect.
	 */
	@Test
	@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void behindTheCheckTheMainMenuShows() throws Exception {
		BookRoom room = Device.launch().get();
		assertFalse(room.isFinishing());
		ListView list = (ListView) room.findViewById(R.id.function_list);
		StringBuilder rows = new StringBuilder();
		// Only the rows laid out as children are read, so the count check below also asserts that
		// every function row was laid out.
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's label is found by its view tag "textView", not by an id.
			rows.append(((TextView) list.getChildAt(i).findViewWithTag("textView")).getText()).append(' ');
		}
		System.out.println("BookRoom rows: " + rows);
		assertEquals(Constant.FUNCTION_NAMES.length, list.getChildCount());
		assertTrue(((ViewFlipper) room.findViewById(R.id.flipper)).getCurrentView() instanceof HomePage);

		View screen = room.getWindow().getDecorView();
		// The bitmap takes the decor view's size from the layout that setup already ran.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File("target/start/bookroom.png");
		// Creates the output folder on the first run; opening the stream would fail without it.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The PNG format is lossless and ignores the quality argument.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("BookRoom screen saved: " + png.getAbsolutePath());
	}
}
