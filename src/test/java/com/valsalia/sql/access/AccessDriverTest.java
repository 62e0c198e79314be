package com.valsalia.sql.access;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Access drivers: the banner, and a connection by each URL form to files made with the
 * Jackcess library. The driver classes are loaded by name, so the test is skipped while they are
 * not part of the build.
 */
public class AccessDriverTest {

	private static final String DRIVER = "com.valsalia.sql.access.AccessDriver";

	private static final String EMBEDDED_DRIVER = "com.valsalia.sql.access.EmbeddedDriver";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Class<?> driverClass;

	@BeforeClass
	public static void loadDriver() {
		try {
			driverClass = Class.forName(DRIVER);
		}
		catch (ClassNotFoundException | LinkageError e) {
			driverClass = null;
		}
	}

	private static void assumeDriver() {
		Assume.assumeTrue("the Access driver is not in the build yet", driverClass != null);
	}

	private File createDatabase(String name, Database.FileFormat format) throws Exception {
		File file = new File(folder.getRoot(), name);
		Database db = DatabaseBuilder.create(format, file);
		try {
			Table t = new TableBuilder("Customers")
					.addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(50))
					.toTable(db);
			t.addRow(Integer.valueOf(0), "first");
			t.addRow(Integer.valueOf(0), "second");
		}
		finally {
			db.close();
		}
		return file;
	}

	private static void checkConnection(Connection c, String catalog) throws SQLException {
		assertNotNull(c);
		try {
			assertFalse(c.isClosed());
			assertEquals(catalog, c.getCatalog());
			assertTrue(c.isValid(0));
			assertTrue(c.getAutoCommit());
			assertNotNull(c.createStatement());
		}
		finally {
			c.close();
		}
		assertTrue(c.isClosed());
		assertFalse(c.isValid(0));
	}

	@Test
	public void mainPrintsTheEvaluationBanner() throws Exception {
		assumeDriver();
		Method main = driverClass.getMethod("main", String[].class);
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			main.invoke(null, (Object) new String[0]);
		}
		finally {
			System.setOut(saved);
		}
		String banner = out.toString("UTF-8").trim();
		assertTrue(banner, banner.contains("Access"));
		assertTrue(banner, banner.contains("Version 5.1"));
		assertTrue(banner, banner.contains("For Evaluation Purpose"));
	}

	@Test
	public void loadingTheDriverRegistersIt() throws Exception {
		assumeDriver();
		Driver d = DriverManager.getDriver("jdbc:access:/any.mdb");
		assertEquals(DRIVER, d.getClass().getName());
		assertEquals(5, d.getMajorVersion());
	}

	@Test
	public void connectsByAPathToAnAccess2000File() throws Exception {
		assumeDriver();
		File file = createDatabase("sales.mdb", Database.FileFormat.V2000);
		checkConnection(DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath()), "sales.mdb");
	}

	@Test
	public void connectsByAFileUrlToAnAccess2007File() throws Exception {
		assumeDriver();
		File file = createDatabase("sales.accdb", Database.FileFormat.V2007);
		String path = file.getAbsolutePath().replace('\\', '/');
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		checkConnection(DriverManager.getConnection("jdbc:access://" + path), "sales.accdb");
	}

	@Test
	public void connectsWithUrlProperties() throws Exception {
		assumeDriver();
		File file = createDatabase("props.mdb", Database.FileFormat.V2003);
		Properties info = new Properties();
		info.setProperty("lockTimeout", "3000");
		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath() + "?readOnlyMode=true", info);
		try {
			assertNotNull(c);
		}
		finally {
			c.close();
		}
	}

	@Test
	public void connectsToAFolderOfDatabases() throws Exception {
		assumeDriver();
		createDatabase("a.mdb", Database.FileFormat.V2000);
		createDatabase("b.accdb", Database.FileFormat.V2007);
		Connection c = DriverManager.getConnection("jdbc:access:" + folder.getRoot().getAbsolutePath());
		try {
			assertNull(c.getCatalog());
			c.setCatalog("b.accdb");
			assertEquals("b.accdb", c.getCatalog());
		}
		finally {
			c.close();
		}
	}

	@Test
	public void embeddedDriverConnectsByItsOwnPrefix() throws Exception {
		assumeDriver();
		File file = createDatabase("embedded.mdb", Database.FileFormat.V2000);
		Driver embedded = (Driver) Class.forName(EMBEDDED_DRIVER).getConstructor().newInstance();
		assertNull(embedded.connect("jdbc:access:" + file.getAbsolutePath(), null));
		// a trailing separator is dropped
		checkConnection(embedded.connect("jdbc:hxtt:access:" + file.getAbsolutePath() + File.separator, null),
				"embedded.mdb");
	}

	@Test
	public void refusesFilesThatAreNoAccessDatabase() throws Exception {
		assumeDriver();
		File text = folder.newFile("notes.txt");
		try {
			DriverManager.getConnection("jdbc:access:" + text.getAbsolutePath());
			fail("a text file is no database");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("notes.txt"));
		}
	}
}
