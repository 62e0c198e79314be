package com.valsalia.global;

/**
 * A synchronized map from int keys to Object values.
 */
public class IntObjectMap {

	private static final class Entry {
		final int key;
		Object value;
		Entry next;

		Entry(int key, Object value, Entry next) {
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	private Entry[] table;

	private int count;

	private int threshold;

	public IntObjectMap() {
		this(11);
	}

	public IntObjectMap(int initialCapacity) {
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
	 * @return the value of key, or null
	 */
	public synchronized Object get(int key) {
		Entry e = entryOf(key);
		return e == null ? null : e.value;
	}

	/** Same as get. */
	public Object fetch(int key) {
		return get(key);
	}

	public synchronized boolean containsKey(int key) {
		return entryOf(key) != null;
	}

	/**
	 * @return the previous value of key, or null
	 */
	public synchronized Object put(int key, Object value) {
		Entry e = entryOf(key);
		if (e != null) {
			Object old = e.value;
			e.value = value;
			return old;
		}
		if (count >= threshold) {
			rehash();
		}
		int index = (key & 0x7FFFFFFF) % table.length;
		table[index] = new Entry(key, value, table[index]);
		count++;
		return null;
	}

	/**
	 * @return the removed value, or null
	 */
	public synchronized Object remove(int key) {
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
		return null;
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
	public synchronized Object[] values() {
		Object[] res = new Object[count];
		int k = 0;
		for (int i = 0; i < table.length; i++) {
			for (Entry e = table[i]; e != null; e = e.next) {
				res[k++] = e.value;
			}
		}
		return res;
	}
}
