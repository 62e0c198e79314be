package com.valsalia.sql;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HxttRowSet over an .mdb file made with the Jackcess library: its command run with a parameter,
 * moves, an update of a row and the events its listener hears.
 */
public class RowSetTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String url;

	@BeforeClass
	public static void createDatabase() throws Exception {
		url = DataSourceTest.database(new File(folder.getRoot(), "rowset.mdb"));
		Class.forName("com.valsalia.sql.access.AccessDriver");
	}

	/** Counts the events of a row set. */
	private static class Events implements RowSetListener {

		int rowSetChanged;

		int cursorMoved;

		int rowChanged;

		public void rowSetChanged(RowSetEvent event) {
			rowSetChanged++;
		}

		public void cursorMoved(RowSetEvent event) {
			cursorMoved++;
		}

		public void rowChanged(RowSetEvent event) {
			rowChanged++;
		}
	}

	@Test
	public void navigatesUpdatesAndTellsListeners() throws Exception {
		HxttRowSet rows = new HxttRowSet(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
		rows.setUrl(url);
		rows.setCommand("SELECT a, name FROM t WHERE a > ?");
		rows.setInt(1, 0);
		Events events = new Events();
		rows.addRowSetListener(events);
		rows.execute();
		assertEquals(1, events.rowSetChanged);
		assertTrue(rows.next());
		assertEquals("one", rows.getString(2));
		assertTrue(rows.last());
		assertEquals(3, rows.getInt(1));
		assertTrue(rows.previous());
		assertEquals("two", rows.getString("name"));
		assertTrue(rows.first());
		assertEquals(4, events.cursorMoved);
		// already on the first row: no move to tell of
		assertTrue(rows.absolute(1));
		assertEquals(4, events.cursorMoved);
		rows.updateString(2, "uno");
		rows.updateRow();
		assertEquals(1, events.rowChanged);
		rows.close();
		try (Connection con = DriverManager.getConnection(url);
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT name FROM t WHERE a = 1")) {
			assertTrue(rs.next());
			assertEquals("uno", rs.getString(1));
		}
	}

	@Test
	public void aNewCommandRunsOnTheNextExecute() throws Exception {
		HxttRowSet rows = new HxttRowSet();
		rows.setUrl(url);
		rows.setCommand("SELECT a FROM t WHERE a = 1");
		rows.execute();
		assertTrue(rows.next());
		assertEquals(1, rows.getInt(1));
		rows.setCommand("SELECT a FROM t WHERE a = 3");
		rows.execute();
		assertTrue(rows.next());
		assertEquals(3, rows.getInt(1));
		rows.close();
	}

	@Test
	public void withoutExecuteThereIsNoRow() throws Exception {
		HxttRowSet rows = new HxttRowSet();
		rows.setUrl(url);
		rows.setCommand("SELECT a FROM t");
		try {
			rows.next();
			fail("a row set moved before execute");
		}
		catch (SQLException expected) {
		}
	}
}
