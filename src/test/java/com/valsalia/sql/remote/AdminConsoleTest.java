package com.valsalia.sql.remote;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;
import com.valsalia.security.DES;
import com.valsalia.security.DesKey;
import com.valsalia.sql.common.CommonDescriptor;
import com.valsalia.sql.server.ServerRegistry;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server side of a remote console, spoken as the console speaks it: the login on the
 * server's port, the events of the services (a connection opened), and a command (close a
 * connection).
 */
public class AdminConsoleTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ServerRegistry registry;

	private static String url;

	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.getRoot(), "admin.mdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
		try {
			new TableBuilder("t").addColumn(new ColumnBuilder("id", DataType.LONG)).toTable(db);
		}
		finally {
			db.close();
		}
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		url = "jdbc:access://127.0.0.1:" + port + "/" + file.getAbsolutePath();
		Properties services = new Properties();
		services.setProperty("db", url);
		services.setProperty("db_autorun", "true");
		registry = ServerRegistry.start(services, "127.0.0.1", port);
	}

	@AfterClass
	public static void stopServer() {
		if (registry != null) {
			registry.closeAll();
		}
	}

	/**
	 * @return the next event the console receives, waiting up to 10 s
	 */
	private static CommonDescriptor nextEvent(RemoteChannel channel) throws Exception {
		for (int i = 0; i < 1000; i++) {
			GrowableByteArrayStream frame = channel.receive();
			if (frame != null) {
				return CommonDescriptor.read(frame);
			}
			Thread.sleep(10);
		}
		fail("no event from the server");
		return null;
	}

	@Test
	public void consoleLogsInSeesAConnectionAndClosesIt() throws Exception {
		RemoteChannel channel = RemoteChannel.open(SQLState.TCP_CLIENT, "127.0.0.1", port, null, 20000);
		RemoteRequest console = new RemoteRequest(channel.getToken()) {
		};
		console.attach(channel);
		byte[] head = new byte[8];
		int now = (int) System.currentTimeMillis();
		ByteConverter.writeInt(now, head, 0, 4);
		ByteConverter.writeInt(now - 80298029, head, 4, 4);
		DES cipher = new DES(new DesKey(CipherDefaults.DEFAULT_KEY, 0, CipherDefaults.DEFAULT_KEY.length, false));
		Object[] reply = (Object[]) console.callRemoteWithArg(268435457, cipher.padAndEncrypt(head, 0, head.length));
		byte[] rows = (byte[]) reply[1];
		rows = cipher.decryptAndUnpad(rows, 0, rows.length);
		Object[][] services = (Object[][]) GrowableByteArrayStream.readValue(rows, 0, rows.length);
		assertEquals(1, services.length);
		assertEquals("db", services[0][1]);

		Connection con = DriverManager.getConnection(url);
		CommonDescriptor opened = nextEvent(channel);
		assertEquals(-200, opened.type);
		assertEquals(((int[]) services[0][0])[0], opened.ids[0]);

		console.sendDescriptor(new CommonDescriptor(201, new int[] { opened.ids[0], opened.ids[1] }, null));
		CommonDescriptor closed = nextEvent(channel);
		assertEquals(-201, closed.type);
		assertTrue(con.isClosed());
	}

	@Test
	public void wrongKeyIsRefused() throws Exception {
		RemoteChannel channel = RemoteChannel.open(SQLState.TCP_CLIENT, "127.0.0.1", port, null, 20000);
		RemoteRequest console = new RemoteRequest(channel.getToken()) {
		};
		console.attach(channel);
		byte[] key = { 1, 2, 3, 4, 5, 6, 7, 8 };
		DES cipher = new DES(new DesKey(key, 0, key.length, false));
		try {
			console.callRemoteWithArg(268435457, cipher.padAndEncrypt(new byte[8], 0, 8));
			fail("a console with another key logged in");
		}
		catch (SQLException e) {
			// refused
		}
		finally {
			console.close();
		}
	}
}
