package com.valsalia.sql;

import static com.valsalia.sql.JoinGroupTest.fails;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Set operations, subqueries, derived tables and scrolling over sorted and grouped results, on
 * the customers and orders of JoinGroupTest.
 */
public class SubqueryUnionTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static Connection connection;

	@BeforeClass
	public static void openDatabase() throws Exception {
		connection = JoinGroupTest.open(folder.newFile("shop.mdb"));
	}

	@AfterClass
	public static void closeConnection() throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}

	private static List<String> rows(String sql) throws SQLException {
		return JoinGroupTest.rows(connection, sql);
	}

	@Test
	public void setOperations() throws SQLException {
		assertEquals(Arrays.asList("Rome", "Paris", "Dan", "Cid", "Bob", "Ann"), rows("SELECT city FROM customers"
				+ " WHERE city IS NOT NULL UNION SELECT name FROM customers ORDER BY 1 DESC"));
		assertEquals(Arrays.asList("1", "1", "2", "3", "9"), rows("SELECT cust FROM orders UNION ALL SELECT cust FROM orders"
				+ " WHERE total > 1000 ORDER BY cust"));
		assertEquals(Arrays.asList("1", "2", "3"), rows("SELECT id FROM customers INTERSECT SELECT cust FROM orders ORDER BY id"));
		assertEquals(Arrays.asList("4"), rows("SELECT id FROM customers EXCEPT SELECT cust FROM orders"));
		// a parenthesised chain is a part of its own
		assertEquals(Arrays.asList("1", "2", "3", "4", "5", "7", "9"), rows("SELECT id FROM customers UNION SELECT 5 FROM staff"
				+ " UNION (SELECT cust FROM orders UNION SELECT 7 FROM staff) ORDER BY 1"));
	}

	@Test
	public void subqueriesInWhere() throws SQLException {
		assertEquals(Arrays.asList("Ann", "Bob", "Cid"), rows("SELECT name FROM customers WHERE id IN (SELECT cust FROM orders) ORDER BY name"));
		assertEquals(Arrays.asList("Dan"), rows("SELECT name FROM customers WHERE id NOT IN (SELECT cust FROM orders)"));
		// correlated
		assertEquals(Arrays.asList("Ann", "Cid"), rows("SELECT name FROM customers c WHERE EXISTS"
				+ " (SELECT * FROM orders o WHERE o.cust = c.id AND o.total >= 70) ORDER BY name"));
		assertEquals(Arrays.asList("4"), rows("SELECT id FROM orders WHERE total > ALL (SELECT total FROM orders WHERE cust = 1)"));
		assertEquals(Arrays.asList("2", "4"), rows("SELECT id FROM orders WHERE total > ANY (SELECT total FROM orders WHERE cust = 1) ORDER BY id"));
	}

	@Test
	public void scalarSubqueries() throws SQLException {
		assertEquals(Arrays.asList("Ann,120", "Bob,30", "Cid,200", "Dan,null"), rows("SELECT name,"
				+ " (SELECT SUM(total) FROM orders WHERE cust = customers.id) FROM customers ORDER BY name"));
		assertEquals(Arrays.asList("4"), rows("SELECT id FROM orders WHERE total = (SELECT MAX(total) FROM orders)"));
		assertEquals(Arrays.asList("Cid", "Ann", "Bob", "Dan"), rows("SELECT name FROM customers"
				+ " ORDER BY (SELECT MAX(total) FROM orders WHERE cust = customers.id) DESC"));
		assertEquals(Arrays.asList("Ann,2", "Dan,0"), rows("SELECT c.name, (SELECT COUNT(*) FROM orders o"
				+ " WHERE o.cust = c.id) AS n FROM customers c WHERE c.id IN (1, 4) ORDER BY c.name"));
		fails(connection, "SELECT name FROM customers WHERE id = (SELECT cust FROM orders)", "more than one row");
	}

	@Test
	public void derivedTables() throws SQLException {
		assertEquals(Arrays.asList("1,120", "3,200"), rows("SELECT d.cust, d.s FROM (SELECT cust, SUM(total) AS s FROM orders"
				+ " GROUP BY cust) AS d WHERE d.s > 100 ORDER BY d.cust"));
		assertEquals(Arrays.asList("Ann,2"), rows("SELECT c.name, n FROM customers c JOIN (SELECT cust, COUNT(*) AS n"
				+ " FROM orders GROUP BY cust) x ON x.cust = c.id WHERE n > 1"));
	}

	@Test
	public void scrollingSortedAndGroupedResults() throws SQLException {
		Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		ResultSet rs = st.executeQuery("SELECT cust, SUM(total) FROM orders GROUP BY cust ORDER BY 2 DESC");
		assertTrue(rs.last());
		assertEquals(4, rs.getRow());
		assertEquals(9, rs.getInt(1));
		assertTrue(rs.previous());
		assertEquals(2, rs.getInt(1));
		assertTrue(rs.absolute(1));
		assertEquals(200, rs.getInt(2));
		rs.close();
		st.close();
	}

	@Test
	public void pivotAndUnpivot() throws SQLException {
		assertEquals(Arrays.asList("Paris,1,null", "Rome,null,1"),
				rows("SELECT city, Ann, Bob FROM customers PIVOT (COUNT(id) FOR name IN ('Ann', 'Bob')) AS p"));
		// the pivot values become columns of their own
		assertEquals(Arrays.asList("1,50,70,null", "2,null,null,30"),
				rows("SELECT cust FROM orders PIVOT (SUM(total) FOR id IN (1, 2, 3)) p"));
		List<String> unpivoted = rows("SELECT id, col, val FROM orders UNPIVOT (val FOR col IN (cust, total)) AS u");
		assertEquals(10, unpivoted.size());
		assertEquals(Arrays.asList("1,cust,1", "1,total,50"), unpivoted.subList(0, 2));
	}

	@Test
	public void connectBy() throws SQLException {
		assertEquals(Arrays.asList("1", "2", "4", "3"), rows("SELECT id FROM staff START WITH boss IS NULL CONNECT BY PRIOR id = boss"));
		assertEquals(Arrays.asList("2", "4"), rows("SELECT id FROM staff START WITH id = 2 CONNECT BY boss = PRIOR id"));
		assertEquals(Arrays.asList("5", "6"), rows("SELECT id FROM staff START WITH id = 5 CONNECT BY NOCYCLE PRIOR id = boss"));
		fails(connection, "SELECT id FROM staff START WITH id = 5 CONNECT BY PRIOR id = boss", "loops");
	}

	@Test
	public void preparedSubqueryAndJoinRunAgain() throws SQLException {
		PreparedStatement ps = connection.prepareStatement("SELECT c.name FROM customers c JOIN orders o ON o.cust = c.id"
				+ " WHERE o.total > ? AND c.id IN (SELECT cust FROM orders WHERE total < ?) ORDER BY c.name");
		ps.setInt(1, 40);
		ps.setInt(2, 60);
		assertEquals(Arrays.asList("Ann", "Ann"), names(ps.executeQuery()));
		ps.setInt(1, 20);
		ps.setInt(2, 1000);
		assertEquals(Arrays.asList("Ann", "Ann", "Bob", "Cid"), names(ps.executeQuery()));
		ps.close();
	}

	private static List<String> names(ResultSet rs) throws SQLException {
		List<String> names = new java.util.ArrayList<String>();
		while (rs.next()) {
			names.add(rs.getString(1));
		}
		rs.close();
		return names;
	}
}
