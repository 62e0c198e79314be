package com.valsalia.concurrent;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A database opened by each kind of URL that the storage package serves, and queried through the
 * driver: local files (two connections sharing the lock file), zip and jar entries, http,
 * _memory_, ftp, sftp and smb (the last three skip without the servers, see ServerSettings).
 * Stores that can't be written keep no lock file; the others take an INSERT.
 */
public class DatabaseUrlTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final String[] NAMES = { "bolt", "nut", "washer" };

	/** The bytes of a Jackcess-made database with the table parts. */
	private static byte[] database;

	@BeforeClass
	public static void makeDatabase() throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		database = Files.readAllBytes(partsDatabase(folder.newFile("parts.mdb")).toPath());
	}

	/**
	 * Writes an Access 2003 file with the table parts (id, name) of three rows.
	 */
	public static File partsDatabase(File file) throws IOException {
		file.delete();
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
		try {
			Table t = new TableBuilder("parts").addColumn(new ColumnBuilder("id", DataType.LONG))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20)).toTable(db);
			for (int i = 0; i < NAMES.length; i++) {
				t.addRow(i + 1, NAMES[i]);
			}
		}
		finally {
			db.close();
		}
		return file;
	}

	/**
	 * Asserts that SELECT over parts gives its three rows.
	 */
	public static void assertParts(Connection c) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT id, name FROM parts ORDER BY id")) {
			for (int i = 0; i < NAMES.length; i++) {
				assertTrue(rs.next());
				assertEquals(i + 1, rs.getInt(1));
				assertEquals(NAMES[i], rs.getString(2));
			}
			assertFalse(rs.next());
		}
	}

	private static void insertPart(Connection c) throws SQLException {
		try (Statement st = c.createStatement()) {
			assertEquals(1, st.executeUpdate("INSERT INTO parts (id, name) VALUES (4, 'screw')"));
		}
	}

	private static int countParts(Connection c) throws SQLException {
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM parts")) {
			assertTrue(rs.next());
			return rs.getInt(1);
		}
	}

	/**
	 * Runs an INSERT on a store that can be written; a new connection sees the row.
	 */
	private static void insertAndCount(String url) throws SQLException {
		try (Connection c = DriverManager.getConnection(url)) {
			insertPart(c);
		}
		try (Connection c = DriverManager.getConnection(url)) {
			assertEquals(4, countParts(c));
		}
	}

	private static void selectParts(String url) throws SQLException {
		try (Connection c = DriverManager.getConnection(url)) {
			assertParts(c);
		}
	}

	@Test
	public void twoConnectionsOnALocalFileShareItsLockFile() throws Exception {
		File dir = folder.newFolder("shared");
		Files.write(new File(dir, "parts.mdb").toPath(), database);
		File ldb = new File(dir, "parts.ldb");
		// closed at once when the last user leaves; a short wait for the test of the user range
		// that a new user runs
		String url = "jdbc:access:" + dir + "/parts.mdb;delayedClose=-1;maxCacheSize=100;lockTimeout=100";
		try (Connection reader = DriverManager.getConnection(url); Connection writer = DriverManager.getConnection(url)) {
			Statement st = reader.createStatement();
			ResultSet read = st.executeQuery("SELECT name FROM parts");
			assertTrue(read.next());
			insertPart(writer);
			// one 64-byte user record each
			assertEquals(128, ldb.length());
			read.close();
			// the reader sees the writer's row
			assertEquals(4, countParts(reader));
		}
		for (int i = 0; i < 100 && ldb.exists(); i++) {
			Thread.sleep(50);
		}
		assertFalse("the last user removes the lock file", ldb.exists());
	}

	@Test
	public void entriesOfZipAndJarArchives() throws Exception {
		File zip = folder.newFile("store.zip");
		File jar = folder.newFile("lib.jar");
		for (File archive : new File[] { zip, jar }) {
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
				out.putNextEntry(new ZipEntry("db/parts.mdb"));
				out.write(database);
				out.closeEntry();
			}
			selectParts("jdbc:access:" + archive + "/db/parts.mdb");
		}
	}

	@Test
	public void httpIsReadWithoutALockFile() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			if (exchange.getRequestURI().getPath().equals("/files/parts.mdb")) {
				exchange.sendResponseHeaders(200, database.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(database);
				}
			}
			else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			selectParts("jdbc:access:http://127.0.0.1:" + server.getAddress().getPort() + "/files/parts.mdb");
		}
		finally {
			server.stop(0);
		}
		assertEquals(Arrays.asList("/files/parts.mdb"), requests);
	}

	@Test
	public void memoryDatabaseOnceFilled() throws Exception {
		CacheSettings settings = new CacheSettings(0, null, null, null);
		SourceFactory.create(SourceFactory.resolve("_memory_/url16.mdb", settings), database, 1000, settings);
		selectParts("jdbc:access:_memory_/url16.mdb");
		insertAndCount("jdbc:access:_memory_/url16.mdb");
		SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:access:_memory_/none16.mdb"));
		assertTrue(e.getMessage(), e.getMessage().contains("doesn't exist"));
	}

	@Test
	public void ftpInActiveAndPassiveMode() throws Exception {
		Properties p = ServerSettings.load();
		File dir = new File(p.getProperty("ftp.dir"));
		String base = "jdbc:access:ftp://" + p.getProperty("ftp.user") + ":" + p.getProperty("ftp.password") + "@"
				+ p.getProperty("host") + ":" + p.getProperty("ftp.port") + "/";
		// one file per mode: downloads are cached by the URL without its options
		for (String mode : new String[] { "active", "passive" }) {
			String path = "db16/" + mode + "/parts.mdb";
			ServerSettings.put(dir, path, database);
			selectParts(base + path + ";mode=" + mode);
			assertFalse(new File(dir, "db16/" + mode + "/parts.ldb").exists());
		}
	}

	@Test
	public void sftp() throws Exception {
		Properties p = ServerSettings.load();
		File dir = new File(p.getProperty("sftp.dir"));
		ServerSettings.put(dir, "db16/parts.mdb", database);
		selectParts("jdbc:access:sftp://" + p.getProperty("sftp.user") + ":" + p.getProperty("sftp.password") + "@"
				+ p.getProperty("host") + ":" + p.getProperty("sftp.port") + "/db16/parts.mdb");
	}

	@Test
	public void smb() throws Exception {
		Properties p = ServerSettings.load();
		ServerSettings.put(new File(p.getProperty("smb.dir")), "db16/parts.mdb", database);
		selectParts("jdbc:access:" + p.getProperty("smb.url") + "db16/parts.mdb");
		insertAndCount("jdbc:access:" + p.getProperty("smb.url") + "db16/parts.mdb");
	}
}
