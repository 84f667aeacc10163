/*
 * Runs a JDK HttpServer on an OS-chosen loopback port. Its single handler serves the shared files
 * map, so tests can add or replace files and change ranges or delayMs while downloads run. Each
 * branch sets the headers and the inclusive from..to window, and the body is then written from
 * that window in chunks of up to 1024 bytes.
 */
package com.dralatro.downloadaccelerator;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves byte arrays on the loopback address. "Range: bytes=a-b" gets 206 and those bytes; a
 * missing name gets 404 with a body; "/nolength" sends 200 without a length. delayMs slows each
 * KB down; with ranges off, every file comes whole with 200.
 */
public final class RangeServer {

	/**
	 * A concurrent map, because handler threads read it while tests put into it.
	 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Volatile, so changes made on the test thread reach the handler threads.
	 */
	public volatile int delayMs = 0;
	public volatile boolean ranges = true;
	private final HttpServer server;

	public RangeServer() throws Exception {
		// Port 0 lets the OS pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool answers parallel range requests at the same time.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			byte[] data = files.get(exchange.getRequestURI().getPath().substring(1));
			String range = exchange.getRequestHeaders().getFirst("Range");
			// to is inclusive: a 5000-byte file spans 0 to 4999.
			int from = 0, to = data == null ? 0 : data.length - 1;
			if (data == null) {
				data = "no such file".getBytes();
				to = data.length - 1;
				boolean nolength = exchange.getRequestURI().getPath().equals("/nolength");
				// A response length of 0 makes HttpServer use chunked encoding, so /nolength sends
				// no Content-Length.
				exchange.sendResponseHeaders(nolength ? 200 : 404, nolength ? 0 : data.length);
			} else if (range != null && ranges) {
				// substring(6) drops "bytes=". The -1 limit keeps an empty end, so bytes=2500-
				// gives ["2500", ""] and runs to the last byte.
				String[] ends = range.substring(6).split("-", -1);
				from = Integer.parseInt(ends[0]);
				if (!ends[1].isEmpty())
					to = Math.min(to, Integer.parseInt(ends[1]));
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
				// Inclusive bounds: bytes=0-2499 sends 2500 bytes.
				exchange.sendResponseHeaders(206, to - from + 1);
			} else {
				exchange.sendResponseHeaders(200, data.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				// Each step writes at most 1024 bytes, the last one fewer, and may then sleep
				// delayMs.
				for (int i = from; i <= to; i += 1024) {
					out.write(data, i, Math.min(1024, to + 1 - i));
					if (delayMs > 0)
						Thread.sleep(delayMs);
				}
			} catch (Exception e) {
				// the client went away
			}
		});
		server.start();
	}

	public String add(String name, int size) {
		byte[] data = new byte[size];
		// The Random is seeded with the size, so the same size always gives the same bytes.
		new Random(size).nextBytes(data);
		files.put(name, data);
		return url(name);
	}

	public String url(String name) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
	}
}
