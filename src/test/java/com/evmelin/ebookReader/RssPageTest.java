/*
 * Drives the RSS page's folder and feed lists, both backed by cursors, through the same steps a
 * user takes: taps, long-press menus, dialogs and toasts. Each test resets Device and reopens the
 * page, so every test starts from the eight stock folders and eight stock feeds. The helpers call
 * Device.switchPage before they read or touch a list and after each dialog.
 */
package com.evmelin.ebookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The RSS page: BookRoom behind the licence check, then the bar's online_book item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class RssPageTest {
	/**
	 * The stock feeds in list order; RssNewsTest and these tests rely on it.
	 */
	static final List<String> ALL_FEEDS = Arrays.asList("Sina News", "Sports News", "QQ News",
			"Sina Sports", "Stars News", "News", "Books News", "Guangdong News");
	private BookRoom room;

	@Before
	public void setUp() {
		Device.reset();
		room = openRssPage();
	}

	/**
	 * Shared with RssNewsTest: press the menu key, then the bar's online_book item.
	 */
	static BookRoom openRssPage() {
		BookRoom room = Device.launch().get();
		room.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		room.findViewById(R.id.other_item_container).findViewById(R.string.online_book).performClick();
		Device.switchPage(room);
		return room;
	}

	@Test
	public void foldersFilterFeedsAndAFeedOpensItsNews() {
		// Row 0 lists every feed.
		assertEquals(Arrays.asList("All News", "Society News", "Sports News", "Cars News", "Life News",
				"Games News", "Amusement News", "International News"), rows(R.id.folderlist));
		assertEquals(ALL_FEEDS, rows(R.id.feedtitlelist));
		// Folder 1 narrows the list to its three feeds, and folder 0 brings all of them back.
		tap(R.id.folderlist, 1);
		assertEquals(Arrays.asList("Sina News", "QQ News", "News"), rows(R.id.feedtitlelist));
		tap(R.id.folderlist, 0);
		assertEquals(ALL_FEEDS, rows(R.id.feedtitlelist));

		// A new folder is appended after the eight stock ones, at index 8.
		room.findViewById(R.id.createfolderbutton).performClick();
		folderDialog("读书");
		assertEquals("读书", rows(R.id.folderlist).get(8));

		// Feed row 2 starts RssNewsList with that feed's address in the feedurl extra.
		tap(R.id.feedtitlelist, 2);
		Intent news = shadowOf(room).getNextStartedActivity();
		assertEquals(RssNewsList.class.getName(), news.getComponent().getClassName());
		assertEquals("http://news.qq.com/now.xml", news.getStringExtra("feedurl"));
	}

	@Test
	public void folderRules() {
		room.findViewById(R.id.createfolderbutton).performClick();
		// A name made only of spaces is refused as empty.
		folderDialog("  ");
		assertToast(R.string.folder_name_cannot_null);
		// On a folder's context menu, item 0 creates a folder, item 1 renames it and item 2
		// deletes it, as the toasts below show.
		menu(R.id.folderlist, 2, 0);
		folderDialog("Cars News");
		assertToast(R.string.folder_name_exists);

		// Folder 0 can be neither renamed nor deleted.
		menu(R.id.folderlist, 0, 1);
		assertToast(R.string.folder_cannot_modify);
		menu(R.id.folderlist, 0, 2);
		assertToast(R.string.folder_cannot_delete);
		// Renaming a folder to a name already taken is refused.
		menu(R.id.folderlist, 2, 1);
		folderDialog("Cars News");
		assertToast(R.string.folder_name_exists);
		// Folder 2 still holds feeds, so it is kept, and the count stays at 8.
		menu(R.id.folderlist, 2, 2);
		assertToast(R.string.folder_in_use);
		assertEquals(8, rows(R.id.folderlist).size());

		// Folder 3 has no feeds and is deleted, so the next folder moves up to index 3 and its two
		// feeds are shown.
		menu(R.id.folderlist, 3, 2);
		assertEquals(7, rows(R.id.folderlist).size());
		tap(R.id.folderlist, 3);
		assertEquals(Arrays.asList("Books News", "Guangdong News"), rows(R.id.feedtitlelist));
		// The rename dialog starts out with the folder's current name.
		menu(R.id.folderlist, 3, 1);
		assertEquals("Life News", text(R.id.folder_eidt));
		folderDialog("生活");
		// A renamed folder keeps its place in the list.
		assertEquals("生活", rows(R.id.folderlist).get(3));
		assertEquals("Games News", rows(R.id.folderlist).get(4));
	}

	@Test
	public void createFeedChecksInOrderThenSavesInTheChosenFolder() {
		// Save checks run in this order, and each save stops at the first one that fails: empty
		// title, empty address, title taken, address taken.
		room.findViewById(R.id.createfeedbutton).performClick();
		save();
		assertToast(R.string.feed_title_cannot_null);
		type(R.id.titleedit, "Sina News");
		save();
		assertToast(R.string.feed_url_cannot_null);
		type(R.id.urledit, "http://news.qq.com/now.xml");
		save();
		assertToast(R.string.feed_title_exists);
		type(R.id.titleedit, "本地新闻");
		save();
		assertToast(R.string.feed_url_exists);
		// Choosing spinner entry 3 files the feed under folder 3, which had no feeds, so
		// afterwards that folder lists only the new feed.
		type(R.id.urledit, "http://127.0.0.1/local.xml");
		((Spinner) room.findViewById(R.id.folderspinner)).setSelection(3);
		save();
		tap(R.id.folderlist, 3);
		assertEquals(Arrays.asList("本地新闻"), rows(R.id.feedtitlelist));

		// Pressing createfeedbutton again while the form is open closes it without saving, so
		// there are still 9 feeds: the 8 stock ones plus the one just saved.
		room.findViewById(R.id.createfeedbutton).performClick();
		type(R.id.titleedit, "未保存");
		room.findViewById(R.id.createfeedbutton).performClick();
		assertEquals(9, rows(R.id.feedtitlelist).size());
		assertTrue(Device.restartRequeries(room));
	}

	@Test
	public void modifyChecksOtherRowsOnlyDetailsAreReadOnlyAndDeleteRemoves() {
		// On a feed's context menu, item 1 modifies the feed, item 2 deletes it and item 3 shows
		// its details.
		menu(R.id.feedtitlelist, 0, 1);
		assertEquals(room.getString(R.string.modify_feed), text(R.id.feed_dialog_title));
		// A title or address that another row already uses is refused, while keeping the row's own
		// values is accepted.
		type(R.id.titleedit, "QQ News");
		save();
		assertToast(R.string.feed_title_exists);
		type(R.id.titleedit, "Sina News");
		type(R.id.urledit, "http://news.qq.com/now.xml");
		save();
		assertToast(R.string.feed_url_exists);
		type(R.id.urledit, "http://rss.sina.com.cn/news/marquee/ddt.xml");
		type(R.id.descedit, "新浪");
		save();
		assertEquals(ALL_FEEDS, rows(R.id.feedtitlelist));

		// The details view shows the saved description with its fields disabled and no save
		// control; createfeedbutton closes it.
		menu(R.id.feedtitlelist, 0, 3);
		assertEquals("新浪", text(R.id.descedit));
		assertFalse(room.findViewById(R.id.descedit).isEnabled());
		assertFalse(room.findViewById(R.id.folderspinner).isEnabled());
		assertEquals(View.GONE, room.findViewById(R.id.createfolderbutton).getVisibility());
		room.findViewById(R.id.createfeedbutton).performClick();

		// Deleting row 1 removes that feed and nothing else.
		menu(R.id.feedtitlelist, 1, 2);
		assertEquals(ALL_FEEDS.size() - 1, rows(R.id.feedtitlelist).size());
		assertFalse(rows(R.id.feedtitlelist).contains("Sports News"));
	}

	private List<String> rows(int list) {
		Device.switchPage(room);
		ListView l = (ListView) room.findViewById(list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Column 1 of each cursor row holds the name.
			names.add(((Cursor) l.getAdapter().getItem(i)).getString(1));
		}
		return names;
	}

	private void tap(int list, int row) {
		Device.switchPage(room);
		shadowOf((ListView) room.findViewById(list)).performItemClick(row);
	}

	/** Long-presses a row and picks an item of its context menu. */
	private void menu(int list, int row, int item) {
		Device.switchPage(room);
		((ListView) room.findViewById(list)).getChildAt(row).performLongClick();
		// The context menu is the latest alert dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Device.switchPage(room);
	}

	private void folderDialog(String name) {
		// folder_eidt is the folder name field inside the dialog.
		ShadowAlertDialog.getLatestAlertDialog().<EditText>findViewById(R.id.folder_eidt).setText(name);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE)
				.performClick();
		Device.switchPage(room);
	}

	private void type(int field, String value) {
		((EditText) room.findViewById(field)).setText(value);
	}

	private String text(int view) {
		View v = room.findViewById(view);
		if (v == null) {
			// Views that are not in the room, such as the folder name field, are looked up in the
			// latest dialog instead.
			v = ShadowAlertDialog.getLatestAlertDialog().findViewById(view);
		}
		return ((TextView) v).getText().toString();
	}

	private void save() {
		// The feed form uses createfolderbutton as its save button.
		room.findViewById(R.id.createfolderbutton).performClick();
	}

	private void assertToast(int message) {
		// Compares against the latest toast, so each check only sees the most recent message.
		assertEquals(room.getString(message), ShadowToast.getTextOfLatestToast());
	}
}
