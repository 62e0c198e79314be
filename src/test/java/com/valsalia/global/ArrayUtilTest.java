package com.valsalia.global;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class ArrayUtilTest {

	@Test
	public void sortIntRangeSortsOnlyTheRange() {
		int[] a = {9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 5, 5};
		ArrayUtil.sortIntRange(a, 2, 8);
		assertArrayEquals(new int[] {9, 8, 0, 1, 2, 3, 4, 5, 6, 7, 5, 5}, a);
		// a range over 40 takes the partitioning path, with many duplicates
		int[] big = new Random(1).ints(100, -10, 10).toArray();
		int[] expected = big.clone();
		Arrays.sort(expected, 10, 90);
		ArrayUtil.sortIntRange(big, 10, 80);
		assertArrayEquals(expected, big);
	}

	@Test
	public void sortByteArraysIsUnsignedWithNullAndPrefixesFirst() {
		byte[][] v = {{(byte) 0x80}, {1, 2}, {1}, null, {0x7f}, {}};
		ArrayUtil.sortByteArrays(v);
		assertEquals("[null, [], [1], [1, 2], [127], [-128]]", Arrays.deepToString(v));
		Random r = new Random(2);
		byte[][] big = new byte[60][];
		for (int i = 0; i < big.length; i++) r.nextBytes(big[i] = new byte[r.nextInt(3)]);
		ArrayUtil.sortByteArrays(big);
		for (int i = 1; i < big.length; i++) assertTrue(ArrayUtil.compareBytes(big[i - 1], big[i]) <= 0);
	}

	@Test
	public void compareValuesKeepsLongsAboveDoublePrecisionApart() throws SQLException {
		// 2^53 + 1 and 2^53 are the same double
		assertEquals(1, ArrayUtil.compareValues(9007199254740993L, 9007199254740992L, null));
		assertEquals(-1, ArrayUtil.compareValues(9007199254740992L, 9007199254740993L, null));
	}

	@Test
	public void sortObjectsByKeysAndDirections() throws SQLException {
		// key column 0 ascending (null first), then column 1 descending
		Object[] rows = {row(2, "x"), row(1, "b"), row(2, "a"), row(1, "c"), row(3, "z"), row(null, "q")};
		ArrayUtil.sortObjectsBy(rows, new int[] {0, 1}, new boolean[] {false, true}, null);
		assertEquals("[[null, q], [1, c], [1, b], [2, x], [2, a], [3, z]]", Arrays.deepToString(rows));
		// a prefix compares as Integer.MIN_VALUE, which descending must still reverse
		Object[] words = {row("ab", 0), row("abc", 0), row("b", 0), row("a", 0)};
		ArrayUtil.sortObjectsBy(words, new int[] {0}, new boolean[] {true}, null);
		assertEquals("[[b, 0], [abc, 0], [ab, 0], [a, 0]]", Arrays.deepToString(words));
		Random r = new Random(3);
		Object[] big = new Object[50];
		for (int i = 0; i < big.length; i++) big[i] = row(r.nextInt(5), "s" + r.nextInt(10));
		ArrayUtil.sortObjectsBy(big, new int[] {0, 1}, new boolean[] {true, false}, null);
		for (int i = 1; i < big.length; i++) {
			Object[] p = (Object[]) big[i - 1], q = (Object[]) big[i];
			int c = Integer.compare((Integer) q[0], (Integer) p[0]);
			assertTrue(c < 0 || c == 0 && ((String) p[1]).compareTo((String) q[1]) <= 0);
		}
	}

	private static Object[] row(Object a, Object b) {
		return new Object[] {a, b};
	}

	@Test
	public void binarySearchesGiveIndexOrInsertionPoint() throws SQLException {
		Object[] words = {"apple", "banana", "cherry"};
		assertEquals(1, ArrayUtil.binarySearchObjectRange(words, 0, 3, "banana", null));
		assertEquals(-1, ArrayUtil.binarySearchObjectRange(words, 0, 3, "aaa", null));
		assertEquals(-3, ArrayUtil.binarySearchObjectRange(words, 0, 3, "blue", null));
		assertEquals(-4, ArrayUtil.binarySearchObjectRange(words, 0, 3, "zzz", null));
		assertEquals(-2, ArrayUtil.binarySearchObjectRange(words, 1, 2, "apple", null)); // range start
		int[] ints = {1, 3, 7};
		assertEquals(2, ArrayUtil.binarySearchIntRange(ints, 0, 3, 7));
		assertEquals(-3, ArrayUtil.binarySearchIntRange(ints, 0, 3, 5));
		assertEquals(-4, ArrayUtil.binarySearchIntRange(ints, 0, 3, 9));
	}

	@Test
	public void recordSearchesOnPackedKeys() throws SQLException {
		// five 3-byte records, keyed by their first two bytes: 1, 3, 3, 5, 7
		byte[] v = {0, 1, 9, 0, 3, 9, 0, 3, 8, 0, 5, 9, 0, 7, 9};
		assertEquals(2, ArrayUtil.binarySearchRecords(v, 0, 5, 3, new byte[] {0, 3}));
		assertEquals(-4, ArrayUtil.binarySearchRecords(v, 0, 5, 3, new byte[] {0, 4}));
		assertEquals(-1, ArrayUtil.binarySearchRecords(v, 0, 5, 3, new byte[] {0, 0}));
		assertEquals(-6, ArrayUtil.binarySearchRecords(v, 0, 5, 3, new byte[] {0, 9}));
		// lower: first record not less than key; upper: past the last not greater
		assertEquals(-2, ArrayUtil.binarySearchRecordsLower(v, 0, 5, 3, new byte[] {0, 3}));
		assertEquals(-4, ArrayUtil.binarySearchRecordsUpper(v, 0, 5, 3, new byte[] {0, 3}));
		assertEquals(-4, ArrayUtil.binarySearchRecordsLower(v, 0, 5, 3, new byte[] {0, 4}));
		// bytes compare unsigned; the result counts records after offset
		assertEquals(1, ArrayUtil.binarySearchRecords(new byte[] {1, (byte) 0x80}, 0, 2, 1, new byte[] {(byte) 0x80}));
		assertEquals(2, ArrayUtil.binarySearchRecords(new byte[] {99, 99, 1, 2, 3}, 2, 3, 1, new byte[] {3}));
	}
}
