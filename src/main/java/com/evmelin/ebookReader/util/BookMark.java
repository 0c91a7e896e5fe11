/*
 * Bean for one saved bookmark, filled through its setters and read back field by field; nothing in
 * it is checked or derived.
 */
package com.evmelin.ebookReader.util;

/** One bookmark as the reader saves it: the book, the mark's name, its byte offset and time. */
public class BookMark {
	private int bookId;
	private String bookName;
	private String markName;
	/**
	 * As an int, the offset covers files of up to Integer.MAX_VALUE bytes, and it has the same
	 * type as the argument of ReadFileRandom.skip.
	 */
	private int currentOffset;
	/**
	 * Text in whatever format the code that saves the bookmark wrote.
	 */
	private String saveTime;
	private String bookPath;

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getMarkName() {
		return markName;
	}

	public void setMarkName(String markName) {
		this.markName = markName;
	}

	public int getCurrentOffset() {
		return currentOffset;
	}

	public void setCurrentOffset(int currentOffset) {
		this.currentOffset = currentOffset;
	}

	public String getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(String saveTime) {
		this.saveTime = saveTime;
	}

	/** The book's file path. */
	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}
}
