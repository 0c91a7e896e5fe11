/*
 * Checks the encoding that BytesEncodingDetect picks for samples encoded at run time, read through
 * its nicename table, and that StaticMethod.guessEncode returns null for an empty file.
 */
package com.evmelin.ebookReader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evmelin.ebookReader.StaticMethod;

import org.junit.Test;

import java.io.File;
import java.nio.charset.Charset;

/** The encoding detection table, samples built in code. */
public class BytesEncodingDetectTest {
	private static final String SIMPLIFIED = "这是一个中文的测试，我们来看看他们的国家和人民怎么说。";
	private static final String TRADITIONAL = "這是一個中文的測試，我們來看看他們的國家和人民怎麼說。";

	private static byte[] bytes(String text, String charset) {
		return text.getBytes(Charset.forName(charset));
	}

	@Test
	public void samplesComeOutInTheirEncoding() {
		// Each row pairs the bytes with the expected name: Java's UTF-16 output, which starts with
		// a byte order mark, must come out as Unicode, plain ASCII falls to GBK, and the raw byte
		// row must give OTHER.
		Object[][] table = {
				{ bytes(SIMPLIFIED, "GBK"), "GBK" },
				{ bytes(TRADITIONAL, "BIG5"), "BIG5" },
				{ bytes(SIMPLIFIED, "UTF-8"), "UTF-8" },
				{ bytes("\uFEFF" + SIMPLIFIED, "UTF-8"), "UTF-8" },
				{ bytes(SIMPLIFIED, "UTF-16"), "Unicode" },
				{ bytes("Chapter 1\r\n\tIt was a cold day.", "US-ASCII"), "GBK" },
				{ new byte[] { 0x7F, 'E', 'L', 'F', 2, 1, 1, 0, 0, 0, 0, 0, 3, 0, 0x3E, 0 }, "OTHER" } };
		BytesEncodingDetect detect = new BytesEncodingDetect();
		for (Object[] row : table) {
			// detectEncoding returns an index into nicename, so names are compared rather than
			// indexes.
			assertEquals(row[1], BytesEncodingDetect.nicename[detect.detectEncoding((byte[]) row[0])]);
		}
	}

	@Test
	public void anEmptyFileHasNoEncoding() throws Exception {
		File empty = File.createTempFile("empty", ".txt");
		empty.deleteOnExit();
		assertNull(StaticMethod.guessEncode(empty.getPath()));
	}
}
