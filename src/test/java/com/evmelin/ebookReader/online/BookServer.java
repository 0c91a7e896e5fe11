package com.evmelin.ebookReader.online;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** The web reader tests' own book site on 127.0.0.1: serves each path the bytes put for it. */
final class BookServer {
	private final HttpServer server;
	private final Map<String, byte[]> books = new HashMap<>();
	private final Map<String, Integer> lengths = new HashMap<>();

	BookServer() throws IOException {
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
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, lengths.get(path));
			exchange.getResponseBody().write(body);
		}
		// A body shorter than its length ends the connection early.
		exchange.close();
	}
}
