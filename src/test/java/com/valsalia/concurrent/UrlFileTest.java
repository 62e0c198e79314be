package com.valsalia.concurrent;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A database file read over http: downloaded once, read-only.
 */
public class UrlFileTest {

	private HttpServer server;

	private String base;

	private final byte[] content = new byte[50000];

	private int requests = 0;

	@Before
	public void start() throws Exception {
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) (i * 13);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			synchronized (this) {
				requests++;
			}
			if (exchange.getRequestURI().getPath().equals("/data/db.mdb")) {
				exchange.sendResponseHeaders(200, content.length);
				OutputStream out = exchange.getResponseBody();
				out.write(content);
				out.close();
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void httpFileIsReadAndRefusesWrites() throws SQLException {
		CacheSettings settings = new CacheSettings(0, null, null, null);
		BlockLock db = SourceFactory.resolve(base + "/data/db.mdb", settings);
		assertTrue(db instanceof UrlFile);
		assertEquals("db.mdb", db.getName());
		assertEquals(base + "/data/db.mdb", db.getPath());
		EntryReader r = SourceFactory.open(db, 6, 1000, settings, 4096);
		assertEquals(content.length, r.getLength());
		byte[] b = new byte[1000];
		r.readFullyAt(40000, b, 0, b.length);
		for (int i = 0; i < b.length; i++) {
			assertEquals(content[40000 + i], b[i]);
		}
		for (int mode : new int[] { 6, 1 }) {
			EntryReader w = SourceFactory.open(db, mode, 1000, settings);
			try {
				w.writeAt(0, b, 0, 1);
				fail("http files are read-only");
			} catch (SQLException e) {
				assertEquals(40960, e.getErrorCode());
			}
			w.close();
		}
		r.close();
		try {
			db.delete();
			fail("http files are read-only");
		} catch (SQLException e) {
			assertEquals(40960, e.getErrorCode());
		}
		// a second file object of the same URL uses the download already made
		BlockLock again = SourceFactory.resolve(base + "/data/db.mdb", settings);
		assertEquals(content.length, again.getLength());
		assertEquals(1, requests);
		// the sibling lock file does not exist on the server
		try {
			SourceFactory.open(db.withExtension("ldb"), 3, 1000, settings);
			fail("no such file on the server");
		} catch (SQLException e) {
			assertEquals(393216, e.getErrorCode());
		}
	}
}
