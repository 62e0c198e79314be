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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * INSERT, UPDATE and DELETE through the driver on .mdb and .accdb files made with the Jackcess
 * library, whose table items has an autonumber primary key, a unique text index and a plain index:
 * the change is seen by a new connection and by Jackcess, which finds the rows through each index
 * with its index cursor (that proves the index pages). The evaluation build counts queries per
 * JVM, so the tests together run few of them.
 */
public class DataChangeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void loadDriver() throws ClassNotFoundException {
		Class.forName("com.valsalia.sql.access.AccessDriver");
	}

	/** A new file with the empty table items (id, name, price). */
	private File newFile(Database.FileFormat format, String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		Database db = DatabaseBuilder.create(format, file);
		try {
			new TableBuilder("items")
					.addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(50))
					.addColumn(new ColumnBuilder("price", DataType.LONG))
					.addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("id").setPrimaryKey())
					.addIndex(new IndexBuilder("byName").addColumns("name").setUnique())
					.addIndex(new IndexBuilder("byPrice").addColumns("price"))
					.toTable(db);
		}
		finally {
			db.close();
		}
		return file;
	}

	private static Connection connect(File file) throws SQLException {
		return DriverManager.getConnection("jdbc:access:" + file.getPath());
	}

	/**
	 * The rows of items as Jackcess reads them: "id name price", sorted; each row is also found
	 * through each index by its key.
	 */
	private static List<String> jackcessRows(File file) throws Exception {
		Database db = DatabaseBuilder.open(file);
		try {
			Table items = db.getTable("items");
			List<String> rows = new ArrayList<String>();
			for (Row row : items) {
				rows.add(row.get("id") + " " + row.get("name") + " " + row.get("price"));
				for (String index : new String[] { IndexBuilder.PRIMARY_KEY_NAME, "byName", "byPrice" }) {
					IndexCursor cursor = CursorBuilder.createCursor(items.getIndex(index));
					Object key = row.get(items.getIndex(index).getColumns().get(0).getName());
					assertTrue(index + " finds " + key, cursor.findFirstRowByEntry(key));
				}
			}
			for (String index : new String[] { IndexBuilder.PRIMARY_KEY_NAME, "byName", "byPrice" }) {
				int entries = 0;
				for (Row row : CursorBuilder.createCursor(items.getIndex(index))) {
					entries++;
				}
				assertEquals("entries of " + index, rows.size(), entries);
			}
			Collections.sort(rows);
			return rows;
		}
		finally {
			db.close();
		}
	}

	private void insertUpdateDelete(Database.FileFormat format, String name) throws Exception {
		File file = newFile(format, name);
		Connection con = connect(file);
		try {
			PreparedStatement insert = con.prepareStatement("INSERT INTO items (name, price) VALUES (?, ?)");
			String[] names = { "Lamp", "desk-top", "pen", "Café au lait" };
			int[] prices = { 30, 120, 2, 45 };
			for (int i = 0; i < names.length; i++) {
				insert.setString(1, names[i]);
				insert.setInt(2, prices[i]);
				assertEquals(1, insert.executeUpdate());
			}
			Statement st = con.createStatement();
			assertEquals(1, st.executeUpdate("UPDATE items SET price = price * 2, name = 'lamp' WHERE name = 'Lamp'"));
			assertEquals(1, st.executeUpdate("DELETE FROM items WHERE price < 5"));
			assertEquals(2, st.executeUpdate("INSERT INTO items (name, price) VALUES ('rug', 7), ('vase', 9)"));
		}
		finally {
			con.close();
		}
		List<String> want = java.util.Arrays.asList("1 lamp 60", "2 desk-top 120", "4 Café au lait 45", "5 rug 7",
				"6 vase 9");
		assertEquals(want, jackcessRows(file));

		con = connect(file);
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT id, name, price FROM items ORDER BY id");
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getInt(3));
			}
			assertEquals(want, rows);
		}
		finally {
			con.close();
		}
	}

	@Test
	public void insertUpdateDeleteMdb() throws Exception {
		insertUpdateDelete(Database.FileFormat.V2003, "items.mdb");
	}

	@Test
	public void insertUpdateDeleteAccdb() throws Exception {
		insertUpdateDelete(Database.FileFormat.V2007, "items.accdb");
	}

	@Test
	public void indexPagesSplitAndShrink() throws Exception {
		File file = newFile(Database.FileFormat.V2003, "many.mdb");
		StringBuilder sql = new StringBuilder("INSERT INTO items (name, price) VALUES ");
		for (int i = 0; i < 600; i++) {
			sql.append(i == 0 ? "" : ", ").append("('item number ").append((i * 7919) % 600).append("', ").append(i % 50)
					.append(')');
		}
		Connection con = connect(file);
		try {
			Statement st = con.createStatement();
			assertEquals(600, st.executeUpdate(sql.toString()));
			assertEquals(60, st.executeUpdate("UPDATE items SET price = price + 1000, name = name + ' changed' WHERE price < 5"));
			assertEquals(540, st.executeUpdate("DELETE FROM items WHERE price < 1000"));
		}
		finally {
			con.close();
		}
		assertEquals(60, jackcessRows(file).size());
	}

	@Test
	public void duplicateKeyRefused() throws Exception {
		File file = newFile(Database.FileFormat.V2007, "dup.accdb");
		Connection con = connect(file);
		try {
			Statement st = con.createStatement();
			st.executeUpdate("INSERT INTO items (name, price) VALUES ('pen', 1), ('ink', 2)");
			try {
				st.executeUpdate("INSERT INTO items (name, price) VALUES ('PEN', 3)");
				fail("a second pen in the unique index");
			}
			catch (SQLException expected) {
			}
			try {
				st.executeUpdate("UPDATE items SET name = 'pen' WHERE name = 'ink'");
				fail("an update to a name that is taken");
			}
			catch (SQLException expected) {
			}
			try {
				st.executeUpdate("INSERT INTO items (id, name, price) VALUES (1, 'nib', 3)");
				fail("a primary key that is taken");
			}
			catch (SQLException expected) {
			}
		}
		finally {
			con.close();
		}
		assertEquals(java.util.Arrays.asList("1 pen 1", "2 ink 2"), jackcessRows(file));
	}

	@Test
	public void memoAndOleOf100KbRoundTrip() throws Exception {
		File file = new File(folder.getRoot(), "lob.mdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
		new TableBuilder("docs").addColumn(new ColumnBuilder("n", DataType.LONG))
				.addColumn(new ColumnBuilder("body", DataType.MEMO)).addColumn(new ColumnBuilder("data", DataType.OLE))
				.toTable(db);
		db.close();
		StringBuilder text = new StringBuilder();
		while (text.length() < 100 * 1024) {
			text.append("line ").append(text.length()).append(" of a long memo, Grüße\n");
		}
		byte[] bytes = new byte[100 * 1024];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 31 + i / 253);
		}
		Connection con = connect(file);
		try {
			PreparedStatement insert = con.prepareStatement("INSERT INTO docs (n, body, data) VALUES (?, ?, ?)");
			insert.setInt(1, 1);
			insert.setString(2, text.toString());
			insert.setBytes(3, bytes);
			insert.executeUpdate();
			insert.setInt(1, 2);
			insert.setCharacterStream(2, new java.io.StringReader(text.toString()), text.length());
			insert.setBinaryStream(3, new java.io.ByteArrayInputStream(bytes), bytes.length);
			insert.executeUpdate();
		}
		finally {
			con.close();
		}
		db = DatabaseBuilder.open(file);
		for (Row row : db.getTable("docs")) {
			assertEquals(text.toString(), row.get("body"));
			assertArrayEquals(bytes, (byte[]) row.get("data"));
		}
		db.close();
		con = connect(file);
		try {
			ResultSet rs = con.createStatement().executeQuery("SELECT body, data FROM docs ORDER BY n");
			assertTrue(rs.next());
			assertEquals(text.toString(), rs.getString(1));
			assertArrayEquals(bytes, rs.getBytes(2));
			assertTrue(rs.next());
			java.sql.Clob clob = rs.getClob(1);
			assertEquals(text.toString(), clob.getSubString(1, (int) clob.length()));
			java.sql.Blob blob = rs.getBlob(2);
			assertArrayEquals(bytes, blob.getBytes(1, (int) blob.length()));
			assertFalse(rs.next());
		}
		finally {
			con.close();
		}
	}

	@Test
	public void batchAndGeneratedKeys() throws Exception {
		File file = newFile(Database.FileFormat.V2003, "batch.mdb");
		Connection con = connect(file);
		try {
			PreparedStatement insert = con.prepareStatement("INSERT INTO items (name, price) VALUES (?, ?)",
					Statement.RETURN_GENERATED_KEYS);
			insert.setString(1, "first");
			insert.setInt(2, 1);
			assertEquals(1, insert.executeUpdate());
			ResultSet keys = insert.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals(1, keys.getInt(1));
			keys.close();
			for (int i = 0; i < 3; i++) {
				insert.setString(1, "b" + i);
				insert.setInt(2, 10 + i);
				insert.addBatch();
			}
			assertArrayEquals(new int[] { 1, 1, 1 }, insert.executeBatch());
			insert.setString(1, "cleared");
			insert.setInt(2, 99);
			insert.addBatch();
			insert.clearBatch();
			insert.setString(1, "c");
			insert.setInt(2, 7);
			insert.addBatch();
			assertArrayEquals(new int[] { 1 }, insert.executeBatch());
			Statement st = con.createStatement();
			st.addBatch("UPDATE items SET price = 0 WHERE name = 'b0'");
			st.addBatch("DELETE FROM items WHERE name = 'b1'");
			assertArrayEquals(new int[] { 1, 1 }, st.executeBatch());
			assertEquals(1, st.executeUpdate("INSERT INTO items (name, price) VALUES ('last', 5)",
					Statement.RETURN_GENERATED_KEYS));
			keys = st.getGeneratedKeys();
			assertTrue(keys.next());
			assertEquals(6, keys.getInt(1));
		}
		finally {
			con.close();
		}
		assertEquals(java.util.Arrays.asList("1 first 1", "2 b0 0", "4 b2 12", "5 c 7", "6 last 5"), jackcessRows(file));
	}

	@Test
	public void updatableResultSet() throws Exception {
		File file = newFile(Database.FileFormat.V2007, "rs.accdb");
		Connection con = connect(file);
		try {
			Statement st = con.createStatement();
			st.executeUpdate("INSERT INTO items (name, price) VALUES ('a', 1), ('b', 2), ('c', 3)");
			Statement up = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
			ResultSet rs = up.executeQuery("SELECT name, price FROM items");
			assertTrue(rs.next());
			rs.updateInt(2, 100);
			rs.updateRow();
			assertTrue(rs.next());
			rs.deleteRow();
			rs.moveToInsertRow();
			rs.updateString(1, "d");
			rs.updateInt(2, 4);
			rs.insertRow();
			rs.moveToCurrentRow();
			assertTrue(rs.last());
			rs.refreshRow();
			rs.close();
		}
		finally {
			con.close();
		}
		assertEquals(java.util.Arrays.asList("1 a 100", "3 c 3", "4 d 4"), jackcessRows(file));
	}

	@Test
	public void twoConnectionsWriteInTurn() throws Exception {
		File file = newFile(Database.FileFormat.V2003, "shared.mdb");
		Connection first = connect(file);
		Connection second = connect(file);
		try {
			Statement one = first.createStatement();
			Statement two = second.createStatement();
			for (int i = 0; i < 3; i++) {
				one.executeUpdate("INSERT INTO items (name, price) VALUES ('one" + i + "', " + i + ")");
				two.executeUpdate("INSERT INTO items (name, price) VALUES ('two" + i + "', " + i + ")");
			}
			assertEquals(2, two.executeUpdate("UPDATE items SET price = 9 WHERE price = 1"));
			assertEquals(2, one.executeUpdate("DELETE FROM items WHERE price = 0"));
			assertTrue(new File(folder.getRoot(), "shared.ldb").exists());
		}
		finally {
			first.close();
			second.close();
		}
		// the last user's file is closed after the connection's close delay; so is the lock file
		for (int wait = 0; wait < 100 && new File(folder.getRoot(), "shared.ldb").exists(); wait++) {
			Thread.sleep(100);
		}
		assertFalse(new File(folder.getRoot(), "shared.ldb").exists());
		assertEquals(java.util.Arrays.asList("3 one1 9", "4 two1 9", "5 one2 2", "6 two2 2"), jackcessRows(file));
	}

	/**
	 * Text keys in the General sort order of Access 2010 (a V2010 file's text columns) and of Access
	 * 2000 to 2007: names holding every character from 1 to 255; Jackcess finds each row through
	 * the text index.
	 */
	@Test
	public void textKeysOfEveryLatin1Character() throws Exception {
		for (Database.FileFormat format : new Database.FileFormat[] { Database.FileFormat.V2010, Database.FileFormat.V2007 }) {
			File file = newFile(format, format + ".accdb");
			Connection con = connect(file);
			List<String> want = new ArrayList<String>();
			try {
				PreparedStatement insert = con.prepareStatement("INSERT INTO items (name, price) VALUES (?, ?)");
				for (int n = 0; n < 8; n++) {
					// the soft hyphen U+00AD is left out of a key of the 2010 order; - and ' keep their place
					StringBuilder name = new StringBuilder("k" + n + "a\u00ADb-c\u00AD'd");
					for (char c = (char) Math.max(1, n * 32); c < n * 32 + 32; c++) {
						name.append(c);
					}
					insert.setString(1, name.toString());
					insert.setInt(2, n);
					assertEquals(1, insert.executeUpdate());
					want.add((n + 1) + " " + name + " " + n);
				}
			}
			finally {
				con.close();
			}
			Collections.sort(want);
			assertEquals(want, jackcessRows(file));
		}
	}

	@Test
	public void selectIntoANewTable() throws Exception {
		File file = newFile(Database.FileFormat.V2003, "into.mdb");
		Connection con = connect(file);
		try {
			Statement st = con.createStatement();
			st.executeUpdate("INSERT INTO items (name, price) VALUES ('a', 1), ('b', 2), ('c', 3)");
			st.executeQuery("SELECT name, price * 10 AS tenfold INTO copy FROM items WHERE price > 1").close();
		}
		finally {
			con.close();
		}
		Database db = DatabaseBuilder.open(file);
		try {
			List<String> rows = new ArrayList<String>();
			for (Row row : db.getTable("copy")) {
				rows.add(row.get("name") + " " + ((Number) row.get("tenfold")).intValue());
			}
			assertEquals(java.util.Arrays.asList("b 20", "c 30"), rows);
		}
		finally {
			db.close();
		}
	}

	/**
	 * A delete that the index refuses (the name holds characters that the driver can't put in a
	 * key) keeps the row, and the other indexes keep its entries.
	 */
	@Test
	public void refusedDeleteKeepsTheRow() throws Exception {
		File file = newFile(Database.FileFormat.V2007, "refused.accdb");
		Database db = DatabaseBuilder.open(file);
		try {
			db.getTable("items").addRow(null, "\u65e5\u672c", 1);
		}
		finally {
			db.close();
		}
		Connection con = connect(file);
		try {
			con.createStatement().executeUpdate("DELETE FROM items WHERE price = 1");
			fail("a key the index can't take");
		}
		catch (SQLException expected) {
		}
		finally {
			con.close();
		}
		db = DatabaseBuilder.open(file);
		try {
			Table items = db.getTable("items");
			Row row = items.getNextRow();
			assertEquals("\u65e5\u672c", row.getString("name"));
			assertNotNull("the primary key finds the row", CursorBuilder.findRowByPrimaryKey(items, row.get("id")));
		}
		finally {
			db.close();
		}
	}

	/**
	 * An update and an insert that a plain index refuses (a name it can't put in a key) leave the
	 * row and every index as they were.
	 */
	@Test
	public void refusedUpdateAndInsertKeepTheKeys() throws Exception {
		File file = newFile(Database.FileFormat.V2007, "refused-update.accdb");
		Database db = DatabaseBuilder.open(file);
		try {
			new TableBuilder("notes")
					.addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(50))
					.addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("id").setPrimaryKey())
					.addIndex(new IndexBuilder("byName").addColumns("name"))
					.toTable(db).addRow(null, "a");
		}
		finally {
			db.close();
		}
		Connection con = connect(file);
		try {
			for (String sql : new String[] { "UPDATE notes SET name = '\u65e5'", "INSERT INTO notes (name) VALUES ('\u65e5')" }) {
				try {
					con.createStatement().executeUpdate(sql);
					fail(sql);
				}
				catch (SQLException expected) {
				}
			}
		}
		finally {
			con.close();
		}
		db = DatabaseBuilder.open(file);
		try {
			Table notes = db.getTable("notes");
			assertEquals("a", notes.getNextRow().getString("name"));
			assertNotNull("byName finds the row", CursorBuilder.findRowByEntry(notes.getIndex("byName"), "a"));
			int entries = 0;
			for (Row row : CursorBuilder.createCursor(notes.getPrimaryKeyIndex())) {
				entries++;
			}
			assertEquals("entries of the primary key", 1, entries);
		}
		finally {
			db.close();
		}
	}

	/** A rollback undoes the rows and their index entries under the row locks the changes took. */
	@Test
	public void rollbackUndoesChangesAndTheirKeys() throws Exception {
		File file = newFile(Database.FileFormat.V2003, "tx.mdb");
		Connection con = connect(file);
		try {
			Statement st = con.createStatement();
			st.executeUpdate("INSERT INTO items (name, price) VALUES ('keep', 1), ('gone', 2)");
			con.setAutoCommit(false);
			st.executeUpdate("INSERT INTO items (name, price) VALUES ('rolled', 3)");
			st.executeUpdate("UPDATE items SET name = 'changed' WHERE name = 'keep'");
			st.executeUpdate("DELETE FROM items WHERE name = 'gone'");
			con.rollback();
			st.executeUpdate("INSERT INTO items (name, price) VALUES ('committed', 4)");
			con.commit();
		}
		finally {
			con.close();
		}
		assertEquals(java.util.Arrays.asList("1 keep 1", "2 gone 2", "4 committed 4"), jackcessRows(file));
	}

	/** A currency value keeps its four decimals: 1.13 is not stored as 1.1299. */
	@Test
	public void currencyKeepsItsDecimals() throws Exception {
		File file = new File(folder.getRoot(), "money.accdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2007, file);
		try {
			new TableBuilder("prices").addColumn(new ColumnBuilder("cur", DataType.MONEY)).toTable(db);
		}
		finally {
			db.close();
		}
		Connection con = connect(file);
		try {
			PreparedStatement insert = con.prepareStatement("INSERT INTO prices (cur) VALUES (?)");
			insert.setBigDecimal(1, new java.math.BigDecimal("1.13"));
			insert.executeUpdate();
		}
		finally {
			con.close();
		}
		db = DatabaseBuilder.open(file);
		try {
			assertEquals(0, new java.math.BigDecimal("1.13").compareTo(db.getTable("prices").getNextRow().getBigDecimal("cur")));
		}
		finally {
			db.close();
		}
	}

	/**
	 * A key of each indexed type, written from the parameters of a PreparedStatement: Jackcess
	 * finds every row through the index of each column, negative numbers and dates included.
	 */
	@Test
	public void indexKeysOfEachType() throws Exception {
		File file = new File(folder.getRoot(), "types.accdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2007, file);
		String[] names = { "b", "i", "l", "f", "d", "cur", "dt", "flag", "guid", "num" };
		DataType[] types = { DataType.BYTE, DataType.INT, DataType.LONG, DataType.FLOAT, DataType.DOUBLE,
			DataType.MONEY, DataType.SHORT_DATE_TIME, DataType.BOOLEAN, DataType.GUID, DataType.NUMERIC };
		TableBuilder builder = new TableBuilder("typed");
		for (int i = 0; i < names.length; i++) {
			builder.addColumn(new ColumnBuilder(names[i], types[i]).setPrecision(types[i] == DataType.NUMERIC ? 12 : 0)
					.setScale(types[i] == DataType.NUMERIC ? 3 : 0));
			builder.addIndex(new IndexBuilder("by_" + names[i]).addColumns(names[i]));
		}
		builder.toTable(db);
		db.close();
		Connection con = connect(file);
		try {
			PreparedStatement insert = con.prepareStatement("INSERT INTO typed VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			for (int sign = -1; sign <= 1; sign += 2) {
				for (int n = 1; n <= 3; n++) {
					insert.setByte(1, (byte) (100 + sign * n));
					insert.setShort(2, (short) (sign * n * 1000));
					insert.setInt(3, sign * n * 100000);
					insert.setFloat(4, sign * n * 1.25f);
					insert.setDouble(5, sign * n * 1.0e10);
					insert.setBigDecimal(6, new java.math.BigDecimal(sign * n + ".1234"));
					insert.setTimestamp(7, new java.sql.Timestamp(sign * n * 1000000000000L));
					insert.setBoolean(8, sign > 0);
					insert.setString(9, "{6F9619FF-8B86-D011-B42D-00C04FC964F" + n + "}");
					insert.setBigDecimal(10, new java.math.BigDecimal(sign * n * 1234567 + ".125"));
					insert.executeUpdate();
				}
			}
		}
		finally {
			con.close();
		}
		db = DatabaseBuilder.open(file);
		try {
			Table typed = db.getTable("typed");
			int count = 0;
			for (Row row : typed) {
				count++;
				for (String name : names) {
					IndexCursor cursor = CursorBuilder.createCursor(typed.getIndex("by_" + name));
					assertTrue(name + " finds " + row.get(name), cursor.findFirstRowByEntry(row.get(name)));
				}
			}
			assertEquals(6, count);
		}
		finally {
			db.close();
		}
	}

	/** Inserts rows into items of the file args[0], named args[1] + n, for another JVM. */
	public static void main(String[] args) throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		Connection con = DriverManager.getConnection("jdbc:access:" + args[0]);
		try {
			PreparedStatement insert = con.prepareStatement("INSERT INTO items (name, price) VALUES (?, ?)");
			for (int i = 0; i < 150; i++) {
				insert.setString(1, args[1] + i);
				insert.setInt(2, i);
				insert.executeUpdate();
				if (i == 0) {
					System.out.println("writing");
					System.out.flush();
				}
			}
		}
		finally {
			con.close();
		}
	}

	/**
	 * Two JVMs insert into one file, the second starting while the first writes: the lock file
	 * keeps them in turn.
	 */
	@Test
	public void twoProcessesWriteOneFile() throws Exception {
		File file = newFile(Database.FileFormat.V2003, "two.mdb");
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), DataChangeTest.class.getName(), file.getPath(), "other");
		builder.redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "other.log"));
		Process other = builder.start();
		File log = new File(folder.getRoot(), "other.log");
		for (int wait = 0; wait < 600 && log.length() == 0; wait++) {
			Thread.sleep(50);
		}
		main(new String[] { file.getPath(), "this" });
		assertTrue(other.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(0, other.exitValue());
		List<String> rows = jackcessRows(file);
		assertEquals(300, rows.size());
	}
}
