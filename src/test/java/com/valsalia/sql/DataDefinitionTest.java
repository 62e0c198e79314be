package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.CursorBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CREATE TABLE (with a primary key, and AS SELECT), CREATE/DROP INDEX, REINDEX, ALTER TABLE and
 * DROP TABLE through DriverManager on Jackcess-made .mdb and .accdb files: the new table takes rows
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

	@Test
	public void createsAndDropsTablesOfAnMdb() throws Exception {
		createsAndDrops("ddl.mdb");
	}

	@Test
	public void createsAndDropsTablesOfAnAccdb() throws Exception {
		createsAndDrops("ddl.accdb");
	}
}
