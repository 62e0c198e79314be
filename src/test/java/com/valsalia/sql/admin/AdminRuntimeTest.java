package com.valsalia.sql.admin;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.sql.StatementHandle;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.TableAccess;
import com.valsalia.sql.server.ServerRegistry;

import java.awt.EventQueue;
import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The admin runtime in remote mode against a server started here on a free port of 127.0.0.1: the
 * handshake brings the service list, the server's events bring the connections, command 201
 * closes one, and a wrong admin password is refused.
 */
public class AdminRuntimeTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static ServerRegistry server;
	static int port;
	static String url;
	static File file;

	/** Starts a server offering the service "demo" over a Jackcess-made file, and the admin on it. */
	static void startServerAndAdmin(TemporaryFolder folder) throws Exception {
		file = new File(folder.getRoot(), "admin.mdb");
		try (Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file)) {
			new TableBuilder("t").addColumn(new ColumnBuilder("a", DataType.LONG)).toTable(db).addRow(1);
		}
		Class.forName("com.valsalia.sql.access.AccessDriver");
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		url = "jdbc:access://127.0.0.1:" + port + "/" + file.getAbsolutePath();
		Properties services = new Properties();
		services.setProperty("demo", url);
		services.setProperty("demo_autorun", "true");
		server = ServerRegistry.start(services, "127.0.0.1", port);
		AdminRuntime.start(-1, null, "127.0.0.1", port, null, null);
	}

	static Connection connectClient() throws SQLException {
		return DriverManager.getConnection(url);
	}

	/** Waits, for at most 10 s, until the admin's mirror of "demo" holds that many connections. */
	static int[] awaitConnections(int count) throws Exception {
		RemoteService demo = AdminRuntime.server.findByName("demo");
		for (int i = 0; i < 200 && demo.getConnectionIds().length != count; i++) {
			EventQueue.invokeAndWait(() -> { });
			Thread.sleep(50);
		}
		assertEquals(count, demo.getConnectionIds().length);
		return demo.getConnectionIds();
	}

	@BeforeClass
	public static void start() throws Exception {
		startServerAndAdmin(folder);
	}

	@AfterClass
	public static void stop() {
		AdminRuntime.stop();
		if (server != null) {
			server.closeAll();
		}
	}

	@Test
	public void servicesAndConnectionsFollowTheServer() throws Exception {
		assertNotNull("remote mode", AdminRuntime.remote);
		RemoteService demo = AdminRuntime.server.findByName("demo");
		assertNotNull(demo);
		assertEquals(server.findByName("demo").getId(), demo.getId());
		assertTrue(demo.isRunning());

		Connection client = connectClient();
		int id = awaitConnections(1)[0];
		assertNotNull(demo.getConnection(id));
		client.close();
		awaitConnections(0);
	}

	@Test
	public void command201TerminatesTheConnection() throws Exception {
		Connection client = connectClient();
		int id = awaitConnections(1)[0];
		AdminClient.sendCommand(201, new int[] { AdminRuntime.server.findByName("demo").getId(), id });
		awaitConnections(0);
		assertEquals(0, server.findByName("demo").getConnectionIds().length);
		try {
			client.createStatement().executeQuery("SELECT a FROM t");
			fail("the connection was terminated");
		} catch (SQLException expected) {
		}
	}

	@Test
	public void wrongAdminPasswordIsRefused() throws Exception {
		RemoteAdmin admin = RemoteAdmin.connect(-1, "127.0.0.1", port, null, 5000);
		try {
			admin.handshake("wrong".getBytes("ISO8859_1"));
			fail("a wrong password logs in");
		} catch (SQLException expected) {
		} finally {
			admin.close();
		}
	}

	@Test
	public void anOpenResultSetShowsItsTableInTheOpenTableRows() throws Exception {
		try (Connection local = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath())) {
			ConnectionContext connection = (ConnectionContext) local;
			ResultSet rs = local.createStatement().executeQuery("SELECT a FROM t");
			assertTrue(rs.next());
			TableAccess table = (TableAccess) connection.getAccessTables().elementAt(0);
			assertEquals("t", table.getName());
			assertSame(connection, table.getSession());
			StatementHandle physical = (StatementHandle) connection.getPhysicalTables().elementAt(0);
			assertEquals("t", physical.getName());
			// the record lock rows of both tabs: record number, the table's columns, status, lock
			assertEquals("a", table.getRecordLocks().getMetaData().getColumnName(2));
			assertFalse(physical.getResultSet().next());
			rs.close();
			assertEquals(0, connection.getAccessTables().size());
			assertEquals(0, connection.getPhysicalTables().size());
		}
	}
}
