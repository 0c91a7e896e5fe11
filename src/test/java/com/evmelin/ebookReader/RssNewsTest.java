/*
 * Runs the news list and the news item screens against feeds served by FeedServer, and runs
 * RSSHandler directly on the same feed text. Each test resets Device and starts its own server,
 * which is stopped afterwards. The list fetches on a worker thread, so start polls the main looper
 * until an adapter appears. The list shows ten items per page, and its front and next buttons are
 * enabled only when there is a page to move to.
 */
package com.evmelin.ebookReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.ebookReader.rss.data.RSSHandler;
import com.evmelin.ebookReader.rss.data.RssNews;
import com.evmelin.ebookReader.testsupport.Device;
import com.evmelin.ebookReader.testsupport.ShadowCheckMachineCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/** The news list and a news item, from a feed the RSS page opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCheckMachineCode.class, instrumentedPackages = "com.evmelin.dreye")
public class RssNewsTest {
	private FeedServer server;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		server = new FeedServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aFeedOfTwentyFiveItemsShowsTenAPage() throws Exception {
		// 25 items make three pages: 1–10, 11–20 and 21–25.
		RssNewsList news = start(fromRssPage(server.feed("a", 25)));
		assertEquals("频道a", ((TextView) news.findViewById(R.id.newsbigtitle)).getText().toString());
		assertEquals(titles(1, 10), shown(news));
		// On the first page there is nothing before, so front is disabled.
		assertFalse(news.findViewById(R.id.frontbutton).isEnabled());
		news.findViewById(R.id.nextbutton).performClick();
		assertEquals(titles(11, 20), shown(news));
		news.findViewById(R.id.nextbutton).performClick();
		assertEquals(titles(21, 25), shown(news));
		// The last page holds only five items, and next is disabled on it.
		assertFalse(news.findViewById(R.id.nextbutton).isEnabled());
		news.findViewById(R.id.frontbutton).performClick();
		assertEquals(titles(11, 20), shown(news));
		assertTrue(news.findViewById(R.id.nextbutton).isEnabled());
		news.findViewById(R.id.backbutton1).performClick();
		assertTrue(news.isFinishing());
	}

	@Test
	public void aNewsItemShowsItsTitleDescriptionAndLink() throws Exception {
		RssNewsList news = start(fromRssPage(server.feed("b", 25)));
		news.findViewById(R.id.nextbutton).performClick();
		// After one next click, position 4 on page 2 is item 15 (10 + 4 + 1).
		shadowOf(news.getListView()).performItemClick(4);
		RssNewsContent content = Robolectric.buildActivity(RssNewsContent.class,
				shadowOf(news).getNextStartedActivity()).setup().get();
		assertEquals("新闻15", ((TextView) content.findViewById(R.id.newstitle)).getText().toString());
		// The description is shown with " ...." appended.
		assertEquals("内容15 ....", ((TextView) content.findViewById(R.id.newscontext)).getText().toString());
		TextView link = (TextView) content.findViewById(R.id.newslink);
		// The link text carries exactly one URLSpan, pointing at the item's link.
		URLSpan[] spans = link.getUrls();
		assertEquals(1, spans.length);
		assertEquals("http://news.example/15.html", spans[0].getURL());
		content.findViewById(R.id.backbutton2).performClick();
		assertTrue(content.isFinishing());
	}

	@Test
	public void pagesRoundUpAndAnEmptyFeedHasNone() throws Exception {
		// 20 items make exactly two pages, because 20 / 10 = 2, so next is disabled on the second
		// page and no empty third page appears.
		RssNewsList news = start(intent(server.feed("c", 20)));
		news.findViewById(R.id.nextbutton).performClick();
		assertEquals(titles(11, 20), shown(news));
		assertFalse(news.findViewById(R.id.nextbutton).isEnabled());

		// An empty feed shows no rows and disables both buttons.
		news = start(intent(server.feed("d", 0)));
		assertEquals(0, shown(news).size());
		assertFalse(news.findViewById(R.id.nextbutton).isEnabled());
		assertFalse(news.findViewById(R.id.frontbutton).isEnabled());
	}

	@Test
	public void withoutNetworkADialogAndOkFinishes() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the list shows the no-network dialog instead of fetching, and OK
		// finishes it once the looper has idled.
		shadowOf(cm).setActiveNetworkInfo(null);
		RssNewsList news = Robolectric.buildActivity(RssNewsList.class, intent(server.feed("e", 3))).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(news.getString(R.string.nonettitle), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(news.isFinishing());
	}

	@Test
	public void handlerReadsTheFeedTitleAndEachItemsFields() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		RSSHandler handler = new RSSHandler();
		reader.setContentHandler(handler);
		// Parses the text straight from FeedServer.rss, without going through the server.
		reader.parse(new InputSource(new StringReader(FeedServer.rss("频道", 2))));
		assertEquals("频道", handler.getRssTitle());
		RssNews item = handler.getRssData().get(1);
		assertEquals("新闻2", item.getTitle());
		assertEquals("http://news.example/2.html", item.getLink());
		assertEquals("内容2", item.getDesc());
		// The date is written as character references, so this only passes if the handler joins
		// every chunk the parser hands on.
		assertEquals("日期2", item.getDate());
	}

	/** BookRoom, bar, online_book; a new feed at url is saved and tapped: the intent it starts. */
	private static Intent fromRssPage(String url) {
		BookRoom room = RssPageTest.openRssPage();
		room.findViewById(R.id.createfeedbutton).performClick();
		((EditText) room.findViewById(R.id.titleedit)).setText("本地新闻");
		((EditText) room.findViewById(R.id.urledit)).setText(url);
		room.findViewById(R.id.createfolderbutton).performClick();
		Device.switchPage(room);
		ListView feeds = (ListView) room.findViewById(R.id.feedtitlelist);
		// The feed just saved is the last row of the list.
		shadowOf(feeds).performItemClick(feeds.getCount() - 1);
		return shadowOf(room).getNextStartedActivity();
	}

	private static Intent intent(String url) {
		// Starts the list directly with the feedurl extra, skipping the RSS page.
		return new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), RssNewsList.class))
				.putExtra("feedurl", url);
	}

	/** Starts the list and waits (10 s at most) for its worker to fetch the feed. */
	private static RssNewsList start(Intent intent) throws InterruptedException {
		RssNewsList news = Robolectric.buildActivity(RssNewsList.class, intent).setup().get();
		// At most 500 tries 20 ms apart. If the fetch never finishes, the list comes back with a
		// null adapter and the caller's checks fail.
		for (int i = 0; i < 500 && news.getListAdapter() == null; i++) {
			Thread.sleep(20);
			// Idling the main looper runs whatever the worker has posted back to it.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return news;
	}

	private static List<String> shown(RssNewsList news) {
		ListAdapter adapter = news.getListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Reads the items straight from the adapter rather than from row views, so the result
			// does not depend on layout.
			titles.add(((RssNews) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	private static List<String> titles(int from, int to) {
		List<String> titles = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			titles.add("新闻" + i);
		}
		return titles;
	}
}
