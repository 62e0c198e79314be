package com.valsalia.sql;

import static org.junit.Assert.*;

import com.valsalia.global.IntObjectMap;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Test;

/**
 * Options of CREATE/ALTER SEQUENCE and SET/START TRANSACTION as the parser hands them over (keys
 * are the option token ids), and the values a sequence hands out.
 */
public class SequenceOptionsTest {

	private static IntObjectMap options(Object... keysAndValues) {
		IntObjectMap map = new IntObjectMap();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(((Integer) keysAndValues[i]).intValue(), keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void noMinValueNoMaxValueAndNoCacheKeepTheDefaults() throws SQLException {
		// NO MINVALUE, NO MAXVALUE, NO CACHE: the keys are there with null values
		SequenceOptions o = SequenceOptions.fromOptions(options(159, null, 160, null, 162, null));
		assertEquals(1, o.minValue);
		assertEquals(Integer.MAX_VALUE, o.maxValue);
		assertEquals(1, o.cacheSize);
		assertEquals(1, o.start);
	}

	@Test
	public void alterWithNoMinValueRestoresTheDefault() throws SQLException {
		SequenceOptions o = SequenceOptions.fromOptions(options(159, Long.valueOf(5), 161, Long.valueOf(10)));
		assertEquals(5, o.minValue);
		SequenceOptions.applyOptions(o, options(159, null, 162, null));
		assertEquals(1, o.minValue);
		assertEquals(1, o.cacheSize);
		assertEquals(10, o.start);
	}

	@Test
	public void aSequenceStartsWithItsStartValueAndCycles() throws SQLException {
		SequenceOptions header = SequenceOptions.fromOptions(options(160, Long.valueOf(3), 162, Integer.valueOf(2),
				164, "CYCLE"));
		assertNull(SequenceGenerator.currentValueOf(header));
		SequenceGenerator g = new SequenceGenerator();
		g.applyHeader(header);
		assertEquals(2, g.values.size());
		assertEquals(Integer.valueOf(1), g.values.get(0));
		assertEquals(Integer.valueOf(2), g.values.get(1));
		// the header keeps the next value to hand out
		assertEquals(3, header.start);
		assertEquals(Integer.valueOf(2), SequenceGenerator.currentValueOf(header));
		g.applyHeader(header);
		assertEquals(Integer.valueOf(3), g.values.get(0));
		assertEquals(Integer.valueOf(1), g.values.get(1));
	}

	@Test
	public void bigintSequencesCountDown() throws SQLException {
		SequenceOptions header = SequenceOptions.fromOptions(options(102, Integer.valueOf(Types.BIGINT), 158,
				Long.valueOf(-5)));
		SequenceGenerator g = new SequenceGenerator();
		g.applyHeader(header);
		assertEquals(Long.valueOf(-1), g.values.get(0));
		assertEquals(-6, header.start);
	}

	@Test
	public void setTransactionReadsTheIsolationLevel() throws SQLException {
		// the level rules store the level under key 173, the access mode under 180
		IntObjectMap set = new IntObjectMap();
		TransactionOptions.setOption(set, 173, Integer.valueOf(Connection.TRANSACTION_SERIALIZABLE));
		TransactionOptions.setOption(set, 180, Boolean.TRUE);
		TransactionOptions t = TransactionOptions.readOptions(171, set);
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, t.isolationLevel);
		assertEquals(Boolean.TRUE, t.readOnly);
		assertEquals(Connection.TRANSACTION_READ_COMMITTED,
				TransactionOptions.readOptions(172, options(173, Integer.valueOf(2))).isolationLevel);
		try {
			TransactionOptions.setOption(set, 173, Integer.valueOf(1));
			fail("a second isolation level is a syntax error");
		}
		catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("isolation level"));
		}
	}
}
