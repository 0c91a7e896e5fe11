/*
 * Drives OnlineReader, the in-app browser started from BookRoom, against a BookServer. Each test
 * launches BookRoom and builds the reader from the intent BookRoom started. It then hands URLs
 * straight to the WebView's client through tap, because the host WebView loads nothing. Downloads
 * finish off the main thread, so finish and the progress loop poll while idling the main looper.
 * Files prefixed j20_ in the download folder are removed before and after each test, so no result
 * carries over.
 */
package com.evmelin.ebookReader.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.util.CRDBHelper;
import com.evmelin.ebookReader.viewAsBookPaper.BookPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/** The web reader, started from BookRoom behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class OnlineReaderTest {
	/**
	 * Every download lands here. The tests' own files all start with j20_, so clean removes only
	 * those.
	 */
	private static final String DOWNLOAD = "/sdcard/dreye/eBook/download/";
	private BookRoom room;
	private OnlineReader reader;
	private WebView web;
	private WebViewClient client;
	private BookServer server;
	private byte[] book;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		clean();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new BookServer();
		// The body is text encoded as GBK, and each download's file is compared with it byte for
		// byte.
		book = "第一章 雨夜。他推开窗，看见远处的灯火一盏一盏地熄灭了。\n".repeat(8).getBytes("GBK");
		room = Device.launch().get();
	}

	@After
	public void tearDown() {
		server.stop();
		clean();
	}

	private static void clean() {
		// listFiles returns null when the folder is missing, hence the empty-array guard below.
		File[] files = new File(DOWNLOAD).listFiles((dir, name) -> name.startsWith("j20_"));
		for (File f : files == null ? new File[0] : files) {
			f.delete();
		}
	}

	/** Starts the reader with the intent BookRoom started. */
	private void open() {
		// The reader is built from the latest intent BookRoom recorded, so open must follow the
		// click that starts it.
		reader = Robolectric.buildActivity(OnlineReader.class, shadowOf(room).getNextStartedActivity())
				.setup().get();
		// The WebView is taken as the first child of its container rather than found by id.
		web = (WebView) ((ViewGroup) reader.findViewById(R.id.WebContainer)).getChildAt(0);
		client = shadowOf(web).getWebViewClient();
	}

	private void openFromList() {
		ListView list = (ListView) room.findViewById(R.id.function_list);
		// Row 3 of the function list starts the reader on the ebook home page, as the first test
		// checks.
		list.performItemClick(list.getChildAt(3), 3, 0);
		open();
	}

	/** Taps a link as the WebView hands it on; returns the dialog then showing. */
	private AlertDialog tap(String url) {
		// True means the client handled the link itself (a download, a question or a refusal)
		// instead of letting the WebView navigate.
		assertTrue(client.shouldOverrideUrlLoading(web, url));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits until the download behind the progress dialog ends; returns the dialog shown next. */
	private static AlertDialog finish() throws InterruptedException {
		// The loop ends once the latest dialog is no longer a showing ProgressDialog. The 10 s
		// limit fails the test instead of letting it hang.
		for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog()
				instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			// Idling runs what the download thread posted to the main looper, such as closing the
			// progress dialog and showing the next one.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling after the click runs whatever the button's handler posted before the caller
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertReaderOpened(String path) {
		// A finished download starts BookPage for a result, and BookRoom records the file as its
		// last book.
		assertEquals(BookPage.class.getName(),
				shadowOf(reader).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(path, room.getLastBook());
	}

	@Test
	public void aTxtLinkDownloadsAndOpensInTheReader() throws Exception {
		openFromList();
		assertEquals(room.getString(R.string.ebookwebhome), shadowOf(web).getLastLoadedUrl());
		// A .txt link shows a progress dialog at once.
		assertTrue(tap(server.put("/books/j20_a.txt", book, book.length)) instanceof ProgressDialog);
		AlertDialog ask = finish();
		String path = DOWNLOAD + "j20_a.txt";
		// The dialog shown after the download names the saved path, and its positive button opens
		// the book.
		assertTrue(shadowOf(ask).getMessage().toString().contains(path));
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(book, Files.readAllBytes(Paths.get(path)));
		assertReaderOpened(path);
	}

	@Test
	public void buttonsFollowTheHistoryAndSetThePage() {
		room.findViewById(R.id.community_layout).performClick();
		open();
		ShadowWebView page = shadowOf(web);
		// next is a second page under the home URL, used to build a two-entry history.
		String home = room.getString(R.string.webhome), next = home + "next.html";
		assertEquals(home, page.getLastLoadedUrl());
		View back = reader.findViewById(R.id.BackButton), forward = reader.findViewById(R.id.ForwardButton);
		// The shadow WebView keeps no history of its own. The test therefore pushes entries and
		// reports each page as finished, which is when the reader updates its buttons.
		page.pushEntryToHistory(home);
		client.onPageFinished(web, home);
		assertFalse(back.isEnabled() || forward.isEnabled());

		// A plain page link is left for the WebView to load, so the client returns false.
		assertFalse(client.shouldOverrideUrlLoading(web, next));
		page.pushEntryToHistory(next);
		client.onPageFinished(web, next);
		assertTrue(back.isEnabled() && !forward.isEnabled());
		assertEquals(web.getTitle(), ((TextView) reader.findViewById(R.id.WebPageName)).getText().toString());
		back.performClick();
		client.onPageFinished(web, home);
		assertTrue(!back.isEnabled() && forward.isEnabled());
		assertEquals(home, web.getOriginalUrl());
		forward.performClick();
		assertEquals(next, web.getOriginalUrl());

		reader.findViewById(R.id.ReloadButton).performClick();
		assertEquals(1, page.getReloadInvocations());
		reader.findViewById(R.id.HomeButton).performClick();
		assertEquals(room.getString(R.string.ebookwebhome), page.getLastLoadedUrl());
		// Each FontButton press steps the text size from NORMAL to LARGER, then LARGEST, then back
		// to NORMAL.
		for (WebSettings.TextSize size : new WebSettings.TextSize[] { WebSettings.TextSize.LARGER,
				WebSettings.TextSize.LARGEST, WebSettings.TextSize.NORMAL }) {
			reader.findViewById(R.id.FontButton).performClick();
			assertEquals(size, web.getSettings().getTextSize());
		}
		reader.findViewById(R.id.CloseButton).performClick();
		assertTrue(reader.isFinishing());
	}

	@Test
	public void theFileNameIsTakenAfterTheLastSlashOrQuestionMarkAndMediaLinksAreRefused() throws Exception {
		openFromList();
		// For "/get?j20_q.txt", the last "?" comes after the last "/", giving j20_q.txt. For
		// "/get?dir/j20_s.txt", the last "/" comes later, giving j20_s.txt.
		tap(server.put("/get?j20_q.txt", book, book.length));
		finish();
		tap(server.put("/get?dir/j20_s.txt", book, book.length));
		finish();
		assertTrue(new File(DOWNLOAD + "j20_q.txt").isFile() && new File(DOWNLOAD + "j20_s.txt").isFile());
		// These types are handled without any download: a toast ending in downloadnull appears,
		// and its text sits in the first child of its custom view.
		for (String type : new String[] { ".apk", ".mp4", ".rar" }) {
			assertTrue(client.shouldOverrideUrlLoading(web, server.put("/j20_m" + type, book, book.length)));
			TextView text = (TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0);
			assertTrue(text.getText().toString().endsWith(room.getString(R.string.downloadnull)));
		}
	}

	@Test
	public void anExistingBookIsOpenedAtItsPlaceOrReplaced() throws Exception {
		openFromList();
		String path = DOWNLOAD + "j20_c.txt", url = server.put("/j20_c.txt", book, book.length);
		tap(url);
		click(finish(), DialogInterface.BUTTON_POSITIVE);
		assertReaderOpened(path);
		CRDBHelper db = new CRDBHelper(room);
		// A stored place of 120 tells a kept book (place unchanged) apart from a replaced one
		// (place back to 0).
		db.updateBookLastViewPoint(path, 120);
		db.close();
		byte[] newer = "第二版：全书重排。\n".repeat(8).getBytes("GBK");
		// The same URL now serves different bytes.
		server.put("/j20_c.txt", newer, newer.length);

		// A link to a book already on disk asks first. NEGATIVE and NEUTRAL both leave the file as
		// it was, and NEUTRAL opens it at its stored place.
		click(tap(url), DialogInterface.BUTTON_NEGATIVE);
		click(tap(url), DialogInterface.BUTTON_NEUTRAL);
		assertReaderOpened(path);
		assertArrayEquals(book, Files.readAllBytes(Paths.get(path)));
		assertEquals(120, db.queryBookLastViewPoint(path));
		db.close();

		// POSITIVE downloads again: the new bytes replace the file and the stored place is reset
		// to 0.
		click(tap(url), DialogInterface.BUTTON_POSITIVE);
		click(finish(), DialogInterface.BUTTON_POSITIVE);
		assertReaderOpened(path);
		assertArrayEquals(newer, Files.readAllBytes(Paths.get(path)));
		assertEquals(0, db.queryBookLastViewPoint(path));
		db.close();
	}

	@Test
	public void backStopsTheDownloadForGoodEvenOnceAnotherOneStarts() throws Exception {
		openFromList();
		// A latch of 1 holds every response after its first half until countDown, keeping this
		// download in progress.
		server.gate = new CountDownLatch(1);
		ProgressDialog progress = (ProgressDialog) tap(server.put("/j20_g.txt", book, book.length));
		// Waits until the first half has arrived and progress is above 0, so Back interrupts a
		// download that is really under way.
		for (long end = System.currentTimeMillis() + 10000; progress.getProgress() == 0; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		progress.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// After Back, the dialog is gone and no partial file is left behind.
		assertFalse(progress.isShowing() || new File(DOWNLOAD + "j20_g.txt").exists());
		// The next link asks whether to overwrite a book kept from before while the rest of the
		// stopped download comes in: that download must neither write nor report.
		Files.write(Paths.get(DOWNLOAD + "j20_h.txt"), book);
		AlertDialog cover = tap(server.put("/j20_h.txt", book, book.length));
		// Releasing the latch lets the stopped download's second half arrive while the overwrite
		// question is showing.
		server.gate.countDown();
		// Idles for a full second so anything the stopped download posts would have run.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The overwrite dialog must still be the latest one and showing, so the stopped download
		// neither replaced it nor reported.
		assertTrue(cover == ShadowAlertDialog.getLatestAlertDialog() && cover.isShowing());
	}

	@Test
	public void refusedNamesShortDownloadsAndNoCardOrNetworkFail() throws Exception {
		openFromList();
		String fail = room.getString(R.string.downloadfail);
		// Declaring twice the real length makes the server close the connection early. The short
		// download must end in the downloadfail toast.
		tap(server.put("/j20_short.txt", book, book.length * 2));
		finish();
		assertEquals(fail, ShadowToast.getTextOfLatestToast());

		// The name is taken after the last "/", so a ".." cannot reach it from a URL; a link in the
		// folder that leads out of it is the name the same canonical check refuses.
		Path outside = Files.write(Paths.get(System.getProperty("java.io.tmpdir"), "j20_outside.txt"), book);
		Files.createSymbolicLink(Paths.get(DOWNLOAD + "j20_link.txt"), outside);
		// The refusal comes from the canonical path of the symbolic link leading out of the
		// folder. It is the second toast, again downloadfail, and no download runs.
		assertTrue(client.shouldOverrideUrlLoading(web, server.put("/j20_link.txt", "new".getBytes(), 3)));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(fail, ShadowToast.getTextOfLatestToast());
		// The file the link points to keeps its old bytes.
		assertArrayEquals(book, Files.readAllBytes(outside));
		Files.delete(outside);

		String url = server.put("/j20_d.txt", book, book.length);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage removed, the tap shows the no-card dialog instead of downloading.
		assertEquals(room.getString(R.string.nosdcardmessage), shadowOf(tap(url)).getMessage().toString());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, the tap shows the no-network dialog, and nothing is written.
		assertEquals(room.getString(R.string.nonetmessage), shadowOf(tap(url)).getMessage().toString());
		assertFalse(new File(DOWNLOAD + "j20_d.txt").exists());
	}
}
