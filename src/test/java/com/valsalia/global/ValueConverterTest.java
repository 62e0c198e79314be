package com.valsalia.global;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import org.junit.Test;

public class ValueConverterTest {

	interface Conv { Object run() throws SQLException; }

	/** A failed conversion is a data exception (22000) whose message names the value. */
	static void assertDataError(String value, Conv c) {
		try {
			c.run();
			fail("expected an SQLException for " + value);
		} catch (SQLException e) {
			assertEquals("22000", e.getSQLState());
			assertEquals(SQLState.C_Data_Exception, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains(value));
		}
	}

	@Test
	public void integersFromTextNumbersAndBooleans() throws SQLException {
		assertEquals(42, ValueConverter.toInt(" 42 ", null));
		assertEquals(7, ValueConverter.toInt("+007", null));
		assertEquals(-3, ValueConverter.toInt("-3.9", null));
		assertEquals(7, ValueConverter.toInt(7.8, null));
		assertEquals(1, ValueConverter.toInt(Boolean.TRUE, null));
		assertEquals(123, ValueConverter.toInt("123".getBytes(), null));
		assertEquals(0, ValueConverter.toInt(null, null));
		assertEquals(0, ValueConverter.toInt("", null));
		// a long beyond double precision is parsed exactly, not through a double
		assertEquals(9007199254740993L, ValueConverter.toLong("9007199254740993", null));
		assertEquals(1234L, ValueConverter.toLong(new java.util.Date(1234), null));
	}

	@Test
	public void nonNumericOrOutOfRangeValuesRaiseDataException() {
		assertDataError("abc", () -> ValueConverter.toInt("abc", null));
		assertDataError("5000000000", () -> ValueConverter.toInt(5000000000L, null));
		assertDataError("5000000000", () -> ValueConverter.toInt("5000000000", null));
		assertDataError("5e9", () -> ValueConverter.toInt("5e9", null));
		assertDataError("40000", () -> ValueConverter.toShort(40000, null));
		assertDataError("x", () -> ValueConverter.toDouble("x", null, null));
		assertDataError("yes", () -> ValueConverter.toBoolean("yes"));
	}

	@Test
	public void doublesAndDecimals() throws SQLException {
		assertEquals(2.5, ValueConverter.toDouble("2.5", null, null), 0);
		// a Float widens through its decimal text, not its binary value
		assertEquals(1.1, ValueConverter.toDouble(1.1f, null, null), 0);
		// with a locale the whole text must parse with that locale's separators
		assertEquals(1234.5, ValueConverter.toDouble("1.234,5", null, Locale.GERMANY), 0);
		assertDataError("1,5x", () -> ValueConverter.toDouble("1,5x", null, Locale.GERMANY));
		assertEquals(new BigDecimal("12.50"), ValueConverter.toBigDecimal(" 12.50 ", null));
		assertEquals(new BigDecimal("5"), ValueConverter.toBigDecimal("+5", null));
		assertEquals(new BigDecimal("1000.5"), ValueConverter.toBigDecimal("1,000.5", null)); // commas dropped
		assertEquals(new BigDecimal("0.1"), ValueConverter.toBigDecimal(0.1d, null));
		assertEquals(BigDecimal.ONE, ValueConverter.toBigDecimal(Boolean.TRUE, null));
		assertNull(ValueConverter.toBigDecimal(null, null));
		// scaling rounds half to even
		assertEquals(new BigDecimal("2.34"), ValueConverter.toScaledBigDecimal("2.345", 2, null));
		assertEquals(new BigDecimal("2.36"), ValueConverter.toScaledBigDecimal("2.355", 2, null));
		// an integer keeps its value, only its scale is set
		assertEquals(new BigDecimal("123.00"), ValueConverter.toScaledBigDecimal(java.math.BigInteger.valueOf(123), 2, null));
	}

	@Test
	public void booleansFromTextNumbersAndBytes() throws SQLException {
		assertTrue(ValueConverter.toBoolean("TRUE"));
		assertTrue(ValueConverter.toBoolean(" t "));
		assertFalse(ValueConverter.toBoolean("False"));
		assertFalse(ValueConverter.toBoolean(""));
		assertFalse(ValueConverter.toBoolean(0.0));
		assertTrue(ValueConverter.toBoolean(0.5));
		assertTrue(ValueConverter.toBoolean(-1));
		assertTrue(ValueConverter.toBoolean(new byte[] {'1'}));
		assertFalse(ValueConverter.toBoolean(new byte[] {0}));
		assertFalse(ValueConverter.toBoolean(new byte[0]));
		assertFalse(ValueConverter.toBoolean(null));
		assertNull(ValueConverter.toBooleanObject(null));
	}

	@Test
	public void stringsAndBytesUseTheCharset() throws Exception {
		byte[] utf8 = "h\u00e9llo".getBytes("UTF-8");
		assertEquals("h\u00e9llo", ValueConverter.toStr(utf8, "UTF-8"));
		assertArrayEquals(utf8, ValueConverter.toByteArray("h\u00e9llo", "UTF-8"));
		// arrays render as a list, text-like items quoted with quotes doubled
		assertEquals("[1,x,'o''',null]",
				ValueConverter.toStr(new Object[] {1, "x", new char[] {'o', '\''}, null}, null));
		assertArrayEquals(new byte[] {1, 2, 3},
				ValueConverter.toByteArray(new ByteArrayInputStream(new byte[] {1, 2, 3}), null));
		assertDataError("java.lang.Object", () -> ValueConverter.toStr(new Object(), null));
	}

	@Test
	public void datesTimesAndTimestampsFromOtherKinds() throws SQLException {
		Timestamp ts = Timestamp.valueOf("2024-03-05 13:14:15.5");
		assertEquals("2024-03-05", ValueConverter.toDate(ts, null, null).toString());
		// day numbers count from the Access day zero, 1899-12-30
		assertEquals(Date.valueOf("1899-12-31"), ValueConverter.toDate(1, null, null));
		assertEquals(Date.valueOf("2023-03-15"), ValueConverter.toUtilDate(45000, null));
		assertEquals(Timestamp.valueOf("2023-03-15 00:00:00"), ValueConverter.toTimestamp(45000, null, null));
		// a time keeps the time of day only, on 1970-01-01 without milliseconds
		assertEquals(Time.valueOf("13:14:15").getTime(), ValueConverter.toTime(ts, null, null).getTime());
		assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), ValueConverter.toTimestamp(Date.valueOf("2024-03-05"), null, null));
		// a bare time lands on the Access day zero, 1899-12-30
		assertEquals(Timestamp.valueOf("1899-12-30 13:14:15"), ValueConverter.toTimestamp(Time.valueOf("13:14:15"), null, null));
		assertNull(ValueConverter.toDate("", null, null));
	}

	@Test
	public void sortableBytesCompareInNumericOrder() {
		int[] ints = {Integer.MIN_VALUE, -256, -1, 0, 1, 255, Integer.MAX_VALUE};
		long[] longs = {Long.MIN_VALUE, -5, -1, 0, 1, Long.MAX_VALUE};
		double[] doubles = {Double.NEGATIVE_INFINITY, -1e300, -2.5, -1, 0.0, 1e-300, 1, 2.5, 1e300,
				Double.POSITIVE_INFINITY};
		byte[][] a = new byte[ints.length][4], b = new byte[longs.length][8];
		byte[][] c = new byte[doubles.length][8];
		for (int i = 0; i < ints.length; i++) ValueConverter.writeIntSortable(ints[i], a[i], 0, 4);
		for (int i = 0; i < longs.length; i++) ValueConverter.writeLongSortable(longs[i], b[i], 0, 8);
		for (int i = 0; i < doubles.length; i++) ValueConverter.writeDoubleSortable(doubles[i], c[i], 0, 8);
		for (byte[][] keys : new byte[][][] {a, b, c}) {
			for (int i = 1; i < keys.length; i++) {
				assertTrue("key " + i, ArrayUtil.compareBytes(keys[i - 1], keys[i]) < 0);
			}
		}
	}

	private static Object back(int type, Object v, int len) throws SQLException {
		return ValueConverter.bytesToObjectFlipped(type, false, ValueConverter.objectToBytes(type, v, null), 0, len, null);
	}

	@Test
	public void keyBytesReadBackToTheValue() throws SQLException {
		assertEquals(-256, back(Types.INTEGER, -256, 4));
		assertEquals(-99L, back(Types.BIGINT, "-99", 8));
		assertEquals(-2.75, back(Types.DOUBLE, "-2.75", 8));
		Timestamp ts = Timestamp.valueOf("2024-03-05 13:14:15");
		assertEquals(ts, back(Types.TIMESTAMP, ts, 8));
		assertNull(back(Types.TIMESTAMP, null, 8));
		// booleans are '1', '0', or 0 for null
		assertEquals(Boolean.TRUE, back(Types.BIT, "t", 1));
		assertEquals(Boolean.FALSE, back(Types.BIT, false, 1));
		assertNull(back(Types.BIT, null, 1));
		// a descending key stores the complement; flip undoes it
		byte[] desc = ValueConverter.objectToBytes(Types.INTEGER, 7, null);
		for (int i = 0; i < desc.length; i++) desc[i] = (byte) ~desc[i];
		assertEquals(7, ValueConverter.bytesToObjectFlipped(Types.INTEGER, true, desc, 0, 4, null));
		// zero padding is dropped from text and variable binary; all padding is null
		assertEquals("ab", ValueConverter.bytesToObject(Types.VARCHAR, new byte[] {'a', 'b', 0, 0}, 0, 4, null));
		assertNull(ValueConverter.bytesToObject(Types.VARCHAR, new byte[] {0, 0}, 0, 2, null));
		assertArrayEquals(new byte[] {1, 0, 2},
				(byte[]) ValueConverter.bytesToObject(Types.VARBINARY, new byte[] {1, 0, 2, 0, 0}, 0, 5, null));
		assertDataError("2003", () -> ValueConverter.bytesToObject(Types.ARRAY, new byte[] {1}, 0, 1, null));
	}
}
