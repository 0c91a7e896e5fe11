/*
 * Starts UpdateService over its data file, routes this JVM through it with proxyThisJvm, and
 * checks what DreSoapAdapter returns. getAllNewnoteList must give only the words numbered above
 * the number passed, and getMacCheckInfo must return the refusal as a status line. The service is
 * stopped in finally so that it stops even when an assertion fails.
 */
package com.evmelin.ebookReader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evmelin.dictservice.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * DreSoapAdapter's new-word list and MAC check against the update service stand-in. Robolectric runs it only
 * to take its Conscrypt provider out of the JVM, where an earlier test may have left it first: the JDK's TLS can't
 * start with it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DreSoapAdapterTest {

	@Test
	public void newWordsAboveTheLastNumberAndTheMacCheckRefused() throws Exception {
		UpdateService service = new UpdateService(new File(UpdateService.DATA));
		service.start(0);
		service.proxyThisJvm();
		try {
			DreSoapAdapter adapter = new DreSoapAdapter();
			// Asking for words above number 1 gives words 2 and 3 in that order, and each field of
			// the first map must match the service's word.2 property split on the bar into name,
			// cnt, dict, date and link.
			List<Map<String, Object>> words = adapter.getAllNewnoteList("p", "1", "CE");
			assertEquals(2, words.size());
			String[] second = service.data.getProperty("word.2").split("\\|");
			Map<String, Object> w = words.get(0);
			assertEquals(second[0], w.get("name"));
			assertEquals(second[1], w.get("cnt"));
			assertEquals(second[2], w.get("dict"));
			assertEquals("2", w.get("num"));
			assertEquals(second[3], w.get("date"));
			assertEquals(second[4], w.get("link"));
			assertEquals("3", words.get(1).get("num"));
			// Nothing is numbered above 3, so the list comes back empty rather than null.
			assertTrue(adapter.getAllNewnoteList("p", "3", "CE").isEmpty());

			// The refusal comes back as text, not as an exception.
			assertEquals("status=0; msg=sid refused", adapter.getMacCheckInfo("code", "sid"));
		} finally {
			service.stop();
		}
	}
}
