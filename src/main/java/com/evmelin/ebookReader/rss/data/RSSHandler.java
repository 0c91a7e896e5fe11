package com.evmelin.ebookReader.rss.data;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects each item's title, link, description and pubDate into an RssNews, plus
 * the feed title found outside any item.
 */
public class RSSHandler extends DefaultHandler
{
	
	// Feed and Article list
	private List<RssNews> newslist;
	private RssNews rssnews;

	// === Parsing states ===
	
	// Used to determine if we are inside an Item
	private boolean rss_item = false;
	
	// Used to determine if we are inside a title tag inside an item.
	private boolean rss_title = false;
	
	// Used to determine if we are inside a description tag inside an item.
	private boolean rss_desc = false;
	
	// Used to determine if we are inside a link tag inside an item.
	private boolean rss_link = false;
	
	// Used to determine if we are inside a pubDates tag inside an item.
	private boolean rss_date = false;
	
	// Used to determine if we are inside a main title
	private boolean rss_mainTitle = false;
	
	private String rsstitle="";
	
	// Accumulated character data of the current element
	private StringBuffer buf = new StringBuffer();
	
	/**
	 * Returns list of items in the RSS feed.
	 */
	public List<RssNews> getRssData(){
		return this.newslist;
	}
	
	
	/**
	 * Returns the main title in the RSS feed.
	 */
	public String getRssTitle(){
		return this.rsstitle;
	}
	
	
	/** 
	 * StartDocument and endDocument events from the DefaultHandler
	 */
	@Override
	public void startDocument() throws SAXException
	{
		// A fresh list is made for every parse; getRssData returns null until parsing has started.
		this.newslist = new ArrayList<RssNews>();
	}

	@Override
	public void endDocument() throws SAXException
	{
		// Nothing
	}
	

	/**
	 * Start tags and end tags
	 */	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException
	{
		// Every element starts from an empty buffer, so the text of elements not kept (guid,
		// author...) does not run into the next field.
		this.buf.setLength(0);
		// Detect items (news item start)
		if (localName.equals("item")) 
		{
			// Create new RssNews news entry and store it
			this.rss_item = true;
			this.rssnews = new RssNews();
		}
		// Detect title start
		else if (localName.equals("title"))
		{
			if(this.rss_item)
				this.rss_title = true;
			else
				this.rss_mainTitle = true;
		}
		// Detect link (news link) start
		else if (localName.equals("link"))
		{
			if(this.rss_item)
				this.rss_link = true;
		}
		// Detect desc (news description) start
		else if (localName.equals("description"))
		{
			if(this.rss_item)
				this.rss_desc = true;
		}
		// Detect pubDate (news date) start
		else if (localName.equals("pubDate"))
		{
			if(this.rss_item)
				this.rss_date = true;
		}
	}


	/**
	 * Tags are matched on localName, which SAX fills in only when the parser is namespace-aware.
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException 
	{
		// Stop params on end of item 
		if (localName.equals("item")) 
		{
			// An item is added to the list only at its closing tag.
			this.rss_item = false;
			// Add news entry to list
			this.newslist.add(this.rssnews);		    		
		}
		else if (localName.equals("title"))
		{
			if(this.rss_item){
				this.rssnews.setTitle(this.buf.toString().trim());
				this.buf.setLength(0);
				this.rss_title = false;
			}
			else{
				// Every title outside an item overwrites rsstitle, so the last such title wins.
				this.rsstitle=this.buf.toString().trim();
				this.buf.setLength(0);
				this.rss_mainTitle = false;
			}
		}
		else if (localName.equals("link"))
		{
			if(this.rss_item){
				this.rssnews.setLink(this.buf.toString().trim());
				this.buf.setLength(0);
				this.rss_link = false;
			}
		}
		 
		else if (localName.equals("description"))
		{
			if(this.rss_item){
				this.rssnews.setDesc(this.buf.toString().trim());
				this.buf.setLength(0);
				this.rss_desc = false;
			}
		}
		else if (localName.equals("pubDate"))
		{
			if(this.rss_item){
				// The date is all of buf, as the parser may hand its text on in several
				// characters() chunks; buf is cleared so that text does not carry into the next field.
				this.rssnews.setDate(this.buf.toString().trim());
				this.buf.setLength(0);
				this.rss_date = false;
			}

		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException
	{
		// Text is gathered only inside an item or a title outside an item. Inside an item this
		// includes the whitespace between tags, which trim() removes when each field ends.
		if (this.rss_item || this.rss_mainTitle)
		{ 
			this.buf.append(ch, start, length);
		}
	}
	
	

}
