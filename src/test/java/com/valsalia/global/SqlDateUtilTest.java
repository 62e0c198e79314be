package com.valsalia.global;

import static org.junit.Assert.*;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.Test;

public class SqlDateUtilTest {

	/** Same instant and same kind: the result type (Date, Time, Timestamp) follows the fields. */
	private static void same(java.util.Date expected, java.util.Date actual) {
		assertEquals(expected, actual);
		assertSame(expected.getClass(), actual.getClass());
	}

	@Test
	public void parsesDateTimeAndTimestampTexts() throws SQLException {
		Date d = Date.valueOf("2024-03-05");
		same(d, SqlDateUtil.parseDate("2024-03-05"));
		assertEquals(d, SqlDateUtil.parseDate("03/05/2024")); // month first
		assertEquals(d, SqlDateUtil.parseDate("05-Mar-2024"));
		assertEquals(Date.valueOf("2024-12-31"), SqlDateUtil.parseDate("31/12/2024")); // day over 12
		assertEquals(Date.valueOf("1999-12-31"), SqlDateUtil.parseDate("12/31/99"));
		assertEquals(Date.valueOf("2029-01-01"), SqlDateUtil.parseDate("29-1-1")); // 00-29 -> 20xx
		assertEquals(Date.valueOf("1930-01-01"), SqlDateUtil.parseDate("30-1-1")); // 30-99 -> 19xx
		same(Time.valueOf("13:14:15"), SqlDateUtil.parseDate("13:14:15"));
		assertEquals(Time.valueOf("13:02:00"), SqlDateUtil.parseDate("1:02 PM"));
		assertEquals(Time.valueOf("00:30:00"), SqlDateUtil.parseDate("12:30 AM"));
		assertEquals(Time.valueOf("13:14:00"), SqlDateUtil.parseDate("13:14"));
		assertEquals(Timestamp.valueOf("2024-03-05 13:14:00"), SqlDateUtil.parseDate("2024-03-05 13:14"));
		same(Timestamp.valueOf("2024-03-05 13:14:15.123"), SqlDateUtil.parseDate("2024-03-05 13:14:15.123"));
		assertEquals(Timestamp.valueOf("2024-03-05 13:14:15"), SqlDateUtil.parseDate("2024-03-05T13:14:15"));
		// fractions are rounded to milliseconds on the fourth digit
		assertEquals(Timestamp.valueOf("2024-03-05 13:14:15.123"), SqlDateUtil.parseDate("2024-03-05 13:14:15.12345"));
		assertEquals(Timestamp.valueOf("2024-03-05 13:14:15.124"), SqlDateUtil.parseDate("2024-03-05 13:14:15.1239"));
		assertNull(SqlDateUtil.parseDate("   "));
		// a date alone is midnight; a time alone lands on the Access day zero
		assertEquals(Timestamp.valueOf("2024-03-05 00:00:00"), SqlDateUtil.parseTimestamp("2024-03-05", null, null));
		assertEquals(Timestamp.valueOf("1899-12-30 13:14:15"), SqlDateUtil.parseTimestamp("13:14:15", null, null));
		assertEquals(Time.valueOf("13:14:15"), SqlDateUtil.parseTime("13:14:15", null, null));
		// with a pattern the text must match it fully
		assertEquals(d, SqlDateUtil.toSqlDate("05.03.2024", null, new SimpleDateFormat("dd.MM.yyyy")));
		assertEquals(Time.valueOf("13:02:00"), SqlDateUtil.parseTime("1:02 PM", null, new SimpleDateFormat("h:mm a", Locale.US)));
	}

	@Test
	public void rejectsTextsThatAreNoDate() {
		for (String s : new String[] {"2024", "hello", "2024-13-45", "25:61:00", "2024.03.05"}) {
			ValueConverterTest.assertDataError(s, () -> SqlDateUtil.parseTimestamp(s, null, null));
		}
		ValueConverterTest.assertDataError("5.3.2024",
				() -> SqlDateUtil.toSqlDate("5.3.2024", null, new SimpleDateFormat("dd.MM.yyyy")));
	}

	@Test
	public void fieldsBuildAndRoundTrip() {
		assertEquals(Date.valueOf("2024-02-29"), SqlDateUtil.createSqlDate(2024, 2, 29));
		assertEquals(Timestamp.valueOf("2024-12-31 23:59:58"), SqlDateUtil.createTimestamp(2024, 12, 31, 23, 59, 58));
		Timestamp ts = Timestamp.valueOf("2024-03-05 13:14:15.25");
		int[] f = SqlDateUtil.toDateFields(ts);
		assertArrayEquals(new int[] {2024, 3, 5, 13, 14, 15, 250, 3}, f);
		same(ts, SqlDateUtil.fromDateFields(f));
		// the flags (slot 7) keep the kind: date only, time only
		Date d = Date.valueOf("2024-03-05");
		assertArrayEquals(new int[] {2024, 3, 5, 0, 0, 0, 0, 1}, SqlDateUtil.toDateFields(d));
		same(d, SqlDateUtil.fromDateFields(SqlDateUtil.toDateFields(d)));
		Time t = Time.valueOf("13:14:15");
		assertArrayEquals(new int[] {0, 0, 0, 13, 14, 15, 0, 2}, SqlDateUtil.toDateFields(t));
		same(t, SqlDateUtil.fromDateFields(SqlDateUtil.toDateFields(t)));
		assertEquals(13 * 3600 + 14 * 60 + 15, SqlDateUtil.getSecondsOfDay(Timestamp.valueOf("2024-03-05 13:14:15.9")));
		assertEquals(1, SqlDateUtil.getSecondsOfDay(Time.valueOf("00:00:01")));
	}
}
