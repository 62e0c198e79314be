package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Joins and grouping through DriverManager on an .mdb file made with Jackcess: customers and
 * their orders (Dan has none, order 5 names no customer), and staff with their bosses (5 and 6
 * are each other's boss). The evaluation build answers about 50
 * queries per JVM, so the tests together stay well below that.
 */
public class JoinGroupTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static Connection connection;

	@BeforeClass
	public static void openDatabase() throws Exception {
		connection = open(folder.newFile("shop.mdb"));
	}

	/** Makes the file and connects to it; the subquery tests share it. */
	static Connection open(File file) throws Exception {
		file.delete();
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
		try {
			Table customers = new TableBuilder("customers")
					.addColumn(new ColumnBuilder("id", DataType.LONG))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20))
					.addColumn(new ColumnBuilder("city", DataType.TEXT).setLengthInUnits(20))
					.toTable(db);
			customers.addRow(1, "Ann", "Paris");
			customers.addRow(2, "Bob", "Rome");
			customers.addRow(3, "Cid", "Paris");
			customers.addRow(4, "Dan", null);
			Table orders = new TableBuilder("orders")
					.addColumn(new ColumnBuilder("id", DataType.LONG))
					.addColumn(new ColumnBuilder("cust", DataType.LONG))
					.addColumn(new ColumnBuilder("total", DataType.LONG))
					.toTable(db);
			orders.addRow(1, 1, 50);
			orders.addRow(2, 1, 70);
			orders.addRow(3, 2, 30);
			orders.addRow(4, 3, 200);
			orders.addRow(5, 9, 10);
			Table staff = new TableBuilder("staff")
					.addColumn(new ColumnBuilder("id", DataType.LONG))
					.addColumn(new ColumnBuilder("boss", DataType.LONG))
					.toTable(db);
			staff.addRow(4, 2);
			staff.addRow(1, null);
			staff.addRow(2, 1);
			staff.addRow(3, 1);
			staff.addRow(5, 6);
			staff.addRow(6, 5);
		}
		finally {
			db.close();
		}
		Class.forName("com.valsalia.sql.access.AccessDriver");
		return DriverManager.getConnection("jdbc:access:" + file.getPath());
	}

	@AfterClass
	public static void closeConnection() throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}

	/** The rows of a query, each as its values joined by commas. */
	static List<String> rows(Connection connection, String sql) throws SQLException {
		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery(sql);
		int count = rs.getMetaData().getColumnCount();
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder row = new StringBuilder();
			for (int i = 1; i <= count; i++) {
				Object value = rs.getObject(i);
				row.append(i > 1 ? "," : "").append(value instanceof Number ? (Object) ((Number) value).longValue() : value);
			}
			rows.add(row.toString());
		}
		st.close();
		return rows;
	}

	private static List<String> rows(String sql) throws SQLException {
		return rows(connection, sql);
	}

	static void fails(Connection connection, String sql, String part) {
		try {
			rows(connection, sql);
			fail("no error for " + sql);
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(part));
		}
	}

	@Test
	public void innerJoins() throws SQLException {
		List<String> want = Arrays.asList("Ann,50", "Ann,70", "Bob,30", "Cid,200");
		assertEquals(want, rows("SELECT c.name, o.total FROM customers c INNER JOIN orders o ON o.cust = c.id ORDER BY o.id"));
		assertEquals(want, rows("SELECT c.name, o.total FROM customers c, orders o WHERE o.cust = c.id ORDER BY o.id"));
		// three tables, a self join
		assertEquals(Arrays.asList("Ann,Cid,200"), rows("SELECT a.name, b.name, o.total FROM customers a"
				+ " JOIN customers b ON a.city = b.city AND a.id < b.id JOIN orders o ON o.cust = b.id"));
		assertEquals(20, rows("SELECT * FROM customers CROSS JOIN orders").size());
	}

	@Test
	public void outerJoinsKeepRowsWithoutPartner() throws SQLException {
		assertEquals(Arrays.asList("Ann,50", "Ann,70", "Bob,30", "Cid,200", "Dan,null"),
				rows("SELECT c.name, o.total FROM customers c LEFT JOIN orders o ON o.cust = c.id ORDER BY c.id, o.total"));
		assertEquals(Arrays.asList("null,10", "Ann,50", "Ann,70", "Bob,30", "Cid,200"),
				rows("SELECT c.name, o.total FROM customers c RIGHT OUTER JOIN orders o ON o.cust = c.id ORDER BY c.name, o.id"));
		assertEquals(6, rows("SELECT c.name, o.total FROM customers c FULL JOIN orders o ON o.cust = c.id").size());
		// a parenthesised join, joined on
		assertEquals(Arrays.asList("Ann,50,null", "Ann,70,null", "Bob,30,1", "Cid,200,1", "Dan,null,2"),
				rows("SELECT c.name, o.total, s.boss FROM (customers c LEFT JOIN orders o ON o.cust = c.id)"
						+ " LEFT JOIN staff s ON s.id = c.id ORDER BY c.id, o.total"));
	}

	@Test
	public void ambiguousColumn() {
		fails(connection, "SELECT id FROM customers c JOIN orders o ON o.cust = c.id", "ambiguous");
	}

	@Test
	public void groupByHaving() throws SQLException {
		assertEquals(Arrays.asList("1,2,120", "3,1,200"),
				rows("SELECT cust, COUNT(*), SUM(total) FROM orders GROUP BY cust HAVING SUM(total) > 100 ORDER BY cust"));
		assertEquals(Arrays.asList("200,10,5,360,72"),
				rows("SELECT MAX(total), MIN(total), COUNT(*), SUM(total), AVG(total) FROM orders"));
		assertEquals(Arrays.asList("Paris,2", "Rome,1", "null,1"),
				rows("SELECT city, COUNT(DISTINCT name) AS n FROM customers GROUP BY city ORDER BY n DESC, city DESC"));
		assertEquals(Arrays.asList("Cid,200", "Ann,120", "Bob,30"), rows("SELECT c.name, SUM(o.total) AS s"
				+ " FROM customers c JOIN orders o ON o.cust = c.id GROUP BY c.name ORDER BY SUM(o.total) DESC"));
		assertEquals(Arrays.asList("0,null"), rows("SELECT COUNT(*), MAX(total) FROM orders WHERE total > 1000"));
		assertEquals(Arrays.asList("1,10,50,70,70;50", "2,null,30,30,30"), rows("SELECT cust, STDDEV(total), FIRST(total),"
				+ " LAST(total), GROUP_CONCAT(total ORDER BY total DESC SEPARATOR ';') FROM orders WHERE cust < 3 GROUP BY cust"));
		// the subtotal of each customer, then the total
		assertEquals(Arrays.asList("1,1,50", "1,2,70", "1,null,120", "2,3,30", "2,null,30", "null,null,150"),
				rows("SELECT cust, id, SUM(total) FROM orders WHERE cust < 3 GROUP BY cust, id WITH ROLLUP"));
	}

	@Test
	public void joinedAndGroupedColumnsKeepLabelsAndTypes() throws SQLException {
		Statement st = connection.createStatement();
		ResultSetMetaData md = st.executeQuery("SELECT c.name, o.total, COUNT(*) AS n FROM customers c"
				+ " JOIN orders o ON o.cust = c.id GROUP BY c.name, o.total").getMetaData();
		assertEquals("name", md.getColumnName(1));
		assertEquals(Types.VARCHAR, md.getColumnType(1));
		assertEquals(Types.INTEGER, md.getColumnType(2));
		assertEquals("n", md.getColumnLabel(3));
		st.close();
	}

	@Test
	public void columnOutsideGroupBy() {
		fails(connection, "SELECT cust, total FROM orders GROUP BY cust", "GROUP BY");
	}
}
