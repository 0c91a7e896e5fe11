/*
 * Prepares the fixed folders the app reads and writes and starts BookRoom from a launcher intent.
 * Tests call reset before launch, so each run starts with no book database and an empty test book
 * folder. book writes files there for a test to open. switchPage and restartRequeries stand in for
 * two things the host does not do: finishing the flipper's in-animation, and requerying managed
 * cursors as a restart would.
 */
package com.evmelin.ebookReader.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewFlipper;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/** The device's fixed folders, made afresh for each test, and the start of the program. */
public final class Device {
	/**
	 * Path of the book store; reset deletes it together with its -journal file.
	 */
	public static final String DATABASE = "/dreye/dict/Database/ebookReader.db";
	public static final String EBOOK = "/dreye/eBook";

	private Device() {
	}

	/** Makes the folders the code uses and removes the book store and the books of earlier tests. */
	public static void reset() {
		// mkdirs does nothing for folders that already exist.
		for (String dir : new String[] { "/dreye/dict/Database", EBOOK, "/dreye/dict/TTS",
				"/sdcard/dreye/eBook/download" }) {
			new File(dir).mkdirs();
		}
		new File(DATABASE).delete();
		new File(DATABASE + "-journal").delete();
		// The test folder is removed recursively and made again empty, so books from earlier tests
		// never show.
		delete(new File(EBOOK, "test"));
		new File(EBOOK, "test").mkdirs();
	}

	/** Writes a book under /dreye/eBook/test and returns its path. */
	public static String book(String name, String text, String charset) throws IOException {
		// Encoding in the named charset, such as GBK, lets a test choose the exact bytes on disk.
		return book(name, text.getBytes(Charset.forName(charset)));
	}

	public static String book(String name, byte[] bytes) throws IOException {
		File f = new File(EBOOK + "/test", name);
		// Making the parent first allows names that contain subfolders.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f.getPath();
	}

	/** Starts BookRoom from the manifest's launcher intent, as the phone would. */
	public static ActivityController<BookRoom> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.evmelin.ebookReader", "com.evmelin.ebookReader.BookRoom");
		// setup takes the activity through create, start and resume, so the returned activity is
		// already showing.
		return Robolectric.buildActivity(BookRoom.class, intent).setup();
	}

	/**
	 * Runs the posted page switch, then plays the flipper's in-animation to its end: the host's
	 * ViewFlipper shows the page at once and plays no animation, so its listener would never hear
	 * the end that lets BookRoom switch again.
	 */
	public static void switchPage(BookRoom room) {
		// The first idle runs the posted page switch, which sets the in-animation.
		shadowOf(Looper.getMainLooper()).idle();
		Animation in = ((ViewFlipper) room.findViewById(R.id.flipper)).getInAnimation();
		if (in != null && !in.hasEnded()) {
			Transformation t = new Transformation();
			// The call at time 0 fixes the start. The call at start plus the duration hint passes
			// the end, which tells the listener the animation ended.
			in.getTransformation(0, t);
			in.getTransformation(in.computeDurationHint(), t);
		}
		// The second idle runs whatever the end listener posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What a restart does to the cursors an activity manages: requeries each, failing on a closed one. */
	public static boolean restartRequeries(Activity activity) {
		for (Cursor c : shadowOf(activity).getManagedCursors()) {
			// requery returns false on a closed cursor, and one failure decides the result.
			if (!c.requery()) {
				return false;
			}
		}
		return true;
	}

	private static void delete(File f) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
