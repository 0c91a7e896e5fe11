/*
 * Opens a book through BookRoom.readBook and builds BookPage from the intent that call started for
 * a result. It then finds PageView and gives it an 800×480 surface by calling the surface
 * callbacks itself. key, menu and touch send input to BookPage and then settle. settle waits for
 * PageView's page-turn thread and runs the main looper for 500 ms, so posted work is done before a
 * test checks. toast reads the text of the latest custom toast.
 */
package com.evmelin.ebookReader.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.viewAsBookPaper.BookPage;
import com.evmelin.ebookReader.viewAsBookPaper.PageView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Opens a book as the program does: BookRoom.readBook starts BookPage for a result, and the reader
 * is built from that intent. Tests using it add ShadowBitmapSurfaceView to their shadows.
 */
public final class Reader {
	public final BookRoom room;
	public final BookPage page;
	public final PageView view;
	public final Intent intent;

	private Reader(BookRoom room, Intent intent) {
		this.room = room;
		this.intent = intent;
		this.page = Robolectric.buildActivity(BookPage.class, intent).setup().get();
		ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
		// PageView is the first child of the first child of the content view.
		view = (PageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	public static Reader open(String path) {
		return open(path, -1);
	}

	/** With a place, the book is first opened once, so that the store has it, then at that place. */
	public static Reader open(String path, int place) {
		BookRoom room = Device.launch().get();
		room.readBook(path);
		// The first readBook puts the book in the store. The second opens it at the place, and the
		// first intent is dropped here so the reader is built from the second.
		if (place >= 0) {
			room.readBook(path, place);
			shadowOf(room).getNextStartedActivityForResult();
		}
		Reader r = new Reader(room, shadowOf(room).getNextStartedActivityForResult().intent);
		SurfaceHolder holder = r.view.getHolder();
		// The host never calls these callbacks. They run here with 800×480, the size of
		// ShadowBitmapSurfaceView's bitmap.
		r.view.surfaceCreated(holder);
		r.view.surfaceChanged(holder, PixelFormat.RGBA_8888, 800, 480);
		return r;
	}

	public void key(int code) {
		// Both down and up are sent, so the key reaches the activity whichever of the two it acts
		// on.
		page.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		page.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		settle();
	}

	/** MENU, then a click on the reader menu's item. */
	public void menu(int item) {
		key(KeyEvent.KEYCODE_MENU);
		page.findViewById(item).performClick();
		settle();
	}

	/** The text of the latest toast (ToastAdapter's: a prompt, then the message). */
	public static String toast() {
		return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText()
				.toString();
	}

	/** A touch through the reader's window: down, optional move, up. */
	public void touch(float x, float y, float toX) {
		long t = SystemClock.uptimeMillis();
		// All three events share one timestamp.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A move is sent only when toX differs, so touch(x, y, x) is a plain tap.
		if (toX != x) {
			page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, toX, y, 0));
		}
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, y, 0));
		settle();
	}

	/** Waits for the page-turn thread to finish its animation. */
	public void settleTurn() {
		long end = System.currentTimeMillis() + 10000;
		// Yields for up to 10 s; if the turn is still playing then, the method returns anyway.
		while (view.getIsPlaying() && System.currentTimeMillis() < end) {
			Thread.yield();
		}
	}

	/** Waits for the page-turn thread to finish its animation, then runs what it posted. */
	public void settle() {
		settleTurn();
		// 500 ms of looper time also runs posts delayed by up to that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
