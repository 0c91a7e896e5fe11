/*
 * Wraps one forward-only FileInputStream at a time. The constructor opens it, readBytes and skip
 * move it forward, openNewStream reopens it at byte 0, and close drops it. To reach an offset,
 * call openNewStream and then skip(offset). Every failure is swallowed: the worst case is a null
 * stream that reads 0 bytes and skips nothing.
 */
package com.evmelin.ebookReader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a book file from its start, skipping forward to any offset. openNewStream() goes back to
 * the start; a missing file reads nothing and has length 0.
 */
public class ReadFileRandom {
	private String mPath;
	private InputStream mStream;

	public ReadFileRandom(String path) {
		mPath = path;
		openNewStream();
	}

	public long getFileLength() {
		// Asks the file system rather than the stream, so it works even when no stream is open.
		return new File(mPath).length();
	}

	public void openNewStream() {
		// Closing first means reopening never leaves the old stream open.
		close();
		try {
			mStream = new FileInputStream(mPath);
		} catch (IOException e) {
			mStream = null;
		}
	}

	/** Fills b with as many bytes as the file gives and returns their count. */
	public int readBytes(byte[] b) {
		int count = 0;
		if (mStream == null) {
			return 0;
		}
		try {
			int n;
			// A single read may return fewer bytes than asked for, so this loops until b is full
			// or read returns -1 or 0. With an empty b the loop never runs and the result is 0.
			while (count < b.length && (n = mStream.read(b, count, b.length - count)) > 0) {
				count += n;
			}
		} catch (IOException e) {
			// The bytes read before the error are still counted and returned.
			e.printStackTrace();
		}
		return count;
	}

	public void skip(int length) {
		if (mStream == null) {
			return;
		}
		try {
			long left = length;
			while (left > 0) {
				// skip may move fewer bytes than asked for, so this repeats; a result of 0 or less
				// ends the loop so that it cannot spin.
				long n = mStream.skip(left);
				if (n <= 0) {
					break;
				}
				left -= n;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (mStream != null) {
			try {
				mStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Set to null even if close threw, so later calls see no stream and a second close
			// does nothing.
			mStream = null;
		}
	}
}
