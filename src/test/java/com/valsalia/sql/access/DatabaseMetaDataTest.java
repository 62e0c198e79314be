package com.valsalia.sql.access;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DatabaseMetaData of a connection to an Access 2000 file made with the Jackcess library: its
 * tables and their columns. Skipped while the driver is not part of the build.
 */
public class DatabaseMetaDataTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsTablesAndColumns() throws Exception {
		try {
			Class.forName("com.valsalia.sql.access.AccessDriver");
		}
		catch (ClassNotFoundException | LinkageError e) {
			Assume.assumeTrue("the Access driver is not in the build yet", false);
		}
		File file = new File(folder.getRoot(), "shop.mdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2000, file);
		try {
			new TableBuilder("Orders")
					.addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
					.addColumn(new ColumnBuilder("customer", DataType.TEXT).setLengthInUnits(40))
					.addColumn(new ColumnBuilder("total", DataType.MONEY))
					.toTable(db);
			new TableBuilder("Products")
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20))
					.toTable(db);
		}
		finally {
			db.close();
		}

		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			DatabaseMetaData meta = c.getMetaData();
			assertSame(c, meta.getConnection());

			ResultSet tables = meta.getTables(null, null, "%", new String[] { "TABLE" });
			assertTrue(tables.next());
			assertEquals("shop.mdb", tables.getString("TABLE_CAT"));
			assertEquals("Orders", tables.getString("TABLE_NAME"));
			assertEquals("TABLE", tables.getString("TABLE_TYPE"));
			assertTrue(tables.next());
			assertEquals("Products", tables.getString(3));
			assertFalse(tables.next());
			tables.close();

			ResultSet columns = meta.getColumns(null, null, "Orders", "%");
			String[] names = { "id", "customer", "total" };
			for (int i = 0; i < names.length; i++) {
				assertTrue(columns.next());
				assertEquals("Orders", columns.getString("TABLE_NAME"));
				assertEquals(names[i], columns.getString("COLUMN_NAME"));
				assertEquals(i + 1, columns.getInt("ORDINAL_POSITION"));
			}
			assertFalse(columns.next());
			columns.close();

			columns = meta.getColumns(null, null, "Orders", "total");
			assertTrue(columns.next());
			assertEquals(4, columns.getInt("DECIMAL_DIGITS"));
			assertEquals(4, c.createStatement().executeQuery("SELECT total FROM Orders").getMetaData().getScale(1));

			columns = meta.getColumns(null, null, "Orders", "cust%");
			assertTrue(columns.next());
			assertEquals(Types.VARCHAR, columns.getInt("DATA_TYPE"));
			assertEquals(40, columns.getInt("COLUMN_SIZE"));
			assertEquals("", columns.getString("IS_AUTOINCREMENT"));
			assertFalse(columns.next());
			columns.close();

			c.createStatement().execute("CREATE VIEW cheap AS SELECT customer, total FROM Orders WHERE total < 5");
			columns = meta.getColumns(null, null, "cheap", "%");
			assertTrue(columns.next());
			assertEquals("customer", columns.getString("COLUMN_NAME"));
			assertTrue(columns.next());
			assertEquals("total", columns.getString("COLUMN_NAME"));
			assertFalse(columns.next());
			columns = meta.getColumns(null, null, "%", "total");
			assertTrue(columns.next());
			assertEquals("Orders", columns.getString("TABLE_NAME"));
			assertTrue(columns.next());
			assertEquals("cheap", columns.getString("TABLE_NAME"));
			assertFalse(columns.next());
			assertFalse(meta.getPrimaryKeys(null, null, "cheap").next());
		}
		finally {
			c.close();
		}
	}
}
