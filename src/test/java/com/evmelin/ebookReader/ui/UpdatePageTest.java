/*
 * Runs the update page against an UpdateService started in this JVM. The page asks the service for
 * the latest release, compares versions and shows the details. On Update it downloads the apk into
 * /sdcard when storage is mounted, otherwise into /dreye/dict, then starts its install. The
 * service's hold and go let a test freeze a reply, so it can cancel mid-way or end a download
 * short. Results reach the main looper after background work, so every check goes through waitFor.
 * setUp and tearDown start and stop the service and clear both folders.
 */
package com.evmelin.ebookReader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evmelin.dictservice.UpdateService;
import com.evmelin.ebookReader.BookRoom;
import com.evmelin.ebookReader.R;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.BooleanSupplier;

/**
 * The update page against the update service stand-in, behind the licence check. The JDK's TLS, which the
 * app's HTTPS calls run on here, can't start with Robolectric's Conscrypt provider first: Conscrypt is off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdatePageTest {
	private UpdateService service;
	private BookRoom room;
	private String apk;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		service = new UpdateService(new File(UpdateService.DATA));
		service.start(0);
		service.proxyThisJvm();
		// The apk's file name comes from the service's data, so the tests and tearDown agree with
		// what is served.
		apk = service.data.getProperty("app.TC.apk");
		room = Device.launch().get();
	}

	@After
	public void tearDown() {
		service.stop();
		// Both download folders are cleared, so no test sees a file left by another.
		new File("/sdcard/" + apk).delete();
		new File("/dreye/dict/" + apk).delete();
	}

	@Test
	public void updateShowsTheNewVersionDownloadsAndInstallsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is mounted and /sdcard reports free blocks, so the download goes there.
		ShadowStatFs.registerStats("/sdcard", 1000, 1000, 1000);
		room.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		room.findViewById(R.id.other_item_container).findViewById(R.string.update).performClick();
		Device.switchPage(room);
		View page = ((ViewFlipper) room.findViewById(R.id.flipper)).getCurrentView();
		assertTrue(page instanceof UpdatePage);

		String text = await(page);
		assertTrue(text.startsWith(room.getString(R.string.newapkinfo)));
		// Each detail of the served release appears in the page text.
		for (String part : new String[] { "name", "version", "date", "description" }) {
			assertTrue(part, text.contains(service.data.getProperty("app.TC." + part)));
		}
		View update = page.findViewById(R.id.PageButton2);
		assertEquals(View.VISIBLE, update.getVisibility());

		update.performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(room.getString(R.string.downloading), shadowOf(progress).getTitle());
		// The install starts only once the whole file has been written.
		waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
		Intent install = shadowOf(room).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file:///sdcard/" + apk, install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] bytes = Files.readAllBytes(new File(UpdateService.DATA, apk).toPath());
		assertArrayEquals(bytes, Files.readAllBytes(new File("/sdcard/" + apk).toPath()));
		// Progress counts bytes and ends at the file's length, and the dialog is closed before the
		// install.
		assertEquals(bytes.length, progress.getProgress());
		assertFalse(progress.isShowing());
		// After the run, the app's database folder and its webview database files are owner-only.
		String databases = "/data/data/com.evmelin.ebookReader/databases/";
		assertEquals("rwx------", mode(databases));
		assertEquals("rw-------", mode(databases + "webview.db"));
		assertEquals("rw-------", mode(databases + "webviewCache.db"));
	}

	@Test
	public void anApkInTheFallbackFolderIsReadableButWritableByTheOwnerAlone() throws Exception {
		ShadowStatFs.registerStats("/dreye/dict", 1000, 1000, 1000); // storage not mounted: the fallback
		UpdatePage page = new UpdatePage(room);
		await(page);
		page.findViewById(R.id.PageButton2).performClick();
		waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
		assertEquals("file:///dreye/dict/" + apk, shadowOf(room).getNextStartedActivity().getData().toString());
		// The fallback copy is readable by all but writable only by its owner.
		assertEquals("rw-r--r--", mode("/dreye/dict/" + apk));
	}

	@Test
	public void withoutSpaceTheDownloadIsRefused() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // no free blocks anywhere
		UpdatePage page = new UpdatePage(room);
		await(page);
		page.findViewById(R.id.PageButton2).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		String noSpace = room.getString(R.string.nomemory);
		// The refusal appears as a nomemory alert; the progress dialog is closed and no install
		// starts.
		waitFor(() -> noSpace.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(progress.isShowing());
		assertNull(shadowOf(room).getNextStartedActivity());
	}

	@Test
	public void newerMeansAHigherMajorMinorOrBugNumberOfThree() throws Exception {
		String newer = room.getString(R.string.newapkinfo);
		String same = room.getString(R.string.nomodifyversion);
		// The running version is 2.0.0. A higher major, minor or bug number is newer, while equal
		// or lower is not. "2.0" lacks a third number and is not taken as newer.
		String[][] cases = { { "3.0.0", newer }, { "2.1.0", newer }, { "2.0.1", newer }, { "2.0.0", same },
				{ "1.9.9", same }, { "2.0", same } };
		for (String[] c : cases) {
			service.data.setProperty("app.TC.version", c[0]);
			UpdatePage page = new UpdatePage(room);
			assertTrue(c[0], await(page).startsWith(c[1]));
			// Update is visible for a newer release and otherwise invisible, not gone.
			assertEquals(c[0], c[1].equals(newer) ? View.VISIBLE : View.INVISIBLE,
					page.findViewById(R.id.PageButton2).getVisibility());
		}
	}

	@Test
	public void withoutNetworkThePageSaysSo() throws Exception {
		// With no active network the page shows nonetmessage and hides Update.
		shadowOf((ConnectivityManager) room.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UpdatePage page = new UpdatePage(room);
		assertEquals(room.getString(R.string.nonetmessage), await(page));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.PageButton2).getVisibility());
	}

	@Test
	public void cancelWhileAskingShowsThePageTitle() throws Exception {
		// The service holds its reply, so the asking progress dialog is still up when cancel
		// presses it.
		service.hold();
		UpdatePage page = new UpdatePage(room);
		cancel();
		assertEquals(room.getString(R.string.update), await(page));
		// Releases the held reply so the service isn't left waiting.
		service.go(true);
	}

	@Test
	public void cancelStopsTheDownloadAndDeletesItsFile() throws Exception {
		ShadowStatFs.registerStats("/dreye/dict", 1000, 1000, 1000); // storage not mounted: the fallback
		File file = new File("/dreye/dict/" + apk);
		// Half the file is already written when cancel is pressed.
		startHeldDownload();
		assertTrue(file.exists());
		cancel();
		assertFalse(file.exists());
		// Sends the rest of the file after the cancel. The 300 ms sleep and the idle give a late
		// write time to show, yet the file stays gone and no install or toast follows.
		service.go(true);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertNull(shadowOf(room).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void aDownloadShortOfItsLengthFails() throws Exception {
		ShadowStatFs.registerStats("/dreye/dict", 1000, 1000, 1000);
		startHeldDownload();
		// Ends the reply without its second half, so the file comes up short of its length and the
		// page reports downloadfail.
		service.go(false);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(room.getString(R.string.downloadfail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(room).getNextStartedActivity());
	}

	@Test
	public void aFileNameThatLeadsOutOfTheFolderIsRefused() throws Exception {
		ShadowStatFs.registerStats("/dreye/dict", 1000, 1000, 1000);
		File outside = File.createTempFile("outside", ".apk");
		Files.write(outside.toPath(), "kept".getBytes("UTF-8"));
		// The apk's name in the folder is a link to a file elsewhere. The download must fail
		// without writing through the link, so the outside file still reads "kept".
		Files.createSymbolicLink(new File("/dreye/dict/" + apk).toPath(), outside.toPath());
		UpdatePage page = new UpdatePage(room);
		await(page);
		page.findViewById(R.id.PageButton2).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(room.getString(R.string.downloadfail), ShadowToast.getTextOfLatestToast());
		assertEquals("kept", new String(Files.readAllBytes(outside.toPath()), "UTF-8"));
		assertNull(shadowOf(room).getNextStartedActivity());
		outside.delete();
	}

	/** Asks, then clicks Update with the service holding the apk after its first half, until the progress shows it. */
	private void startHeldDownload() throws Exception {
		UpdatePage page = new UpdatePage(room);
		await(page);
		// Hold is called only after the ask has been answered, so only the download stops
		// half-way.
		service.hold();
		page.findViewById(R.id.PageButton2).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waits until the first half has been counted.
		waitFor(() -> progress.getProgress() > 0);
	}

	/**
	 * Presses the latest progress dialog's positive button, which acts as cancel, then runs what
	 * the click posted.
	 */
	private void cancel() {
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's text once the asking dialog has gone. */
	private String await(View page) throws Exception {
		// The result text is the first child of the ScrollView in page_container, and it stays
		// empty until the asking dialog has gone.
		TextView text = (TextView) ((ScrollView) ((ViewGroup) page.findViewById(R.id.page_container))
				.getChildAt(0)).getChildAt(0);
		waitFor(() -> text.getText().length() > 0);
		return text.getText().toString();
	}

	private static String mode(String path) throws Exception {
		// Gives the POSIX mode as text, such as rw-r--r--.
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(path)));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about 10 s, and idles the main looper each round so
		// posted results land. The final assert fails on a time-out.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
