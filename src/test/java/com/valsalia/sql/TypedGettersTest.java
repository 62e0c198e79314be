package com.valsalia.sql;

import static org.junit.Assert.*;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Every Access column type read back through the driver with its natural typed getter: a table
 * written with the Jackcess library into an Access 2000 .mdb and an Access 2007 .accdb file, read
 * by SELECT over a jdbc:access: connection. One query per file, well below the evaluation limit.
 */
public class TypedGettersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String GUID = "{6F9619FF-8B86-D011-B42D-00C04FC964FF}";

	private static final byte[] OLE = { 0, 1, 2, (byte) 0x80, (byte) 0xFF, 42 };

	private static final Date WHEN = new GregorianCalendar(2020, 1, 29, 13, 45, 30).getTime();

	private static final Date OLD = new GregorianCalendar(1899, 11, 30, 0, 0, 0).getTime();

	/**
	 * Rows in column order: id, txt, memo, b, i, l, f, d, cur, num, dt, flag, ole, guid. A yes/no
	 * value is never NULL. No empty memo: the reader gives a memo with no bytes as NULL.
	 */
	private static final Object[][] ROWS = {
		{ Column.AUTO_NUMBER, " Grüße ", "a memo " + new String(new char[300]).replace('\0', 'm'), (byte) 7,
			(short) -1234, 123456789, 1.5f, -3.25d, new BigDecimal("12.3456"), new BigDecimal("-1234.5678"), WHEN,
			Boolean.TRUE, OLE, GUID },
		{ Column.AUTO_NUMBER, null, null, null, null, null, null, null, null, null, null, Boolean.FALSE, null, null },
		{ Column.AUTO_NUMBER, "", "m", (byte) 255, Short.MAX_VALUE, Integer.MIN_VALUE, -0.125f, 1.0e100d,
			new BigDecimal("-922337203685477.5807"), new BigDecimal("99999999999999.9999"), OLD, Boolean.FALSE,
			new byte[] { 9 }, "{00000000-0000-0000-0000-000000000001}" },
	};

	@BeforeClass
	public static void loadDriver() throws ClassNotFoundException {
		Class.forName("com.valsalia.sql.access.AccessDriver");
	}

	private File create(String name, Database.FileFormat format) throws Exception {
		File file = new File(folder.getRoot(), name);
		Database db = DatabaseBuilder.create(format, file);
		try {
			Table t = new TableBuilder("Typed")
					.addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
					.addColumn(new ColumnBuilder("txt", DataType.TEXT).setLengthInUnits(50))
					.addColumn(new ColumnBuilder("memo", DataType.MEMO))
					.addColumn(new ColumnBuilder("b", DataType.BYTE))
					.addColumn(new ColumnBuilder("i", DataType.INT))
					.addColumn(new ColumnBuilder("l", DataType.LONG))
					.addColumn(new ColumnBuilder("f", DataType.FLOAT))
					.addColumn(new ColumnBuilder("d", DataType.DOUBLE))
					.addColumn(new ColumnBuilder("cur", DataType.MONEY))
					.addColumn(new ColumnBuilder("num", DataType.NUMERIC).setPrecision(18).setScale(4))
					.addColumn(new ColumnBuilder("dt", DataType.SHORT_DATE_TIME))
					.addColumn(new ColumnBuilder("flag", DataType.BOOLEAN))
					.addColumn(new ColumnBuilder("ole", DataType.OLE))
					.addColumn(new ColumnBuilder("guid", DataType.GUID))
					.toTable(db);
			t.addRow(ROWS[0]);
			t.addRow(ROWS[1]);
			t.addRow(ROWS[2]);
		}
		finally {
			db.close();
		}
		return file;
	}

	/** The text form of a replication id: its first three groups are kept little-endian. */
	private static String guidText(byte[] b) {
		int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
		StringBuilder s = new StringBuilder("{");
		for (int k : order) {
			s.append(k < 0 ? "-" : String.format("%02X", b[k] & 0xFF));
		}
		return s.append('}').toString();
	}

	private static void check(File file) throws SQLException {
		Connection c = DriverManager.getConnection("jdbc:access:" + file.getAbsolutePath());
		try {
			Statement st = c.createStatement();
			ResultSet rs = st.executeQuery(
					"SELECT id, txt, memo, b, i, l, f, d, cur, num, dt, flag, ole, guid FROM Typed ORDER BY id");
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(14, md.getColumnCount());
			assertEquals(Types.INTEGER, md.getColumnType(1));
			assertEquals(Types.VARCHAR, md.getColumnType(2));
			assertEquals(Types.SMALLINT, md.getColumnType(5));
			assertEquals(Types.DOUBLE, md.getColumnType(8));
			assertEquals(Types.NUMERIC, md.getColumnType(10));
			assertEquals(18, md.getPrecision(10));
			assertEquals(4, md.getScale(10));
			assertEquals(Types.TIMESTAMP, md.getColumnType(11));
			assertEquals(Types.BIT, md.getColumnType(12));
			assertEquals("java.math.BigDecimal", md.getColumnClassName(9));
			for (int r = 0; r < ROWS.length; r++) {
				Object[] w = ROWS[r];
				String at = file.getName() + " row " + (r + 1) + ": ";
				assertTrue(at, rs.next());
				assertEquals(at + "id", r + 1, rs.getInt("id"));
				assertEquals(at + "id", r + 1L, rs.getLong(1));
				assertEquals(at + "txt", w[1], rs.getString(2));
				assertEquals(at + "txt null", w[1] == null, rs.wasNull());
				assertEquals(at + "memo", w[2], rs.getString(3));
				if (w[3] == null) {
					assertEquals(at + "b", 0, rs.getShort(4));
					assertTrue(at + "b null", rs.wasNull());
					assertEquals(at + "i", 0, rs.getShort(5));
					assertTrue(at + "i null", rs.wasNull());
					assertEquals(at + "l", 0, rs.getInt(6));
					assertTrue(at + "l null", rs.wasNull());
					assertEquals(at + "f", 0f, rs.getFloat(7), 0f);
					assertEquals(at + "d", 0d, rs.getDouble(8), 0d);
					assertTrue(at + "d null", rs.wasNull());
					assertNull(at + "cur", rs.getBigDecimal(9));
					assertNull(at + "num", rs.getBigDecimal(10));
					assertNull(at + "dt", rs.getTimestamp(11));
					assertTrue(at + "dt null", rs.wasNull());
					assertNull(at + "ole", rs.getBytes(13));
					assertNull(at + "guid", rs.getObject(14));
					assertTrue(at + "guid null", rs.wasNull());
				}
				else {
					assertEquals(at + "b", ((Byte) w[3]) & 0xFF, rs.getShort(4));
					assertFalse(at + "b not null", rs.wasNull());
					if (((Byte) w[3]) > 0) {
						assertEquals(at + "b", ((Byte) w[3]).byteValue(), rs.getByte(4));
					}
					assertEquals(at + "i", ((Short) w[4]).shortValue(), rs.getShort(5));
					assertEquals(at + "l", ((Integer) w[5]).intValue(), rs.getInt(6));
					assertEquals(at + "f", ((Float) w[6]).floatValue(), rs.getFloat(7), 0f);
					assertEquals(at + "d", ((Double) w[7]).doubleValue(), rs.getDouble(8), 0d);
					BigDecimal cur = rs.getBigDecimal(9);
					assertEquals(at + "cur " + cur, 0, ((BigDecimal) w[8]).compareTo(cur));
					BigDecimal num = rs.getBigDecimal(10);
					assertEquals(at + "num " + num, 0, ((BigDecimal) w[9]).compareTo(num));
					assertEquals(at + "dt", ((Date) w[10]).getTime(), rs.getTimestamp(11).getTime());
					assertEquals(at + "dt", new java.sql.Date(((Date) w[10]).getTime()).toString(),
							rs.getDate(11).toString());
					assertTrue(at + "ole " + Arrays.toString(rs.getBytes(13)), Arrays.equals((byte[]) w[12], rs.getBytes(13)));
					// a replication id is given as its 16 bytes, as the file keeps them
					Object guid = rs.getObject(14);
					assertTrue(at + "guid " + guid, guid instanceof byte[]);
					assertEquals(at + "guid", w[13], guidText((byte[]) guid));
				}
				assertEquals(at + "flag", w[11], rs.getBoolean(12));
				assertFalse(at + "flag not null", rs.wasNull());
			}
			assertFalse(rs.next());
			rs.close();
			st.close();
		}
		finally {
			c.close();
		}
	}

	@Test
	public void everyTypeOfAnAccess2000File() throws Exception {
		check(create("typed.mdb", Database.FileFormat.V2000));
	}

	@Test
	public void everyTypeOfAnAccess2007File() throws Exception {
		check(create("typed.accdb", Database.FileFormat.V2007));
	}

	@Test
	public void aMissingFileIsAnError() throws Exception {
		File missing = new File(folder.getRoot(), "missing.mdb");
		try {
			DriverManager.getConnection("jdbc:access:" + missing.getAbsolutePath()).close();
			fail("no such file");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("missing.mdb"));
			assertTrue(e.getMessage(), e.getMessage().contains("doesn't exist"));
		}
		assertFalse("nothing is created", missing.exists());
	}
}
