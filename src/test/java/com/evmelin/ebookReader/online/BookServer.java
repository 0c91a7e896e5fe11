/*
 * Runs a local HTTP server on a free port that answers an exact request path, query included, with
 * the bytes registered by put. The Content-Length it sends is the one the caller chose. Each body
 * goes out in two halves with a wait on the gate latch between them, so a test can hold a download
 * midway. Declaring a length larger than the body gives a truncated download. Tests call put
 * before tapping the link that requests it.
 */
package com.evmelin.ebookReader.online;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The web reader tests' own book site on 127.0.0.1: serves each path the bytes put for it. */
final class BookServer {
	private final HttpServer server;
	private final Map<String, byte[]> books = new HashMap<>();
	private final Map<String, Integer> lengths = new HashMap<>();
	/** Each body is sent in two halves; while this is up, the second waits for it (10 s at most). */
	volatile CountDownLatch gate = new CountDownLatch(0);

	BookServer() throws IOException {
		// Port 0 lets the system pick a free port; put reads it back to build each URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Serves body at path (with its query), saying it is length bytes long; returns its URL. */
	String put(String path, byte[] body, int length) {
		books.put(path, body);
		lengths.put(path, length);
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().toString();
		byte[] body = books.get(path);
		if (body == null) {
			// Unregistered paths get 404, and -1 means no body follows.
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, lengths.get(path));
			// The split is at body.length / 2, so a 9-byte body sends bytes 0–3 first and bytes
			// 4–8 after the gate.
			exchange.getResponseBody().write(body, 0, body.length / 2);
			exchange.getResponseBody().flush();
			try {
				// If the latch is still up after 10 s, the wait times out and the second half is
				// sent anyway.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
		}
		// A body shorter than its length ends the connection early.
		exchange.close();
	}
}
