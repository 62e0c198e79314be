package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Commit, rollback and savepoints with autocommit off, by the Connection methods and by SQL, on
 * Jackcess-made .mdb and .accdb files; a read-only connection refuses writes.
 */
public class TransactionTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static File create(String fileName) throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.newFolder(), fileName);
		Database db = DatabaseBuilder.create(fileName.endsWith(".mdb") ? Database.FileFormat.V2000
				: Database.FileFormat.V2007, file);
		try {
			new TableBuilder("t").addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(40)).toTable(db)
					.addRow("a");
		}
		finally {
			db.close();
		}
		return file;
	}

	private static String names(Connection c) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery("SELECT name FROM t ORDER BY name");
		StringBuilder names = new StringBuilder();
		while (rs.next()) {
			names.append(rs.getString(1));
		}
		rs.close();
		return names.toString();
	}

	private static void rollsBack(String fileName, int isolation) throws Exception {
		File file = create(fileName);
		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			c.setTransactionIsolation(isolation);
			c.setAutoCommit(false);
			Statement st = c.createStatement();
			st.executeUpdate("INSERT INTO t VALUES ('b')");
			assertEquals("ab", names(c));
			c.rollback();
			assertEquals("a", names(c));

			st.executeUpdate("INSERT INTO t VALUES ('c')");
			Savepoint savepoint = c.setSavepoint("sp");
			st.executeUpdate("INSERT INTO t VALUES ('d')");
			c.rollback(savepoint);
			c.commit();

			st.execute("START TRANSACTION");
			st.executeUpdate("INSERT INTO t VALUES ('e')");
			st.execute("SAVEPOINT s2");
			st.executeUpdate("INSERT INTO t VALUES ('f')");
			st.execute("ROLLBACK TO SAVEPOINT s2");
			st.execute("SAVEPOINT s3");
			st.execute("RELEASE SAVEPOINT s3");
			st.execute("COMMIT");
		}
		finally {
			c.close();
		}
		Connection other = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			assertEquals("ace", names(other));
		}
		finally {
			other.close();
		}
	}

	@Test
	public void rollsBackAnMdb() throws Exception {
		rollsBack("tx.mdb", Connection.TRANSACTION_READ_COMMITTED);
	}

	@Test
	public void rollsBackAnAccdbSerializable() throws Exception {
		rollsBack("tx.accdb", Connection.TRANSACTION_SERIALIZABLE);
	}

	/** Autocommit off and on again, then an insert into a table with an autonumber: close ends cleanly. */
	@Test
	public void closesAfterAutocommitIsOnAgain() throws Exception {
		File file = new File(folder.newFolder(), "auto.accdb");
		Database db = DatabaseBuilder.create(Database.FileFormat.V2007, file);
		try {
			new TableBuilder("k").addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
					.addColumn(new ColumnBuilder("n", DataType.LONG)).toTable(db);
		}
		finally {
			db.close();
		}
		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		c.setAutoCommit(false);
		c.setAutoCommit(true);
		assertEquals(1, c.createStatement().executeUpdate("INSERT INTO k (n) VALUES (2)"));
		c.close();
		c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			ResultSet rs = c.createStatement().executeQuery("SELECT n FROM k");
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
		finally {
			c.close();
		}
	}

	@Test
	public void readOnlyConnectionRefusesWrites() throws Exception {
		File file = create("ro.accdb");
		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			c.setReadOnly(true);
			try {
				c.createStatement().executeUpdate("INSERT INTO t VALUES ('x')");
				fail("an insert on a read-only connection");
			}
			catch (SQLException expected) {
			}
			try {
				c.setAutoCommit(false);
				c.setSavepoint("nothing");
				c.rollback(c.setSavepoint());
				c.releaseSavepoint(c.setSavepoint("x"));
			}
			finally {
				c.setAutoCommit(true);
			}
			assertEquals("a", names(c));
		}
		finally {
			c.close();
		}
	}
}
