/*
 * Stand-in for the update service that DreSoapAdapter calls (the real one cannot be reached here), written for this
 * project from its callers. A small SOAP 1.1 server over HTTPS on 127.0.0.1 (com.sun.net.httpserver), reached as a
 * proxy is for https URLs: each CONNECT gets a tunnel to it. It reads the method and its parameters from the request
 * body and answers from the data in stubs/src/test/resources/dictservice (service.properties, the apk files beside
 * it, and service.p12: a self-signed key and certificate for dict-service.example, password "dictservice"):
 *   get_update_content(p_code, type, lang): "status=1; " and the entry for lang as <name>, <version>, <language>,
 *     <date>, <description>, <apkUrl>; "status=0" when it has none;
 *   dl_newword(p_code, l_num, dict): "status=1; " and each new word numbered above l_num as
 *     "name=…; cnt=…; dict=…; num=…; date=…; link=…; "; "status=0" when there are none;
 *   check_sid(code, sid): always refused, "status=0; msg=sid refused".
 * Any other method or a request that is not a SOAP call gets a SOAP Fault (HTTP 500). The apk files are served at
 * /download/<file>: the apkUrl it gives names the Host the request came to, so a client that reached it through
 * https.proxyHost/https.proxyPort (proxyThisJvm) downloads the same way.
 * By hand (from the project root, after mvn test-compile; the port is the tunnel's):
 *   java -cp target/test-classes com.evmelin.dictservice.UpdateService [port [data folder]]
 */
package com.evmelin.dictservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class UpdateService {
	public static final String DATA = "stubs/src/test/resources/dictservice";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final char[] PASSWORD = "dictservice".toCharArray();

	/** The service's data as loaded from its folder; tests may change entries. */
	public final Properties data = new Properties();
	private final File folder;
	private HttpServer server;
	private ServerSocket tunnel;
	private SSLContext tls;
	private SSLSocketFactory previousFactory;
	private ExecutorService threads;
	private volatile CountDownLatch gate;
	private volatile boolean sendRest;

	public UpdateService(File folder) throws IOException {
		this.folder = folder;
		try (Reader in = new InputStreamReader(new FileInputStream(new File(folder, "service.properties")),
				StandardCharsets.UTF_8)) {
			data.load(in);
		}
	}

	public static void main(String[] args) throws IOException {
		UpdateService service = new UpdateService(new File(args.length > 1 ? args[1] : DATA));
		int port = service.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Update service tunnel on 127.0.0.1:" + port + ", until stopped (Ctrl-C)");
	}

	/** Serves HTTPS on 127.0.0.1, its tunnel at port (0 takes a free one), and returns the tunnel's port. */
	public int start(int port) throws IOException {
		try (InputStream in = new FileInputStream(new File(folder, "service.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, PASSWORD);
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keys, PASSWORD);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
			trustManagers.init(keys);
			tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		server = https;
		server.createContext("/", this::soap);
		server.createContext("/download/", this::download);
		threads = Executors.newCachedThreadPool();
		server.setExecutor(threads);
		server.start();
		tunnel = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		threads.execute(this::tunnel);
		return tunnel.getLocalPort();
	}

	/** Sends this JVM's https URLs here (https.proxyHost/https.proxyPort) and has its HTTPS clients trust the service. */
	public void proxyThisJvm() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/** Stops serving and gives the JVM back its own settings: all tests share one JVM. */
	public void stop() {
		if (previousFactory != null) {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
		}
		server.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// already closed
		}
		threads.shutdownNow();
	}

	/** Answers each CONNECT, whatever host it names, with a tunnel to the HTTPS server. */
	private void tunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				threads.execute(() -> connect(client));
			} catch (IOException e) {
				return;
			}
		}
	}

	private void connect(Socket client) {
		try (Socket c = client; Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int b, last = 0; (b = in.read()) != -1 && (last = last << 8 | b) != 0x0D0A0D0A;) {
				// skips the request's head, up to its empty line
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			threads.execute(() -> pipe(in, s));
			pipe(s.getInputStream(), c);
		} catch (IOException e) {
			// a side closed
		}
	}

	private static void pipe(InputStream from, Socket to) {
		try {
			from.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// a side closed
		}
	}

	/** From now on replies wait for go(): a SOAP reply whole, an apk after its first half. */
	public void hold() {
		gate = new CountDownLatch(1);
	}

	/** Lets the held replies go on; rest false ends a held apk there, short of its length. */
	public void go(boolean rest) {
		CountDownLatch held = gate;
		sendRest = rest;
		gate = null;
		held.countDown();
	}

	private boolean pass(CountDownLatch held) {
		try {
			return held == null || held.await(30, TimeUnit.SECONDS) && sendRest;
		} catch (InterruptedException e) {
			return false;
		}
	}

	private void soap(HttpExchange ex) throws IOException {
		CountDownLatch held = gate;
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element envelope = factory.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			Element call = child(child(envelope));
			if (!ENV.equals(envelope.getNamespaceURI()) || call == null) {
				throw new IllegalArgumentException("Not a SOAP call");
			}
			Map<String, String> params = new HashMap<String, String>();
			for (Element p = child(call); p != null; p = next(p)) {
				params.put(p.getLocalName(), p.getTextContent());
			}
			String method = call.getLocalName();
			String value = answer(method, params, ex.getRequestHeaders().getFirst("Host"));
			body = "<ns1:" + method + "Response xmlns:ns1=\"" + escape(call.getNamespaceURI()) + "\"><return>"
					+ escape(value) + "</return></ns1:" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(e.toString())
					+ "</faultstring></SOAP-ENV:Fault>";
		}
		pass(held);
		byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
				+ "\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	private String answer(String method, Map<String, String> params, String host) {
		switch (method) {
		case "get_update_content":
			String lang = params.get("lang");
			String key = "app." + lang + ".";
			if (data.getProperty(key + "version") == null) {
				return "status=0";
			}
			return "status=1; <name>" + data.getProperty(key + "name") + "</name><version>"
					+ data.getProperty(key + "version") + "</version><language>" + lang + "</language><date>"
					+ data.getProperty(key + "date") + "</date><description>" + data.getProperty(key + "description")
					+ "</description><apkUrl>https://" + host + "/download/" + data.getProperty(key + "apk")
					+ "</apkUrl>";
		case "dl_newword":
			int lastNum = Integer.parseInt(params.get("l_num").trim());
			TreeMap<Integer, String[]> words = new TreeMap<Integer, String[]>();
			for (String k : data.stringPropertyNames()) {
				if (k.startsWith("word.") && Integer.parseInt(k.substring(5)) > lastNum) {
					words.put(Integer.parseInt(k.substring(5)), data.getProperty(k).split("\\|"));
				}
			}
			StringBuilder s = new StringBuilder(words.isEmpty() ? "status=0" : "status=1; ");
			for (Map.Entry<Integer, String[]> w : words.entrySet()) {
				String[] f = w.getValue();
				s.append("name=").append(f[0]).append("; cnt=").append(f[1]).append("; dict=").append(f[2])
						.append("; num=").append(w.getKey()).append("; date=").append(f[3]).append("; link=")
						.append(f[4]).append("; ");
			}
			return s.toString();
		case "check_sid":
			return "status=0; msg=sid refused";
		default:
			throw new IllegalArgumentException("No method " + method);
		}
	}

	private void download(HttpExchange ex) throws IOException {
		CountDownLatch held = gate;
		String name = ex.getRequestURI().getPath().substring("/download/".length());
		File file = new File(folder, name);
		if (!name.matches("[\\w.-]+\\.apk") || !file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes, 0, bytes.length / 2);
		out.flush();
		if (pass(held)) {
			out.write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
		}
		ex.close(); // short of the length, this drops the connection
	}

	private static Element child(Element parent) {
		return parent == null ? null : element(parent.getFirstChild());
	}

	private static Element next(Element e) {
		return element(e.getNextSibling());
	}

	private static Element element(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
