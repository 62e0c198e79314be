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
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Reference;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DataSource, its JNDI Reference, pooled and XA connections and the error-reporting wrappers,
 * on an .mdb file made with the Jackcess library, as an application server uses them.
 */
public class DataSourceTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static String url;

	@BeforeClass
	public static void createDatabase() throws Exception {
		url = database(new File(folder.getRoot(), "ds.mdb"));
	}

	/**
	 * Makes a database with table t (a, name) of the rows 1 one, 2 two, 3 three.
	 * @return its URL
	 */
	static String database(File file) throws Exception {
		Database db = DatabaseBuilder.create(Database.FileFormat.V2003, file);
		try {
			Table t = new TableBuilder("t")
					.addColumn(new ColumnBuilder("a", DataType.LONG))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(20))
					.toTable(db);
			t.addRow(1, "one");
			t.addRow(2, "two");
			t.addRow(3, "three");
		}
		finally {
			db.close();
		}
		return "jdbc:access:" + file.getPath();
	}

	private static List<String> names(Connection con, String where) throws SQLException {
		List<String> names = new ArrayList<String>();
		try (Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("SELECT name FROM t " + where + " ORDER BY a")) {
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		}
		return names;
	}

	private static HxttXADataSource xaDataSource() {
		HxttXADataSource ds = new HxttXADataSource();
		ds.setUrl(url);
		return ds;
	}

	@Test
	public void dataSourceConnectionReadsRows() throws Exception {
		HxttDataSource ds = new HxttDataSource();
		ds.setUrl(url);
		try (Connection con = ds.getConnection()) {
			assertEquals(Arrays.asList("one", "two"), names(con, "WHERE a < 3"));
		}
	}

	@Test
	public void referenceTurnsBackIntoTheDataSource() throws Exception {
		HxttDataSource ds = new HxttDataSource();
		ds.setUrl(url);
		ds.setUser("admin");
		Reference ref = ds.getReference();
		assertEquals("com.valsalia.sql.HxttObjectFactory", ref.getFactoryClassName());
		Object back = new HxttObjectFactory().getObjectInstance(ref, null, null, null);
		assertTrue(back instanceof HxttDataSource);
		HxttDataSource copy = (HxttDataSource) back;
		assertEquals("admin", copy.getUser());
		assertEquals(ds.getDatabase(), copy.getDatabase());
		try (Connection con = ((DataSource) copy).getConnection()) {
			assertEquals(Arrays.asList("two"), names(con, "WHERE a = 2"));
		}
	}

	@Test
	public void readOnlyDataSourceRefusesWrites() throws Exception {
		HxttDataSource ds = new HxttDataSource();
		ds.setUrl(database(new File(folder.getRoot(), "readonly.mdb")));
		ds.setReadOnlyMode(true);
		try (Connection con = ds.getConnection()) {
			assertTrue(con.getMetaData().isReadOnly());
			try {
				insert(con, 4, "four");
				fail("a read-only data source writes");
			}
			catch (SQLException expected) {
			}
			assertEquals(Arrays.asList("one", "two", "three"), names(con, ""));
		}
	}

	/** Hears the events of a pooled connection. */
	private static class Events implements ConnectionEventListener {

		final List<ConnectionEvent> closed = new ArrayList<ConnectionEvent>();

		final List<ConnectionEvent> errors = new ArrayList<ConnectionEvent>();

		public void connectionClosed(ConnectionEvent event) {
			closed.add(event);
		}

		public void connectionErrorOccurred(ConnectionEvent event) {
			errors.add(event);
		}
	}

	@Test
	public void pooledConnectionTellsOfCloseAndServesAgain() throws Exception {
		XAConnection pooled = xaDataSource().getXAConnection();
		Events events = new Events();
		pooled.addConnectionEventListener(events);
		Connection first = pooled.getConnection();
		assertEquals(Arrays.asList("one"), names(first, "WHERE a = 1"));
		Connection physical = first.unwrap(AbstractConnection.class);
		first.close();
		assertEquals(1, events.closed.size());
		assertSame(pooled, events.closed.get(0).getSource());
		assertTrue(first.isClosed());
		try {
			first.createStatement();
			fail("a closed logical connection is used");
		}
		catch (SQLException expected) {
		}
		Connection second = pooled.getConnection();
		assertEquals(Arrays.asList("two"), names(second, "WHERE a = 2"));
		assertSame(physical, second.unwrap(AbstractConnection.class));
		// a new logical connection replaces the one before, without a close event
		Connection third = pooled.getConnection();
		assertTrue(second.isClosed());
		assertFalse(third.isClosed());
		assertEquals(1, events.closed.size());
		pooled.close();
		assertTrue(physical.isClosed());
	}

	@Test
	public void errorThroughWrappersReachesCallerAndListener() throws Exception {
		XAConnection pooled = xaDataSource().getXAConnection();
		Events events = new Events();
		pooled.addConnectionEventListener(events);
		Connection con = pooled.getConnection();
		Statement st = con.createStatement();
		assertSame(con, st.getConnection());
		try {
			st.executeQuery("SELECT name FROM missing");
			fail("a missing table is read");
		}
		catch (SQLException e) {
			assertEquals(1, events.errors.size());
			assertSame(e, events.errors.get(0).getSQLException());
		}
		ResultSet rs = st.executeQuery("SELECT name FROM t WHERE a = 1");
		assertTrue(rs.next());
		try {
			rs.getString(7);
			fail("a column past the last is read");
		}
		catch (SQLException e) {
			assertEquals(2, events.errors.size());
			assertSame(e, events.errors.get(1).getSQLException());
		}
		DatabaseMetaData md = con.getMetaData();
		assertSame(con, md.getConnection());
		assertTrue(events.closed.isEmpty());
		pooled.close();
	}

	/** A transaction branch id as a transaction manager makes it. */
	private static class BranchId implements Xid {

		private final byte[] id;

		BranchId(int n) {
			id = new byte[] { (byte) n };
		}

		public int getFormatId() {
			return 1;
		}

		public byte[] getGlobalTransactionId() {
			return id;
		}

		public byte[] getBranchQualifier() {
			return id;
		}

		public boolean equals(Object o) {
			return o instanceof BranchId && Arrays.equals(id, ((BranchId) o).id);
		}

		public int hashCode() {
			return Arrays.hashCode(id);
		}
	}

	private interface XaCall {
		void run() throws XAException;
	}

	private static void assertXaError(int code, XaCall call) {
		try {
			call.run();
			fail("no XAException " + code);
		}
		catch (XAException e) {
			assertEquals(code, e.errorCode);
		}
	}

	@Test
	public void xaBranchesFollowTheProtocol() throws Exception {
		HxttXADataSource ds = xaDataSource();
		XAResource first = ds.getXAConnection().getXAResource();
		XAResource second = ds.getXAConnection().getXAResource();
		assertTrue(first.isSameRM(second));
		assertFalse(first.isSameRM(xaDataSource().getXAConnection().getXAResource()));
		Xid id = new BranchId(7);
		first.start(id, XAResource.TMNOFLAGS);
		assertXaError(XAException.XAER_DUPID, () -> second.start(id, XAResource.TMNOFLAGS));
		assertXaError(XAException.XAER_PROTO, () -> second.end(id, XAResource.TMSUCCESS));
		first.end(id, XAResource.TMSUCCESS);
		assertArrayEquals(new Xid[] { id }, second.recover(XAResource.TMSTARTRSCAN));
		// not prepared: only a one-phase commit ends it, through any connection of the data source
		assertXaError(XAException.XAER_PROTO, () -> first.commit(id, false));
		second.commit(id, true);
		assertXaError(XAException.XAER_NOTA, () -> first.rollback(id));
		assertEquals(0, first.recover(XAResource.TMSTARTRSCAN).length);
	}

	private static void insert(Connection con, int a, String name) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement("INSERT INTO t (a, name) VALUES (?, ?)")) {
			ps.setInt(1, a);
			ps.setString(2, name);
			assertEquals(1, ps.executeUpdate());
		}
	}

	@Test
	public void xaBranchCommittedAndAnotherRolledBack() throws Exception {
		XAConnection xa = xaDataSource().getXAConnection();
		XAResource resource = xa.getXAResource();
		Xid kept = new BranchId(1);
		Xid dropped = new BranchId(2);
		Connection con = xa.getConnection();
		resource.start(kept, XAResource.TMNOFLAGS);
		insert(con, 4, "four");
		resource.end(kept, XAResource.TMSUCCESS);
		assertEquals(XAResource.XA_OK, resource.prepare(kept));
		resource.commit(kept, false);
		con = xa.getConnection();
		resource.start(dropped, XAResource.TMNOFLAGS);
		insert(con, 5, "five");
		resource.end(dropped, XAResource.TMSUCCESS);
		resource.rollback(dropped);
		assertEquals(0, resource.recover(XAResource.TMSTARTRSCAN).length);
		xa.close();
		try (Connection fresh = DriverManager.getConnection(url)) {
			assertEquals(Arrays.asList("four"), names(fresh, "WHERE a > 3"));
		}
	}

	@Test
	public void closeEndsTheTimeoutThread() throws Exception {
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		XAConnection xa = xaDataSource().getXAConnection();
		Thread timeouts = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().equals("XA branch timeouts"))
				timeouts = t;
		}
		assertNotNull(timeouts);
		xa.close();
		timeouts.join(5000);
		assertFalse("the timeout thread waits on after close", timeouts.isAlive());
	}

	@Test
	public void rollbackWithoutEndFreesTheConnection() throws Exception {
		XAConnection xa = xaDataSource().getXAConnection();
		XAResource resource = xa.getXAResource();
		Xid dropped = new BranchId(3);
		Connection con = xa.getConnection();
		resource.start(dropped, XAResource.TMNOFLAGS);
		insert(con, 6, "six");
		// the transaction manager rolls back a branch that was not ended
		resource.rollback(dropped);
		assertEquals(Arrays.asList("one"), names(xa.getConnection(), "WHERE a = 1 OR a = 6"));
		Xid next = new BranchId(4);
		resource.start(next, XAResource.TMNOFLAGS);
		resource.end(next, XAResource.TMSUCCESS);
		resource.rollback(next);
		xa.close();
	}
}
