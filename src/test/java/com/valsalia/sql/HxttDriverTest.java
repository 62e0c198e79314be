package com.valsalia.sql;

import static org.junit.Assert.*;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.SQLState;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import org.junit.Test;

/**
 * URL parsing and the java.sql.Driver methods of the driver base.
 */
public class HxttDriverTest {

	private static HxttDriver driver(int type) {
		return new HxttDriver(type) {
		};
	}

	@Test
	public void localPathsOfTheMainDriver() {
		CacheSettings s = HxttDriver.parseConnectionInfo("jdbc:access:/data/db.mdb");
		assertNotNull(s);
		assertEquals(SQLState.Access_Offset, s.driverIndex);
		assertEquals(10, s.dbType);
		assertEquals("/data/db.mdb", s.path);
		assertEquals("/data/db.mdb", s.databasePath);
		assertNull(s.host);
		assertNull(s.rmiHost);
		assertEquals("jdbc:access:/data/db.mdb", s.name);
		// the evaluation limits apply to every connection
		assertTrue(s.trialVersion);

		assertEquals("c:/data/db.mdb", HxttDriver.parseConnectionInfo("jdbc:access:c:/data/db.mdb").path);
		// as in a file URL, "///x" is the absolute path "/x", and a '/' before a drive letter goes
		assertEquals("/data/db.mdb", HxttDriver.parseConnectionInfo("jdbc:access:///data/db.mdb").path);
		assertEquals("c:/data/db.mdb", HxttDriver.parseConnectionInfo("jdbc:access:///c:/data/db.mdb").path);
		assertEquals("c:/data/db.mdb", HxttDriver.parseConnectionInfo("jdbc:access:/c:/data/db.mdb").path);
		assertEquals("", HxttDriver.parseConnectionInfo("jdbc:access:").path);
		// the prefix is matched in any case
		assertEquals("/x.mdb", HxttDriver.parseConnectionInfo("JDBC:Access:/x.mdb").path);
	}

	@Test
	public void embeddedPrefixIsItsOwnRowOfTheSameProduct() {
		CacheSettings s = HxttDriver.parseConnectionInfo("jdbc:hxtt:access:/data/db.accdb");
		assertEquals(SQLState.Access_Embedded_Offset, s.driverIndex);
		assertEquals(10, s.dbType);
		assertEquals("/data/db.accdb", s.path);
		// other products
		assertEquals(2, HxttDriver.parseConnectionInfo("jdbc:dbf:/data").dbType);
		assertEquals(2, HxttDriver.parseConnectionInfo("jdbc:hxtt:dbf:/data").dbType);
		assertEquals(12, HxttDriver.parseConnectionInfo("jdbc:excel:/x.xls").dbType);
	}

	@Test
	public void remoteServersAndRmi() {
		CacheSettings s = HxttDriver.parseConnectionInfo("jdbc:access://server:9000/sales/db.mdb");
		assertEquals("server", s.host);
		assertEquals(9000, s.port);
		assertEquals("sales/db.mdb", s.database);
		assertEquals(1, s.type);
		assertEquals(ConnectionUrl.DEFAULT_PORT, HxttDriver.parseConnectionInfo("jdbc:access://server/db").port);

		s = HxttDriver.parseConnectionInfo("jdbc:access:rmi://registry:2000/published");
		assertEquals("registry", s.rmiHost);
		assertEquals(2000, s.port);
		assertEquals("published", s.key);
		assertNull(s.host);
		assertEquals(ConnectionUrl.DEFAULT_RMI_PORT, HxttDriver.parseConnectionInfo("jdbc:access:rmi://registry/p").port);
	}

	@Test
	public void urlPropertiesAreMergedOverTheGivenOnes() throws SQLException {
		Properties info = new Properties();
		info.setProperty("password", "given");
		info.setProperty("lockTimeout", "5000");
		CacheSettings s = ConnectionUrl.parse(SQLState.Access_Offset,
				"jdbc:access:/data/db.mdb?password=secret&charSet=UTF-8;delayedClose=7", info);
		assertEquals("/data/db.mdb", s.path);
		assertEquals("secret", s.password);
		assertEquals("UTF-8", s.charset);
		assertEquals(5000, s.lockTimeout);
		assertEquals(7000, s.delayedCloseMillis);
		assertEquals("jdbc:access:/data/db.mdb", s.name);
		// the caller's properties are not changed
		assertEquals("given", info.getProperty("password"));
		assertNull(info.getProperty("charSet"));
		// ';' starts the properties too
		assertEquals("true", ConnectionUrl.parse(SQLState.Access_Offset, "jdbc:access:/db.mdb;readOnlyMode=true", null)
				.properties.getProperty("readOnlyMode"));
	}

	@Test
	public void badUrlsGiveNull() {
		assertNull(HxttDriver.parseConnectionInfo(null));
		assertNull(HxttDriver.parseConnectionInfo("jdbc:odbc:x"));
		assertNull(HxttDriver.parseConnectionInfo("jdbc:access://server:port/db"));
		assertNull(HxttDriver.parseConnectionInfo("jdbc:access:/db.mdb?novalue"));
		try {
			ConnectionUrl.parse(SQLState.Access_Offset, "jdbc:hxtt:access:/db.mdb", null);
			fail("a URL of another row");
		}
		catch (SQLException e) {
			assertEquals(SQLState.C_Connection_Exception, e.getErrorCode());
		}
	}

	@Test
	public void driverMethods() throws SQLException {
		HxttDriver main = driver(SQLState.Access_Offset);
		HxttDriver embedded = driver(SQLState.Access_Embedded_Offset);
		assertTrue(main.acceptsURL("jdbc:access:/db.mdb"));
		assertFalse(main.acceptsURL("jdbc:hxtt:access:/db.mdb"));
		assertFalse(main.acceptsURL(null));
		assertTrue(embedded.acceptsURL("jdbc:hxtt:access:/db.mdb"));
		assertFalse(embedded.acceptsURL("jdbc:access:/db.mdb"));
		// a URL of another driver: null, as JDBC asks
		assertNull(main.connect("jdbc:dbf:/data", new Properties()));
		assertEquals(5, main.getMajorVersion());
		assertEquals(1, main.getMinorVersion());
		assertFalse(main.jdbcCompliant());
		try {
			main.getParentLogger();
			fail();
		}
		catch (SQLFeatureNotSupportedException e) {
		}
		DriverPropertyInfo[] infos = main.getPropertyInfo("jdbc:access:/db.mdb?password=pw", null);
		DriverPropertyInfo password = null;
		for (DriverPropertyInfo info : infos) {
			if (info.name.equals("password")) {
				password = info;
			}
			assertFalse(info.required);
			assertNotNull(info.description);
		}
		assertNotNull(password);
		assertEquals("pw", password.value);
	}

	@Test
	public void embeddedDriverWithoutItsOwnConnectRefusesLocalUrls() {
		try {
			driver(SQLState.Access_Embedded_Offset).connect("jdbc:hxtt:access:/db.mdb", null);
			fail();
		}
		catch (SQLException e) {
			assertEquals(SQLState.C_Connection_Exception, e.getErrorCode());
		}
	}

	@Test
	public void loggerIsHandedToNewConnections() {
		assertNull(HxttDriver.getLogger());
		com.valsalia.sql.common.ConnectionProperties listener = new com.valsalia.sql.common.ConnectionProperties() {
			public void doTransaction(int action, com.valsalia.sql.common.Transaction cf) {
			}
		};
		HxttDriver.setLogger(listener);
		try {
			assertSame(listener, HxttDriver.getLogger());
		}
		finally {
			HxttDriver.setLogger(null);
		}
	}
}
