package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.IndexBuilder;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sequences, views, procedures and metadata through DriverManager on Jackcess-made .mdb and
 * .accdb files. The evaluation build answers about 50 queries per JVM: each test runs a few.
 */
public class SchemaObjectsTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/** A new database with table items (id autonumber primary key, name) and two rows. */
	private static Connection open(String fileName) throws Exception {
		Class.forName("com.valsalia.sql.access.AccessDriver");
		File file = new File(folder.newFolder(), fileName);
		Database db = DatabaseBuilder.create(fileName.endsWith(".mdb") ? Database.FileFormat.V2000
				: Database.FileFormat.V2007, file);
		try {
			new TableBuilder("items")
					.addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
					.addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(40))
					.addIndex(new IndexBuilder(IndexBuilder.PRIMARY_KEY_NAME).addColumns("id").setPrimaryKey())
					.toTable(db)
					.addRow(Column.AUTO_NUMBER, "apple");
		}
		finally {
			db.close();
		}
		return DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
	}

	private static Object single(Statement st, String sql) throws SQLException {
		ResultSet rs = st.executeQuery(sql);
		assertTrue(rs.next());
		Object value = rs.getObject(1);
		assertFalse(rs.next());
		rs.close();
		return value;
	}

	private static void sequences(String fileName) throws Exception {
		Connection c = open(fileName);
		try {
			Statement st = c.createStatement();
			st.execute("CREATE SEQUENCE s START WITH 10 INCREMENT BY 5");
			assertEquals(10, ((Number) single(st, "SELECT s.NEXTVAL FROM items")).intValue());
			assertEquals(15, ((Number) single(st, "SELECT NEXTVAL('s') FROM items")).intValue());
			assertEquals(15, ((Number) single(st, "SELECT s.CURRVAL")).intValue());
			st.executeUpdate("INSERT INTO items (id, name) VALUES (s.NEXTVAL, 'pear')");
			assertEquals("pear", single(st, "SELECT name FROM items WHERE id = 20"));
			try {
				st.execute("CREATE SEQUENCE s");
				fail("a second sequence s");
			}
			catch (SQLException expected) {
			}
			st.execute("DROP SEQUENCE s");
			try {
				st.executeQuery("SELECT s.NEXTVAL FROM items");
				fail("NEXTVAL of a dropped sequence");
			}
			catch (SQLException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("doesn't exist"));
			}
		}
		finally {
			c.close();
		}
	}

	@Test
	public void sequencesOfAnMdb() throws Exception {
		sequences("seq.mdb");
	}

	@Test
	public void sequencesOfAnAccdb() throws Exception {
		sequences("seq.accdb");
	}

	private static void views(String fileName) throws Exception {
		Connection c = open(fileName);
		try {
			Statement st = c.createStatement();
			st.execute("CREATE VIEW v AS SELECT name, id FROM items WHERE id > 0");
			ResultSet rs = st.executeQuery("SELECT name FROM v WHERE id = 1");
			assertTrue(rs.next());
			assertEquals("apple", rs.getString(1));
			assertFalse(rs.next());
			rs.close();
			ResultSet tables = c.getMetaData().getTables(null, null, "v", new String[] { "VIEW" });
			assertTrue(tables.next());
			assertEquals("VIEW", tables.getString("TABLE_TYPE"));
			tables.close();
			try {
				st.execute("CREATE VIEW w AS SELECT nothing FROM items");
				fail("a view over a missing column");
			}
			catch (SQLException expected) {
			}
			st.execute("DROP VIEW v");
			try {
				st.execute("DROP VIEW v");
				fail("DROP of a missing view");
			}
			catch (SQLException expected) {
			}
		}
		finally {
			c.close();
		}
	}

	@Test
	public void viewsOfAnMdb() throws Exception {
		views("view.mdb");
	}

	@Test
	public void viewsOfAnAccdb() throws Exception {
		views("view.accdb");
	}

	/** Dropping the middle of three stored views keeps the others, also for a new connection. */
	@Test
	public void dropsOneOfThreeViews() throws Exception {
		Connection c = open("views3.mdb");
		String url = c.getMetaData().getURL();
		try {
			Statement st = c.createStatement();
			st.execute("CREATE VIEW v1 AS SELECT name FROM items WHERE id > 0");
			st.execute("CREATE VIEW v2 AS SELECT name FROM items WHERE id < 0");
			st.execute("CREATE VIEW v3 AS SELECT name FROM items WHERE id = ?");
			st.execute("DROP VIEW v2");
			assertEquals("apple", single(st, "SELECT name FROM v1"));
		}
		finally {
			c.close();
		}
		c = DriverManager.getConnection(url);
		try {
			assertEquals("apple", single(c.createStatement(), "SELECT name FROM v1"));
			CallableStatement call = c.prepareCall("{call v3(?)}");
			call.setInt(1, 1);
			ResultSet rs = call.executeQuery();
			assertTrue(rs.next());
			assertEquals("apple", rs.getString(1));
		}
		finally {
			c.close();
		}
	}

	/** A view with a parameter is a procedure: {call} hands its rows back, also as the return value. */
	@Test
	public void callsAViewAsAProcedure() throws Exception {
		Connection c = open("call.mdb");
		try {
			c.createStatement().execute("CREATE VIEW byid AS SELECT name FROM items WHERE id = ?");
			ResultSet procedures = c.getMetaData().getProcedures(null, null, "%");
			assertTrue(procedures.next());
			assertEquals("byid", procedures.getString("PROCEDURE_NAME"));
			assertFalse(procedures.next());

			CallableStatement call = c.prepareCall("{? = call byid(?)}");
			call.registerOutParameter(1, Types.OTHER);
			call.setInt(2, 1);
			call.execute();
			ResultSet rs = (ResultSet) call.getObject(1);
			assertTrue(rs.next());
			assertEquals("apple", rs.getString(1));
			try {
				c.prepareCall("{call nothing()}");
				fail("a missing procedure");
			}
			catch (SQLException expected) {
			}
		}
		finally {
			c.close();
		}
	}

	@Test
	public void declaresAndSetsVariables() throws Exception {
		Connection c = open("vars.mdb");
		try {
			Statement st = c.createStatement();
			st.execute("DECLARE @x INT DEFAULT 5");
			st.execute("SET @x = @x + 2, @y = 'hi'");
			ResultSet rs = st.executeQuery("SELECT @x, @y, name FROM items WHERE id < @x");
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			assertEquals("hi", rs.getString(2));
			assertEquals("apple", rs.getString(3));
			assertEquals(1, st.executeUpdate("UPDATE items SET name = @y WHERE id = @x - 6"));
			try {
				st.execute("SET @z = nothing");
				fail("a value over a column");
			}
			catch (SQLException expected) {
			}
		}
		finally {
			c.close();
		}
	}

	/** CREATE TABLE of an existing name and DROP of a missing or system table fail unless IF [NOT] EXISTS. */
	@Test
	public void refusesTableDefinitionsThatCollide() throws Exception {
		Connection c = open("ddl.accdb");
		try {
			Statement st = c.createStatement();
			String[] failing = { "CREATE TABLE items (x INT)", "DROP TABLE nothing", "DROP TABLE MSysObjects" };
			for (int i = 0; i < failing.length; i++) {
				try {
					st.execute(failing[i]);
					fail(failing[i]);
				}
				catch (SQLException expected) {
				}
			}
			assertEquals(0, st.executeUpdate("CREATE TABLE IF NOT EXISTS items (x INT)"));
			assertEquals(0, st.executeUpdate("DROP TABLE IF EXISTS nothing"));
		}
		finally {
			c.close();
		}
	}

	@Test
	public void describesTheKeysParametersAndInformationSchema() throws Exception {
		Connection c = open("meta.accdb");
		try {
			DatabaseMetaData meta = c.getMetaData();
			ResultSet keys = meta.getPrimaryKeys(null, null, "items");
			assertTrue(keys.next());
			assertEquals("id", keys.getString("COLUMN_NAME"));
			assertFalse(keys.next());
			ResultSet indexes = meta.getIndexInfo(null, null, "items", false, false);
			assertTrue(indexes.next());
			assertFalse(indexes.getBoolean("NON_UNIQUE"));
			assertEquals("id", indexes.getString("COLUMN_NAME"));
			assertFalse(meta.getImportedKeys(null, null, "items").next());
			ResultSet types = meta.getTypeInfo();
			assertTrue(types.next());

			ParameterMetaData parameters = c.prepareStatement("SELECT name FROM items WHERE id = ?").getParameterMetaData();
			assertEquals(1, parameters.getParameterCount());

			ResultSet rs = c.createStatement().executeQuery(
					"SELECT table_name FROM information_schema.tables WHERE table_type = 'TABLE'");
			assertEquals("name", c.createStatement().executeQuery("SELECT name FROM items").getMetaData().getColumnName(1));
			assertTrue(rs.next());
			assertEquals("items", rs.getString(1));
			assertFalse(rs.next());
		}
		finally {
			c.close();
		}
	}
}
