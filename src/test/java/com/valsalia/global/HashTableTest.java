package com.valsalia.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HashTableTest {

	@Test
	public void byteArrayKeysMatchByContent() {
		HashTable t = new HashTable(4);
		t.put(new byte[] {1, 2, 3}, "row");
		assertEquals("row", t.get(new byte[] {1, 2, 3}));
		assertNull(t.get(new byte[] {1, 2, 4}));
		assertEquals("row", t.remove(new byte[] {1, 2, 3}));
		assertEquals(0, t.size());

		ObjectIntMap m = new ObjectIntMap(4);
		m.put(new byte[] {9, 8}, 5);
		assertEquals(5, m.get(new byte[] {9, 8}));
	}

	@Test
	public void flagTrueIgnoresCaseOfStringKeys() {
		HashTable t = new HashTable(8, true);
		t.put("Orders", "x");
		assertEquals("x", t.get("ORDERS"));
		assertTrue(t.getFlag());

		HashTable exact = new HashTable(8, false);
		exact.put("Orders", "x");
		assertNull(exact.get("orders"));

		ObjectIntMap m = new ObjectIntMap(8, true);
		m.put("Name", 3);
		assertEquals(3, m.get("NAME"));
		assertEquals(-1, new ObjectIntMap(8, false).get("NAME"));
	}

	@Test
	public void rehashKeepsEveryEntry() {
		HashTable t = new HashTable(1);
		for (int i = 0; i < 500; i++) {
			t.put("k" + i, Integer.valueOf(i));
		}
		assertEquals(500, t.size());
		assertTrue(t.table.length > 1);
		for (int i = 0; i < 500; i++) {
			assertEquals(Integer.valueOf(i), t.get("k" + i));
		}
		Object[] keys = t.keys();
		Object[] values = t.values();
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], "k" + values[i]);
		}
	}

	@Test
	public void intIntMapAbsentValueIsMinInt() {
		IntIntMap m = new IntIntMap(2);
		assertEquals(0x80000000, m.get(7));
		m.put(7, 0);
		assertEquals(0, m.get(7));
		assertEquals(7, m.findValue(0));
		assertEquals(0x80000000, m.remove(8));
		assertFalse(new IntObjectMap().containsKey(7));
	}

	@Test
	public void orderedMapKeepsInsertionOrder() {
		OrderedMap m = new OrderedMap();
		for (int i = 20; i > 0; i--) {
			m.put("k" + i, Integer.valueOf(i));
		}
		m.put("k15", "replaced");
		assertEquals(20, m.size());
		assertEquals("k20", m.keys()[0]);
		assertEquals("replaced", m.values()[5]);
		assertArrayEquals(new Object[] {"k2", "k1"}, new Object[] {m.keys()[18], m.keys()[19]});
	}
}
