/*
 * Drives reading aloud in a reader opened on a GBK book of three sentences, with about 40 blank
 * lines before the third, and records through ShadowDreTTSRecorder what reaches the speech engine.
 * speak steps the main looper while the page reports that it is reading, so that each WAV written
 * by DreTTS and played by the shadow MediaPlayer ends and the next chunk starts. The tests cover
 * reading the whole book from the menu, the keys that stop reading, how the select dialog splits
 * text into chunks, and DreCommon.parseTTS.
 */
package com.evmelin.ebookReader.viewAsBookPaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import com.evmelin.dreye.DreCommon;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.Reader;
import com.evmelin.ebookReader.testsupport.ShadowBitmapSurfaceView;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.testsupport.ShadowDreTTSRecorder;
import com.evmelin.ebookReader.util.ParamterShared;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** Read aloud: the reader's spread, chunk by chunk, through DreCommon and the engine. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { ShadowCheckMachineCode.class, ShadowBitmapSurfaceView.class, ShadowDreTTSRecorder.class },
		instrumentedPackages = "com.evmelin.dreye")
public class ReadAloudTest {
	private Reader r;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		// The recorded texts, WAV files and parameters are static, so they are cleared before each
		// test.
		ShadowDreTTSRecorder.clear();
		// The host's MediaPlayer plays only what it is told of: each WAV lasts 100 ms here.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DreCommon.ttsPath), new ShadowMediaPlayer.MediaInfo(100, 0));
		// The speed is saved before the reader opens, and the first test expects the value 4 to
		// reach the engine as parameter 1282 set to 16383.
		new ParamterShared(RuntimeEnvironment.getApplication()).saveModifyVoiceSpeed(4);
		// The blank lines push the third sentence past the first page, so reading it needs a page
		// turn.
		r = Reader.open(Device.book("aloud.txt", "第一句。\n第二句。\n" + repeat("\n", 40) + "第三句。\n", "GBK"));
	}

	private static String repeat(String s, int n) {
		return new String(new char[n]).replace("\0", s);
	}

	/** Steps the main looper a task at a time while the reader speaks, the clock 20 ms on each step. */
	private void speak() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The loop is capped at 2000 steps, 40 simulated seconds, so a reader that never stops
		// ends the loop instead of hanging it.
		for (int i = 0; i < 2000 && (r.page.getIsReading() || r.page.getIsReadingAll()); i++) {
			r.settleTurn();
			// Each step moves the clock 20 ms, so a 100 ms WAV ends within a few steps.
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20);
			looper.runOneTask();
		}
	}

	private void press(int key) {
		// Sends only the key-down event, with no key-up.
		r.page.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	@Test
	public void aPageIsReadChunkByChunkThenThePageTurnsAndReadingStopsAtTheEnd() {
		// The menu key opens the menu, and its ttsvoice item starts reading the whole book.
		press(KeyEvent.KEYCODE_MENU);
		r.page.findViewById(R.string.ttsvoice).performClick();
		speak();
		assertEquals(Arrays.asList("第一句。", "第二句。", "第三句。"), ShadowDreTTSRecorder.texts);
		// Each WAV must be longer than 44 bytes, the size of a PCM WAV header, so some audio data
		// was written.
		for (long wav : ShadowDreTTSRecorder.wavs) {
			assertTrue(wav > 44);
		}
		// 16383 is the top of the speed parameter's range, reached from the saved speed 4.
		assertEquals(16383, (int) ShadowDreTTSRecorder.params.get(1282));
		assertEquals(11, (int) ShadowDreTTSRecorder.params.get(1280));
		// The place has moved past 0, so the page turned to reach the third sentence, and
		// reading-all is off again after the end.
		assertTrue(r.view.getCurrentOffset() > 0);
		assertFalse(r.page.getIsReadingAll());
	}

	@Test
	public void menuKeysAndTtsvoiceStopReading() {
		// Key 98 starts reading, and each of menu, 98 again, right and back must stop it; back,
		// the last, also finishes the page, which is checked after the loop.
		int[] stops = { KeyEvent.KEYCODE_MENU, 98, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK };
		for (int stop : stops) {
			press(98);
			assertTrue(r.page.getIsReading());
			press(stop);
			r.settleTurn();
			assertFalse(r.page.getIsReading());
		}
		assertTrue(r.page.isFinishing());
	}

	@Test
	public void theSelectDialogReadsItsTextInChunks() {
		// Enters select mode, selects across the start of the first line, and then a second touch
		// opens the select dialog holding the selected words.
		r.menu(R.string.select_word);
		r.touch(50, 40, 130);
		r.touch(60, 40, 60);
		EditText words = (EditText) r.page.findViewById(R.id.selected_text);
		Button voice = (Button) r.page.findViewById(R.id.Voice);
		// Each row is the typed text followed by the chunks the engine must get, in order: a
		// newline stays with the text before it, a change between Chinese and Latin starts a
		// chunk, a comma or full stop ends one but not the point in 3.14, and long runs are cut
		// after 101 Chinese or 301 Latin characters.
		String[][] cases = { { "你好\n世界", "你好\n", "世界" }, { "中文English", "中文", "English" },
				{ "abc中文", "abc", "中文" }, { "Hi,中文", "Hi,", "中文" }, { "Hi, you", "Hi,", " you" },
				{ "3.14 is pi.", "3.14 is pi." }, { "你好，世界。", "你好，", "世界。" },
				{ repeat("书", 150), repeat("书", 101), repeat("书", 49) },
				{ repeat("a", 400), repeat("a", 301), repeat("a", 99) } };
		for (String[] c : cases) {
			ShadowDreTTSRecorder.clear();
			words.setText(c[0]);
			voice.performClick();
			// While speaking, the Voice button shows stoptts, and it goes back to ttsvoice when
			// done.
			assertEquals(r.page.getString(R.string.stoptts), voice.getText().toString());
			speak();
			assertEquals(c[0], Arrays.asList(c).subList(1, c.length), ShadowDreTTSRecorder.texts);
			assertEquals(r.page.getString(R.string.ttsvoice), voice.getText().toString());
		}
	}

	@Test
	public void parseTTSTellsChineseFromLatinAndDigitsKeepTheLastAnswer() {
		// parseTTS keeps state: digits alone repeat the previous answer, true after 中文 and false
		// after read 2024.
		assertTrue(DreCommon.parseTTS("中文"));
		assertTrue(DreCommon.parseTTS("2024"));
		assertFalse(DreCommon.parseTTS("read 2024"));
		assertFalse(DreCommon.parseTTS("2024"));
	}
}
