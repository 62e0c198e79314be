package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SELECT over one table of an .mdb file made with the Jackcess library, through DriverManager as
 * an application runs it. The evaluation build answers 50 queries per JVM, so the tests together
 * stay well below that. The driver is loaded by name: the test is skipped while it is not part of
 * the build.
 */
public class QueryTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Connection connection;

	/** Rows of table t: a, b, name. */
	private static final Object[][] T = {
		{ 1, 10, "one" }, { 2, 20, "two" }, { 3, 30, "three" }, { 4, 15, "four" }, { 5, 40, "five" }, { 6, 15, "six" },
	};

	/** Rows of table big: more than the evaluation build reads of a table (1000). */
	private static final int BIG = 1200;

	@BeforeClass
	public static void openDatabase() throws Exception {
		try {
			Class.forName("com.valsalia.sql.access.AccessDriver");
		}
		catch (ClassNotFoundException | LinkageError e) {
			return;
		}
		File file = new File(folder.getRoot(), "query.mdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
		try {
			Table t = new TableBuilder("t")
					.addColumn(new ColumnBuilder("a", DataType.LONG))
					.addColumn(new ColumnBuilder("b", DataType.LONG))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20))
					.toTable(db);
			for (Object[] row : T) {
				t.addRow(row);
			}
			Table big = new TableBuilder("big")
					.addColumn(new ColumnBuilder("n", DataType.LONG).setAutoNumber(true))
					.toTable(db);
			List<Object[]> rows = new ArrayList<Object[]>();
			for (int i = 0; i < BIG; i++) {
				rows.add(new Object[] { Column.AUTO_NUMBER });
			}
			big.addRows(rows);
			new TableBuilder("s")
					.addColumn(new ColumnBuilder("txt", DataType.TEXT).setLengthInUnits(20))
					.addColumn(new ColumnBuilder("bin", DataType.OLE))
					.toTable(db).addRow("x", new byte[] { 1 });
		}
		finally {
			db.close();
		}
		connection = DriverManager.getConnection("jdbc:access:" + file.getPath());
	}

	@AfterClass
	public static void closeConnection() throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}

	private static Statement statement() throws SQLException {
		return statement(ResultSet.TYPE_FORWARD_ONLY);
	}

	private static Statement statement(int type) throws SQLException {
		Assume.assumeTrue("the Access driver is not in the build yet", connection != null);
		return connection.createStatement(type, ResultSet.CONCUR_READ_ONLY);
	}

	/** The rows of a result, each as its column values. */
	private static List<List<Object>> rows(ResultSet rs) throws SQLException {
		int count = rs.getMetaData().getColumnCount();
		List<List<Object>> rows = new ArrayList<List<Object>>();
		while (rs.next()) {
			List<Object> row = new ArrayList<Object>();
			for (int i = 1; i <= count; i++) {
				row.add(rs.getObject(i));
			}
			rows.add(row);
		}
		rs.close();
		return rows;
	}

	private static List<Integer> ints(ResultSet rs) throws SQLException {
		List<Integer> values = new ArrayList<Integer>();
		while (rs.next()) {
			values.add(rs.getInt(1));
		}
		rs.close();
		return values;
	}

	private static List<Integer> list(int... values) {
		List<Integer> list = new ArrayList<Integer>();
		for (int v : values) {
			list.add(v);
		}
		return list;
	}

	@Test
	public void columnsExpressionWhereAndOrderBy() throws SQLException {
		Statement st = statement();
		ResultSet rs = st.executeQuery("SELECT a, b+1 FROM t WHERE a > 2 ORDER BY b DESC");
		assertEquals(2, rs.getMetaData().getColumnCount());
		assertEquals("a", rs.getMetaData().getColumnName(1));
		List<List<Object>> rows = rows(rs);
		assertEquals(4, rows.size());
		int[][] want = { { 5, 41 }, { 3, 31 }, { 4, 16 }, { 6, 16 } };
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i][0], ((Number) rows.get(i).get(0)).intValue());
			assertEquals(want[i][1], ((Number) rows.get(i).get(1)).intValue());
		}
		st.close();
	}

	@Test
	public void starReadsEveryColumnAndRow() throws SQLException {
		Statement st = statement();
		ResultSet rs = st.executeQuery("SELECT * FROM t");
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(3, md.getColumnCount());
		assertEquals("a", md.getColumnName(1));
		assertEquals("b", md.getColumnName(2));
		assertEquals("name", md.getColumnName(3));
		List<List<Object>> rows = rows(rs);
		assertEquals(T.length, rows.size());
		for (int i = 0; i < T.length; i++) {
			assertEquals(T[i][0], ((Number) rows.get(i).get(0)).intValue());
			assertEquals(T[i][1], ((Number) rows.get(i).get(1)).intValue());
			assertEquals(T[i][2], rows.get(i).get(2));
		}
		st.close();
	}

	@Test
	public void whereOnTextAndNumbers() throws SQLException {
		Statement st = statement();
		ResultSet rs = st.executeQuery("SELECT name FROM t WHERE b = 15 AND name <> 'six'");
		assertTrue(rs.next());
		assertEquals("four", rs.getString("name"));
		assertFalse(rs.next());
		rs.close();
		assertEquals(list(2, 3), ints(st.executeQuery("SELECT a FROM t WHERE name LIKE 't%' ORDER BY a")));
		st.close();
	}

	@Test
	public void aliasesAndQualifiedNames() throws SQLException {
		Statement st = statement();
		ResultSet rs = st.executeQuery("SELECT x.a * 2 AS twice, x.name FROM t x WHERE x.a = 3");
		assertEquals("twice", rs.getMetaData().getColumnLabel(1));
		assertTrue(rs.next());
		assertEquals(6, rs.getInt("twice"));
		assertEquals("three", rs.getString(2));
		assertFalse(rs.next());
		rs.close();
		// ORDER BY a column of the result by its alias and by its number
		assertEquals(list(80, 60, 40), ints(st.executeQuery("SELECT TOP 3 b * 2 AS bb FROM t ORDER BY bb DESC")));
		assertEquals(list(1, 4, 6), ints(st.executeQuery("SELECT a, b FROM t WHERE b < 20 ORDER BY 2, 1")));
		st.close();
	}

	@Test
	public void distinctAndTop() throws SQLException {
		Statement st = statement();
		assertEquals(list(10, 15, 20, 30, 40), ints(st.executeQuery("SELECT DISTINCT b FROM t ORDER BY b")));
		assertEquals(list(6, 5), ints(st.executeQuery("SELECT TOP 2 a FROM t ORDER BY a DESC")));
		// without ORDER BY, the first rows of the table
		assertEquals(list(1, 2, 3), ints(st.executeQuery("SELECT TOP 3 a FROM t")));
		assertEquals(list(), ints(st.executeQuery("SELECT TOP 0 a FROM t")));
		assertEquals(list(), ints(st.executeQuery("SELECT TOP 0 a FROM t LIMIT 2")));
		st.close();
	}

	@Test
	public void scrollingBackAndForth() throws SQLException {
		Statement st = statement(ResultSet.TYPE_SCROLL_INSENSITIVE);
		// two rows at a time: the result reads the table a window at a time
		st.setFetchSize(2);
		ResultSet rs = st.executeQuery("SELECT a FROM t WHERE a <> 3");
		assertTrue(rs.last());
		assertEquals(6, rs.getInt(1));
		assertEquals(5, rs.getRow());
		assertTrue(rs.previous());
		assertEquals(5, rs.getInt(1));
		assertTrue(rs.absolute(2));
		assertEquals(2, rs.getInt(1));
		assertTrue(rs.next());
		assertEquals(4, rs.getInt(1));
		assertTrue(rs.first());
		assertEquals(1, rs.getInt(1));
		assertFalse(rs.previous());
		assertTrue(rs.isBeforeFirst());
		rs.afterLast();
		assertTrue(rs.previous());
		assertEquals(6, rs.getInt(1));
		rs.close();
		st.close();
	}

	@Test
	public void beforeFirstOnlyBeforeTheFirstRow() throws SQLException {
		Statement st = statement(ResultSet.TYPE_SCROLL_INSENSITIVE);
		st.setFetchSize(2);
		ResultSet rs = st.executeQuery("SELECT a FROM t");
		assertTrue(rs.isBeforeFirst());
		int count = 0;
		while (rs.next()) {
			count++;
		}
		assertEquals(T.length, count);
		// after the last row
		assertFalse(rs.isBeforeFirst());
		rs.close();
		// an empty result has no first row to stand before
		assertFalse(st.executeQuery("SELECT a FROM t WHERE a > 99").isBeforeFirst());
		st.close();
	}

	@Test
	public void streamsThatArriveInPiecesAreStoredWhole() throws Exception {
		Assume.assumeTrue("the Access driver is not in the build yet", connection != null);
		byte[] data = "hello world".getBytes("US-ASCII");
		Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
		ResultSet rs = st.executeQuery("SELECT txt, bin FROM s");
		assertTrue(rs.next());
		// each read returns at most the rest of one piece, fewer bytes than asked
		rs.updateAsciiStream(1, new SequenceInputStream(new ByteArrayInputStream(data, 0, 5),
				new ByteArrayInputStream(data, 5, 6)), data.length);
		rs.updateBinaryStream(2, new SequenceInputStream(new ByteArrayInputStream(data, 0, 5),
				new ByteArrayInputStream(data, 5, 6)), data.length);
		rs.updateRow();
		rs.close();
		rs = st.executeQuery("SELECT txt, bin FROM s");
		assertTrue(rs.next());
		assertEquals("hello world", rs.getString(1));
		assertArrayEquals(data, rs.getBytes(2));
		rs.close();
		st.close();
	}

	@Test
	public void preparedStatementRunsAgain() throws SQLException {
		Assume.assumeTrue("the Access driver is not in the build yet", connection != null);
		PreparedStatement ps = connection.prepareStatement("SELECT name FROM t WHERE a = ?");
		ps.setInt(1, 2);
		ResultSet first = ps.executeQuery();
		assertTrue(first.next());
		assertEquals("two", first.getString(1));
		first.close();
		ps.setInt(1, 5);
		ResultSet second = ps.executeQuery();
		assertTrue(second.next());
		assertEquals("five", second.getString(1));
		assertFalse(second.next());
		second.close();
		ps.close();
	}

	@Test
	public void evaluationBuildReadsAThousandRowsOfATable() throws SQLException {
		Statement st = statement();
		// only the first 1000 rows of the table are read, so 500 of them pass, not 700
		List<Integer> values = ints(st.executeQuery("SELECT n FROM big WHERE n > 500"));
		assertEquals(500, values.size());
		assertEquals(Integer.valueOf(501), values.get(0));
		assertEquals(Integer.valueOf(1000), values.get(values.size() - 1));
		st.close();
	}

	@Test
	public void missingTable() throws SQLException {
		Statement st = statement();
		try {
			st.executeQuery("SELECT * FROM nosuchtable");
			fail("a missing table");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("nosuchtable"));
		}
		st.close();
	}

	@Test
	public void misspelledColumn() throws SQLException {
		Statement st = statement();
		try {
			st.executeQuery("SELECT nmae FROM t");
			fail("a misspelled column");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("nmae"));
			assertTrue(e.getMessage(), e.getMessage().contains("Column not found"));
		}
		try {
			st.executeQuery("SELECT a FROM t WHERE bb > 1");
			fail("a misspelled column in WHERE");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("bb"));
		}
		st.close();
	}
}
