/*
 * Writes books in several encodings with Device.book, opens them at chosen byte offsets through
 * Reader.open, and checks what PageView reports. It tests where a saved place inside a multi-byte
 * character lands, how getNowPercent and isEnded behave at the head and the end, and how
 * jumpToPercent behaves when the same percent is asked twice and on a book too short to move in.
 */
package com.evmelin.ebookReader.viewAsBookPaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import java.io.File;

/** PageView's rules for places, encodings and percents, as its public calls show them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowCheckMachineCode.class, ShadowBitmapSurfaceView.class },
		instrumentedPackages = "com.evmelin.dreye")
public class PageViewTest {
	private static final String HEAD = "Chapter 1\n";
	private static final String SIMPLIFIED = "书中自有黄金屋，书中自有颜如玉。我们的国家是这样的。\n";
	private static final String TRADITIONAL = "書中自有黃金屋，書中自有顏如玉。我們的國家是這樣的。\n";

	@Before
	public void setUp() {
		Device.reset();
	}

	// Joins n copies of s by replacing the n NUL characters of a blank string.
	private static String repeat(String s, int n) {
		return new String(new char[n]).replace("\0", s);
	}

	@Test
	public void aPlaceInsideACharacterMovesToItsBoundaryInEachEncoding() throws Exception {
		// { charset, body, lines, saved place, where it lands }; the BIG5 book is shorter than the
		// 1000 bytes its encoding is guessed from
		Object[][] books = { { "GBK", SIMPLIFIED, 40, 13, 12 }, { "UTF-8", SIMPLIFIED, 40, 11, 13 },
				{ "UTF-16", SIMPLIFIED, 40, 25, 24 }, { "BIG5", TRADITIONAL, 3, 13, 12 } };
		// Worked cases: in GBK HEAD takes bytes 0 to 9 and each character two bytes, so 13 falls
		// inside the character at 12 and moves back to 12. UTF-8 characters start at 10 and 13, so
		// 11 moves on to 13. In UTF-16 the two-byte mark and HEAD fill bytes 0 to 21, characters
		// sit at 22 and 24, and 25 moves back to 24.
		for (Object[] b : books) {
			String body = repeat((String) b[1], (Integer) b[2]);
			String path = Device.book(b[0] + ".txt", HEAD + body, (String) b[0]);
			PageView v = Reader.open(path, (Integer) b[3]).view;
			assertEquals(b[0].toString(), b[4], v.getCurrentOffset());
			// Every landing place is the body's second character, so the text shown must start at
			// body index 1.
			assertTrue(b[0].toString(), v.getCurrentText().startsWith(body.substring(1, 30)));
		}
	}

	@Test
	public void thePercentIsZeroAtTheHeadAndHundredAtTheEnd() throws Exception {
		String path = Device.book("gbk.txt", repeat(SIMPLIFIED, 200), "GBK");
		int size = (int) new File(path).length();
		// Offsets 0, half the size and 10 bytes short of the end must give 0, 50 and 100, and near
		// the end the view counts as ended.
		assertEquals(0, Reader.open(path, 0).view.getNowPercent());
		assertEquals(50, Reader.open(path, size / 2).view.getNowPercent());
		PageView end = Reader.open(path, size - 10).view;
		assertTrue(end.isEnded());
		assertEquals(100, end.getNowPercent());
	}

	@Test
	public void jumpToPercentKeepsToItsBounds() throws Exception {
		String path = Device.book("gbk.txt", repeat(SIMPLIFIED, 200), "GBK");
		Reader r = Reader.open(path);
		// Asking for 100 and then 50, each twice, must leave the offset where the first request
		// put it, so a repeated percent does not move the page.
		r.view.jumpToPercent(100);
		r.settle();
		int last = r.view.getCurrentOffset();
		assertTrue(r.view.isEnded());
		r.view.jumpToPercent(100);
		r.settle();
		assertEquals(last, r.view.getCurrentOffset());
		r.view.jumpToPercent(50);
		r.settle();
		int middle = r.view.getCurrentOffset();
		assertEquals(50, r.view.getNowPercent());
		r.view.jumpToPercent(50);
		r.settle();
		assertEquals(middle, r.view.getCurrentOffset());

		// The short book stays at offset 0 after a jump to 50 and reports 100.
		Reader small = Reader.open(Device.book("small.txt", repeat("短篇。\n", 20), "GBK"));
		small.view.jumpToPercent(50);
		small.settle();
		assertEquals(0, small.view.getCurrentOffset());
		assertEquals(100, small.view.getNowPercent());
	}
}
