/*
 * Throwaway HTTP server on a loopback port the OS picks, so the tests never touch the real network
 * and separate servers do not clash. feed registers a fixed body under a path, and stop shuts the
 * server down at once. rss builds the feed text, and both the server and the parser test use it.
 */
package com.evmelin.ebookReader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The RSS tests' own HTTP server on 127.0.0.1: serves feeds of n numbered items. */
final class FeedServer {
	private final HttpServer server;

	FeedServer() throws IOException {
		// Port 0 lets the OS choose a free port; a backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	/** Serves a feed of n items under /name and returns its URL. */
	String feed(String name, int n) {
		// The body is encoded once, in UTF-8 to match the XML declaration, and Content-Length is
		// its byte count rather than its character count. For example, 新闻1 is 3 characters but 7
		// bytes.
		final byte[] body = rss("频道" + name, n).getBytes(StandardCharsets.UTF_8);
		// Each name can be registered only once, because createContext refuses a path that is
		// already bound.
		server.createContext("/" + name, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// getAddress returns the port the OS chose.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	void stop() {
		// A delay of 0 closes the server without waiting for open exchanges.
		server.stop(0);
	}

	/**
	 * Item i has title 新闻i, link http://news.example/i.html, a guid, description 内容i, date 日期i (its
	 * words as character references, which the parser hands on in chunks of their own).
	 */
	static String rss(String title, int n) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\"><channel>\n<title>" + title + "</title><link>http://news.example/</link>\n");
		for (int i = 1; i <= n; i++) {
			s.append("<item>\n <title>新闻").append(i).append("</title>\n <link>http://news.example/")
					.append(i).append(".html</link>\n <guid>g").append(i).append("</guid>\n <description>内容")
					.append(i).append("</description>\n <pubDate>&#26085;&#26399;").append(i).append("</pubDate>\n</item>\n");
		}
		return s.append("</channel></rss>\n").toString();
	}
}
