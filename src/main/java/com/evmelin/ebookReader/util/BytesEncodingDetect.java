/*
 * Works on one byte array and keeps no state, so the same bytes always give the same index; the
 * caller turns the index into a charset name through nicename. The checks run from cheapest to
 * most costly, and the first decisive one returns. Only the final comparison decodes the sample,
 * and it decodes it twice.
 */
package com.evmelin.ebookReader.util;

import java.nio.charset.Charset;

/**
 * Guesses the encoding of a book from its first bytes. detectEncoding returns an index into
 * nicename, whose names are the Java charset names the reader decodes with. A byte order mark
 * decides first; NUL or control bytes mean a file that is not text (OTHER); valid multi-byte
 * UTF-8 is UTF-8; plain ASCII reads as GBK; otherwise GBK and BIG5 are told apart by which of
 * them decodes the bytes into more of the most common Chinese characters.
 */
public class BytesEncodingDetect {
	public static final int GBK = 0;
	public static final int BIG5 = 1;
	public static final int UTF8 = 2;
	public static final int UNICODE = 3;
	public static final int OTHER = 4;
	/**
	 * The order must match the constants above: for example, UTF8 is 2 and nicename[2] is "UTF-8".
	 */
	public static String[] nicename = { "GBK", "BIG5", "UTF-8", "Unicode", "OTHER" };

	// The most frequent Chinese characters, in their simplified and their traditional forms.
	private static final String COMMON_SIMPLIFIED = "的一是不了在人有我他这个们中来上大为和国地到以说时要就出会可也你对生能而子那得于着下自之年过发后作里用道行所然家种事成方多经么去法学如都同现当没动面起看定天分还进好小部其些主样理心她本前开但因只从想实";
	private static final String COMMON_TRADITIONAL = "的一是不了在人有我他這個們中來上大為和國地到以說時要就出會可也你對生能而子那得於著下自之年過發後作裡用道行所然家種事成方多經麼去法學如都同現當沒動面起看定天分還進好小部其些主樣理心她本前開但因只從想實";

	/**
	 * An empty array passes every check and comes back as GBK.
	 */
	public int detectEncoding(byte[] bytes) {
		// FF FE and FE FF are the two UTF-16 byte order marks; either one gives UNICODE, whatever
		// the byte order.
		if (bytes.length >= 2 && ((bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE)
				|| (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF))) {
			return UNICODE;
		}
		if (bytes.length >= 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB
				&& bytes[2] == (byte) 0xBF) {
			return UTF8;
		}
		boolean ascii = true;
		for (byte b : bytes) {
			int c = b & 0xFF;
			// The only control bytes allowed are tab, LF, FF, CR and ESC. Any other byte below
			// 0x20, NUL included, returns OTHER at once, even when it comes after high bytes.
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f' && c != 0x1B) {
				return OTHER;
			}
			if (c >= 0x80) {
				ascii = false;
			}
		}
		// Pure 7-bit bytes read the same in GBK, BIG5 and UTF-8, so choosing GBK here loses
		// nothing.
		if (ascii) {
			return GBK;
		}
		// Valid UTF-8 wins before any counting. For example, 中 is E4 B8 AD: E4 is a lead byte
		// asking for two followers, and both B8 and AD match 10xxxxxx.
		if (isUtf8(bytes)) {
			return UTF8;
		}
		int gbk = countCommon(bytes, "GBK", COMMON_SIMPLIFIED);
		int big5 = countCommon(bytes, "BIG5", COMMON_TRADITIONAL);
		// A tie, including zero hits on both sides, goes to GBK.
		return big5 > gbk ? BIG5 : GBK;
	}

	/** Every multi-byte sequence is well formed; one cut off by the end of the sample counts too. */
	private static boolean isUtf8(byte[] bytes) {
		int i = 0;
		while (i < bytes.length) {
			int c = bytes[i] & 0xFF;
			int follow;
			// A lead byte gives the number of continuation bytes: C2–DF one, E0–EF two, F0–F4
			// three. C0, C1, F5–FF and a bare continuation byte 80–BF all fail at once.
			if (c < 0x80) {
				follow = 0;
			} else if (c >= 0xC2 && c <= 0xDF) {
				follow = 1;
			} else if (c >= 0xE0 && c <= 0xEF) {
				follow = 2;
			} else if (c >= 0xF0 && c <= 0xF4) {
				follow = 3;
			} else {
				return false;
			}
			for (int k = 1; k <= follow; k++) {
				// A sequence cut off by the end of the array returns true, so a sample can stop at
				// any byte count without a character split across its end turning it into
				// non-UTF-8.
				if (i + k >= bytes.length) {
					return true;
				}
				if ((bytes[i + k] & 0xC0) != 0x80) {
					return false;
				}
			}
			i += follow + 1;
		}
		return true;
	}

	private static int countCommon(byte[] bytes, String charset, String common) {
		// Bytes that are invalid in the charset decode to the replacement character, which is in
		// neither list, so they simply add nothing.
		String text = new String(bytes, Charset.forName(charset));
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			// Characters that both lists share, such as 的 and 一, count for both charsets; only the
			// characters whose forms differ, and how each charset decodes the bytes, can tip the
			// result.
			if (common.indexOf(text.charAt(i)) >= 0) {
				count++;
			}
		}
		return count;
	}
}
