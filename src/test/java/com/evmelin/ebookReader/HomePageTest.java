/*
 * Exercises BookRoom's home page: the list of recent books, the last-read panel, and the links
 * into the web reader. Books are written through Device.book and opened with readBook, which
 * starts BookPage for a result. The recent list must be up to date once that result comes back.
 * Link taps are checked through startedUrl, which also asserts that the activity started is
 * OnlineReader.
 */
package com.evmelin.ebookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evmelin.ebookReader.online.OnlineReader;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;
import com.evmelin.ebookReader.util.ParamterShared;
import com.evmelin.ebookReader.viewAsBookPaper.BookPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home page, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class HomePageTest {
	private BookRoom room;

	@Before
	public void setUp() {
		Device.reset();
		room = Device.launch().get();
	}

	@Test
	public void recentBooksNewestFirstOpenInTheReader() throws Exception {
		String first = Device.book("first.txt", "第一本书的内容", "GBK");
		String second = Device.book("second.txt", "第二本书的内容", "GBK");
		room.readBook(first);
		// The first reader intent is kept so that its result can be delivered after the second
		// book has opened, and only then is the list read.
		Intent reader = shadowOf(room).getNextStartedActivityForResult().intent;
		room.readBook(second);
		// Even a cancelled result must leave the list showing both books.
		shadowOf(room).receiveResult(reader, Activity.RESULT_CANCELED, null);

		ListView recent = (ListView) room.findViewById(R.id.RecentListView);
		assertEquals(2, recent.getAdapter().getCount());
		View top = recent.getAdapter().getView(0, null, recent);
		// Each row carries its book's path as its tag; the most recently opened book is row 0.
		assertEquals(second, top.getTag());
		assertEquals(View.VISIBLE, room.findViewById(R.id.last_read_layout).getVisibility());
		assertTrue(Device.restartRequeries(room));

		// Tapping the older row opens BookPage and makes that book the last one read, both in
		// ParamterShared and in the room.
		recent.performItemClick(recent.getAdapter().getView(1, null, recent), 1, 1);
		Intent started = shadowOf(room).getNextStartedActivityForResult().intent;
		assertEquals(BookPage.class.getName(), started.getComponent().getClassName());
		assertEquals(first, new ParamterShared(room).getLastPath());
		assertEquals(first, room.getLastBook());
	}

	@Test
	public void withoutBooksLastReadIsHiddenAndLinksOpenTheWebReader() {
		// With no book read yet, the last-read panel is hidden.
		assertEquals(View.GONE, room.findViewById(R.id.last_read_layout).getVisibility());
		ListView recommend = (ListView) room.findViewById(R.id.RecommendListView);
		// Recommendation row 1 opens the URL at index 1 of R.array.recommend_urls.
		recommend.performItemClick(recommend.getAdapter().getView(1, null, recommend), 1, 1);
		assertEquals(room.getResources().getStringArray(R.array.recommend_urls)[1], startedUrl());
		// The community entry opens the web home string.
		room.findViewById(R.id.community_layout).performClick();
		assertEquals(room.getString(R.string.webhome), startedUrl());
	}

	/**
	 * Takes the next activity started for a result, so each call uses up one start.
	 */
	private String startedUrl() {
		Intent intent = shadowOf(room).getNextStartedActivityForResult().intent;
		assertEquals(OnlineReader.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra("URL");
	}
}
