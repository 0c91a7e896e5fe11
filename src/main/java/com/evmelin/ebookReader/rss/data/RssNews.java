/*
 * Plain holder that the RSS handler fills through its setters, one instance per feed item, and
 * that the news screens read back; every field stays null until it is set.
 */
package com.evmelin.ebookReader.rss.data;

/** One item of an RSS feed. */
public class RssNews {
	private String title;
	private String link;
	private String desc;
	/**
	 * Kept exactly as the feed gives it and never parsed as a date.
	 */
	private String date;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
