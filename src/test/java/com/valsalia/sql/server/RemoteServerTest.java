package com.valsalia.sql.server;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.sql.common.ListResultSet;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server as its start runs it (ServerRegistry.start with a service list), on a free port of
 * 127.0.0.1, and clients that reach it by URL through DriverManager: over a socket
 * (prefix//host:port/database) and through RMI (prefixrmi://host:port/database).
 */
public class RemoteServerTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** More rows than one block of a remote result set (10) and than a result sent whole. */
	private static final int ROWS = 60;

	private static ServerRegistry registry;

	private static String url;

	private static String rmiUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.getRoot(), "remote.mdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
		try {
			Table t = new TableBuilder("t")
					.addColumn(new ColumnBuilder("id", DataType.LONG))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20))
					.toTable(db);
			for (int i = 1; i <= ROWS; i++) {
				t.addRow(i, "n" + i);
			}
			// written by one test each, so the tests do not depend on their order
			for (String name : new String[] { "w", "r" }) {
				new TableBuilder(name)
						.addColumn(new ColumnBuilder("id", DataType.LONG))
						.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20))
						.toTable(db);
			}
		}
		finally {
			db.close();
		}
		int port = freePort();
		url = "jdbc:access://127.0.0.1:" + port + "/" + file.getAbsolutePath();
		Properties services = new Properties();
		services.setProperty("db", url);
		services.setProperty("db_autorun", "true");
		rmiUrl = "jdbc:access:rmi://127.0.0.1:" + freePort() + "/" + file.getAbsolutePath();
		services.setProperty("rmi", rmiUrl);
		services.setProperty("rmi_autorun", "true");
		registry = ServerRegistry.start(services, "127.0.0.1", port);
	}

	@AfterClass
	public static void stopServer() {
		if (registry != null) {
			registry.closeAll();
		}
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@Test
	public void selectScrollsOverBlocks() throws SQLException {
		try (Connection con = DriverManager.getConnection(url);
				Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ResultSet rs = st.executeQuery("SELECT id, name FROM t ORDER BY id")) {
			int n = 0;
			while (rs.next()) {
				n++;
				assertEquals(n, rs.getInt(1));
				assertEquals("n" + n, rs.getString("name"));
			}
			assertEquals(ROWS, n);
			assertTrue(rs.absolute(25));
			assertEquals(25, rs.getInt(1));
			assertTrue(rs.previous());
			assertEquals(24, rs.getInt(1));
			assertTrue(rs.last());
			assertEquals(ROWS, rs.getRow());
			assertTrue(rs.absolute(-3));
			assertEquals(ROWS - 2, rs.getInt(1));
			assertEquals(ROWS - 2, rs.getRow());
		}
	}

	@Test
	public void previousLeavesABlockBackward() throws SQLException {
		try (Connection con = DriverManager.getConnection(url);
				Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ResultSet rs = st.executeQuery("SELECT id FROM t ORDER BY id")) {
			for (int i = 1; i <= 11; i++) {
				assertTrue(rs.next());
			}
			assertEquals(11, rs.getInt(1));
			assertTrue(rs.previous());
			assertEquals(10, rs.getInt(1));
		}
	}

	@Test
	public void batchWithoutParameters() throws SQLException {
		try (Connection con = DriverManager.getConnection(url);
				PreparedStatement ps = con.prepareStatement("INSERT INTO w (id, name) VALUES (300, 'batch')")) {
			ps.addBatch();
			ps.addBatch();
			assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
		}
	}

	@Test
	public void smallResultComesWhole() throws SQLException {
		try (Connection con = DriverManager.getConnection(url);
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT id, name FROM t WHERE id <= 3")) {
			assertTrue(rs instanceof ListResultSet);
			assertSame(st, rs.getStatement());
			for (int i = 1; i <= 3; i++) {
				assertTrue(rs.next());
				assertEquals("n" + i, rs.getString("name"));
			}
			assertFalse(rs.next());
		}
	}

	@Test
	public void writesCommitsAndRollsBack() throws SQLException {
		try (Connection con = DriverManager.getConnection(url)) {
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO w (id, name) VALUES (?, ?)")) {
				ps.setInt(1, 100);
				ps.setString(2, "hundred");
				assertEquals(1, ps.executeUpdate());
			}
			try (Statement st = con.createStatement()) {
				assertEquals(1, st.executeUpdate("UPDATE w SET name = 'updated' WHERE id = 100"));
				con.setAutoCommit(false);
				st.executeUpdate("UPDATE w SET name = 'lost' WHERE id = 100");
				con.rollback();
				con.setAutoCommit(true);
				try (ResultSet rs = st.executeQuery("SELECT name FROM w WHERE id = 100")) {
					assertTrue(rs.next());
					assertEquals("updated", rs.getString(1));
				}
			}
		}
	}

	@Test
	public void metaDataListsTheTable() throws SQLException {
		try (Connection con = DriverManager.getConnection(url);
				ResultSet rs = con.getMetaData().getTables(null, null, "%", null)) {
			boolean found = false;
			while (rs.next()) {
				found |= "t".equalsIgnoreCase(rs.getString("TABLE_NAME"));
			}
			assertTrue(found);
			assertEquals("Access", con.getMetaData().getDatabaseProductName());
			try (PreparedStatement ps = con.prepareStatement("SELECT id, name FROM t WHERE id = ?")) {
				assertEquals(2, ps.getMetaData().getColumnCount());
			}
		}
	}

	@Test
	public void unknownServiceIsRefused() {
		try {
			DriverManager.getConnection(url.replace("remote.mdb", "other.mdb"));
			fail("connected to a database the server does not offer");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No suitable remote service"));
		}
	}

	@Test
	public void closedServerIsRefused() throws Exception {
		int port = freePort();
		String other = "jdbc:access://127.0.0.1:" + port + "/" + new File(folder.getRoot(), "remote.mdb").getAbsolutePath();
		Properties services = new Properties();
		services.setProperty("db", other);
		services.setProperty("db_autorun", "true");
		ServerRegistry second = ServerRegistry.start(services, "127.0.0.1", port);
		Connection con = DriverManager.getConnection(other);
		second.closeAll();
		try {
			con.createStatement().executeQuery("SELECT id FROM t");
			fail("a closed server answered");
		}
		catch (SQLException e) {
			// the socket of the stopped server is closed
		}
		try {
			DriverManager.getConnection(other);
			fail("connected to a stopped server");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Failed to connect"));
		}
	}

	@Test
	public void rmiFormQueriesAndWrites() throws SQLException {
		try (Connection con = DriverManager.getConnection(rmiUrl)) {
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO r (id, name) VALUES (?, ?)")) {
				ps.setInt(1, 200);
				ps.setString(2, "rmi");
				assertEquals(1, ps.executeUpdate());
			}
			try (PreparedStatement ps = con.prepareStatement("SELECT name FROM r WHERE id = ?")) {
				assertEquals(1, ps.getParameterMetaData().getParameterCount());
				assertEquals(1, ps.getMetaData().getColumnCount());
				ps.setInt(1, 200);
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals("rmi", rs.getString(1));
				}
			}
			try (Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					ResultSet rs = st.executeQuery("SELECT id FROM t ORDER BY id")) {
				int n = 0;
				while (rs.next()) {
					assertEquals(++n, rs.getInt(1));
				}
				assertEquals(ROWS, n);
				assertTrue(rs.absolute(30));
				assertEquals(30, rs.getInt(1));
			}
			try (ResultSet rs = con.getMetaData().getTables(null, null, "r", null)) {
				assertTrue(rs.next());
			}
		}
	}
}
