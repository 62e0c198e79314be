package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.IndexCursor;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CREATE TABLE (with a primary key, and AS SELECT), CREATE/DROP INDEX, REINDEX, ALTER TABLE,
 * DROP TABLE and PACK TABLE through DriverManager on Jackcess-made .mdb and .accdb files: the new table takes rows
 * and keeps its keys unique, a new connection and the Jackcess library read it and find rows
 * through its indexes.
 */
public class DataDefinitionTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static void createsAndDrops(String fileName) throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.newFolder(), fileName);
		Database db = DatabaseBuilder.create(fileName.endsWith(".mdb") ? Database.FileFormat.V2000
				: Database.FileFormat.V2007, file);
		new TableBuilder("old").addColumn(new ColumnBuilder("x", DataType.LONG)).toTable(db);
		new TableBuilder("kept").addColumn(new ColumnBuilder("x", DataType.LONG)).toTable(db).addRow(5);
		db.close();

		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate(
					"CREATE TABLE t (id COUNTER PRIMARY KEY, name VARCHAR(40) NOT NULL, price CURRENCY, born DATE, note MEMO)"));
			assertEquals(1, st.executeUpdate("CREATE UNIQUE INDEX byname ON t (name)"));
			st.executeUpdate("INSERT INTO t (name, price, note) VALUES ('lamp', 2.5, 'a memo')");
			st.executeUpdate("INSERT INTO t (name) VALUES ('rug')");
			try {
				st.executeUpdate("INSERT INTO t (name) VALUES ('rug')");
				fail("a second rug in the unique index");
			}
			catch (SQLException expected) {
			}
			ResultSet rs = st.executeQuery("SELECT id, name, price FROM t ORDER BY id");
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
			assertEquals("lamp", rs.getString(2));
			assertEquals(new BigDecimal("2.5"), rs.getBigDecimal(3).stripTrailingZeros());
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
			assertFalse(rs.next());
			assertEquals(1, st.executeUpdate("DROP TABLE old"));
			st.executeUpdate("CREATE INDEX byx ON kept (x)");
			st.executeUpdate("INSERT INTO kept VALUES (7)");
			assertEquals(1, st.executeUpdate("REINDEX byx ON kept"));
			assertEquals(2, st.executeUpdate("CREATE TABLE copy AS SELECT id, name FROM t"));
			st.executeUpdate("CREATE INDEX byprice ON t (price)");
			st.executeUpdate("DROP INDEX byprice ON t");
			st.executeUpdate("ALTER TABLE t ADD COLUMN qty INT");
			st.executeUpdate("ALTER TABLE t DROP COLUMN born");
			st.executeUpdate("UPDATE t SET qty = 3 WHERE name = 'rug'");
		}
		finally {
			c.close();
		}
		Connection other = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			ResultSet columns = other.getMetaData().getColumns(null, null, "t", "%");
			int count = 0;
			while (columns.next()) {
				count++;
			}
			assertEquals(5, count);
		}
		finally {
			other.close();
		}

		db = DatabaseBuilder.open(file);
		try {
			assertNull(db.getTable("old"));
			assertEquals(2, db.getTable("copy").getRowCount());
			assertEquals(Integer.valueOf(7), CursorBuilder.findRowByEntry(db.getTable("kept").getIndex("byx"), 7).getInt("x"));
			Table t = db.getTable("t");
			assertEquals(5, t.getColumnCount());
			for (com.healthmarketscience.jackcess.Column column : t.getColumns()) {
				assertFalse(column.getName().equals("born"));
			}
			assertEquals(2, t.getIndexes().size());
			assertTrue(t.getColumn("id").isAutoNumber());
			assertEquals(DataType.MEMO, t.getColumn("note").getType());
			Row row = t.getNextRow();
			assertEquals("lamp", row.getString("name"));
			assertEquals("a memo", row.getString("note"));
			assertNull(row.get("qty"));
			assertEquals(Integer.valueOf(3), t.getNextRow().getInt("qty"));
			assertEquals(2, t.getRowCount());
			assertTrue(t.getPrimaryKeyIndex().getColumns().get(0).getName().equals("id"));
			assertTrue(t.getIndex("byname").isUnique());
			assertEquals("rug", CursorBuilder.findRowByEntry(t.getIndex("byname"), "rug").getString("name"));
		}
		finally {
			db.close();
		}
	}

	/** The free space fields of the data pages (type 1) of a Jet4 file. */
	private static int freeSpaceOfDataPages(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		int free = 0;
		for (int page = 4096; page < bytes.length; page += 4096) {
			if (bytes[page] == 1) {
				free += (bytes[page + 2] & 0xFF) | (bytes[page + 3] & 0xFF) << 8;
			}
		}
		return free;
	}

	private static String name(int id) {
		return "name number " + id + (id == 3 ? " grown".repeat(40) : " long".repeat(18));
	}

	/**
	 * PACK TABLE frees the bytes that a row deleted outside the driver (here by Jackcess, as Access
	 * does) leaves on its page; the rows, the autonumber and both indexes stay valid, and so does a
	 * row that an UPDATE moved to an overflow row, which is stored as deleted.
	 */
	@Test
	public void packsATable() throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.newFolder(), "pack.mdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2000, file);
		Table p = new TableBuilder("p").addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
				.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(255))
				.addIndex(new IndexBuilder("pk").addColumns("id").setPrimaryKey())
				.addIndex(new IndexBuilder("byname").addColumns("name")).toTable(db);
		for (int i = 1; i <= 40; i++) {
			p.addRow(null, i == 3 ? "short" : name(i));
		}
		IndexCursor byName = CursorBuilder.createCursor(p.getIndex("byname"));
		assertTrue(byName.findFirstRowByEntry(name(5)));
		byName.deleteCurrentRow();
		db.close();
		String url = "jdbc:access:" + file.getAbsolutePath();
		Connection c = DriverManager.getConnection(url);
		try {
			Statement st = c.createStatement();
			assertEquals(1, st.executeUpdate("UPDATE p SET name = '" + name(3) + "' WHERE id = 3"));
			assertEquals(2, st.executeUpdate("DELETE FROM p WHERE id = 2 OR id = 4"));
		}
		finally {
			c.close();
		}
		int freeBefore = freeSpaceOfDataPages(file);
		c = DriverManager.getConnection(url);
		try {
			assertEquals(1, c.createStatement().executeUpdate("PACK TABLE p"));
			assertEquals(0, c.createStatement().executeUpdate("PACK TABLE p"));
			assertEquals(0, c.createStatement().executeUpdate("PACK TABLE IF EXISTS missing"));
		}
		finally {
			c.close();
		}
		assertTrue(freeSpaceOfDataPages(file) > freeBefore);

		c = DriverManager.getConnection(url);
		try {
			Statement st = c.createStatement();
			st.executeUpdate("INSERT INTO p (name) VALUES ('" + name(41) + "')");
			ResultSet rs = st.executeQuery("SELECT id, name FROM p WHERE id < 8 OR id > 39 ORDER BY id");
			for (int id : new int[] { 1, 3, 6, 7, 40, 41 }) {
				assertTrue(rs.next());
				assertEquals(id, rs.getInt(1));
				assertEquals(name(id), rs.getString(2));
			}
			assertFalse(rs.next());
		}
		finally {
			c.close();
		}
		db = DatabaseBuilder.open(file);
		try {
			p = db.getTable("p");
			assertEquals(38, p.getRowCount());
			for (int id : new int[] { 1, 3, 6, 40, 41 }) {
				assertEquals(Integer.valueOf(id), CursorBuilder.findRowByEntry(p.getIndex("byname"), name(id)).getInt("id"));
				assertEquals(name(id), CursorBuilder.findRowByPrimaryKey(p, id).getString("name"));
			}
			assertNull(CursorBuilder.findRowByPrimaryKey(p, 5));
		}
		finally {
			db.close();
		}
	}

	/** A NUMBER(10) column holds every ten-digit value, as NUMBER(10,0) does. */
	@Test
	public void tenDigitNumberColumn() throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.newFolder(), "number.mdb");
		DatabaseBuilder.create(Database.FileFormat.V2000, file).close();
		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE big (n NUMBER(10))");
			st.executeUpdate("INSERT INTO big (n) VALUES (9999999999)");
			ResultSet rs = st.executeQuery("SELECT n FROM big");
			assertTrue(rs.next());
			assertEquals(9999999999L, rs.getLong(1));
		}
		finally {
			c.close();
		}
	}

	/**
	 * ALTER TABLE ... MODIFY rebuilds a table that has lost a column before; its rows stay, and so do
	 * its primary key and its plain index.
	 */
	@Test
	public void modifiesAColumnAfterADroppedOne() throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.newFolder(), "modify.accdb");
		DatabaseBuilder.create(Database.FileFormat.V2007, file).close();
		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			Statement st = c.createStatement();
			st.executeUpdate("CREATE TABLE t (id COUNTER PRIMARY KEY, name VARCHAR(40), born DATE, qty INT)");
			st.executeUpdate("INSERT INTO t (name, qty) VALUES ('lamp', 3)");
			st.executeUpdate("CREATE INDEX byname ON t (name)");
			st.executeUpdate("ALTER TABLE t DROP COLUMN born");
			st.executeUpdate("ALTER TABLE t MODIFY name VARCHAR(60)");
			ResultSet rs = st.executeQuery("SELECT name, qty FROM t");
			assertTrue(rs.next());
			assertEquals("lamp", rs.getString(1));
			assertEquals(3, rs.getInt(2));
			assertFalse(rs.next());
		}
		finally {
			c.close();
		}
		Database db = DatabaseBuilder.open(file);
		try {
			Table t = db.getTable("t");
			assertEquals("lamp", CursorBuilder.findRowByPrimaryKey(t, 1).getString("name"));
			assertFalse(t.getIndex("byname").isUnique());
			assertEquals(Integer.valueOf(3), CursorBuilder.findRowByEntry(t.getIndex("byname"), "lamp").getInt("qty"));
		}
		finally {
			db.close();
		}
	}

	@Test
	public void createsAndDropsTablesOfAnMdb() throws Exception {
		createsAndDrops("ddl.mdb");
	}

	@Test
	public void createsAndDropsTablesOfAnAccdb() throws Exception {
		createsAndDrops("ddl.accdb");
	}
}
