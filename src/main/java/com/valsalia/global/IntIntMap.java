package com.valsalia.global;

/**
 * A synchronized map from int keys to int values.
 */
public class IntIntMap {

	/** Returned by get, find, findValue and remove when nothing matches. */
	private static final int ABSENT = 0x80000000;

	private static final class Entry {
		final int key;
		int value;
		Entry next;

		Entry(int key, int value, Entry next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	private Entry[] table;

	private int count;

	private int threshold;

	public IntIntMap(int initialCapacity) {
		if (initialCapacity < 1) {
			initialCapacity = 1;
		}
		table = new Entry[initialCapacity];
		threshold = initialCapacity * 3 / 4;
	}

	private Entry entryOf(int key) {
		for (Entry e = table[(key & 0x7FFFFFFF) % table.length]; e != null; e = e.next) {
			if (e.key == key) {
				return e;
			}
		}
		return null;
	}

	private void rehash() {
		Entry[] oldTable = table;
		int newCapacity = oldTable.length * 2 + 1;
		Entry[] newTable = new Entry[newCapacity];
		for (int i = oldTable.length; i-- > 0;) {
			for (Entry old = oldTable[i]; old != null;) {
				Entry e = old;
				old = old.next;
				int index = (e.key & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
		table = newTable;
		threshold = newCapacity * 3 / 4;
	}

	/**
	 * @return the value of key, or 0x80000000 when key is absent
	 */
	public synchronized int get(int key) {
		Entry e = entryOf(key);
		return e == null ? ABSENT : e.value;
	}

	/** Same as get. */
	public int find(int key) {
		return get(key);
	}

	/**
	 * @return a key mapped to value, or 0x80000000 when no key is
	 */
	public synchronized int findValue(int value) {
		for (int i = 0; i < table.length; i++) {
			for (Entry e = table[i]; e != null; e = e.next) {
				if (e.value == value) {
					return e.key;
				}
			}
		}
		return ABSENT;
	}

	/**
	 * @return the previous value of key, or 0x80000000 when key was absent
	 */
	public synchronized int put(int key, int value) {
		Entry e = entryOf(key);
		if (e != null) {
			int old = e.value;
			e.value = value;
			return old;
		}
		if (count >= threshold) {
			rehash();
		}
		int index = (key & 0x7FFFFFFF) % table.length;
		table[index] = new Entry(key, value, table[index]);
		count++;
		return ABSENT;
	}

	/**
	 * @return the removed value, or 0x80000000 when key was absent
	 */
	public synchronized int remove(int key) {
		int index = (key & 0x7FFFFFFF) % table.length;
		for (Entry e = table[index], prev = null; e != null; prev = e, e = e.next) {
			if (e.key == key) {
				if (prev == null) {
					table[index] = e.next;
				} else {
					prev.next = e.next;
				}
				count--;
				return e.value;
			}
		}
		return ABSENT;
	}

	public synchronized int size() {
		return count;
	}

	public synchronized void clear() {
		java.util.Arrays.fill(table, null);
		count = 0;
	}

	/**
	 * @return the keys in bucket order, the same order as values()
	 */
	public synchronized int[] keys() {
		int[] res = new int[count];
		int k = 0;
		for (int i = 0; i < table.length; i++) {
			for (Entry e = table[i]; e != null; e = e.next) {
				res[k++] = e.key;
			}
		}
		return res;
	}

	/**
	 * @return the values in bucket order, the same order as keys()
	 */
	public synchronized int[] values() {
		int[] res = new int[count];
		int k = 0;
		for (int i = 0; i < table.length; i++) {
			for (Entry e = table[i]; e != null; e = e.next) {
				res[k++] = e.value;
			}
		}
		return res;
	}
}
