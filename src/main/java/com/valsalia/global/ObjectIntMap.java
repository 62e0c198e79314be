package com.valsalia.global;

/**
 * A synchronized map from Object keys to int values, with the key rules of HashTable: byte[] keys
 * by content, String keys ignoring case when the flag is true.
 */
public class ObjectIntMap {

	/** Returned by get, put and remove when the key is absent. */
	private static final int ABSENT = -1;

	private static final class Entry {
		final int hash;
		final Object key;
		int value;
		Entry next;

		Entry(int hash, Object key, int value, Entry next) {
			this.hash = hash;
			this.key = key;
			this.value = value;
			this.next = next;
		}
	}

	private Entry[] table;

	private int count;

	private int threshold;

	/** True when String keys ignore case. */
	private final boolean flag;

	public ObjectIntMap(int initialCapacity) {
		this(initialCapacity, false);
	}

	/**
	 * @param flag true to compare String keys ignoring case
	 */
	public ObjectIntMap(int initialCapacity, boolean flag) {
		if (initialCapacity < 1) {
			initialCapacity = 1;
		}
		this.flag = flag;
		table = new Entry[initialCapacity];
		threshold = initialCapacity * 3 / 4;
	}

	private Entry entryOf(Object key, int hash) {
		for (Entry e = table[(hash & 0x7FFFFFFF) % table.length]; e != null; e = e.next) {
			if (e.hash == hash && HashTable.keysEqual(e.key, key, flag)) {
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
				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
		table = newTable;
		threshold = newCapacity * 3 / 4;
	}

	/**
	 * @return the value of key, or -1 when key is absent
	 */
	public synchronized int get(Object key) {
		Entry e = entryOf(key, HashTable.hashOf(key, flag));
		return e == null ? ABSENT : e.value;
	}

	/** Same as get. */
	public int indexOf(Object key) {
		return get(key);
	}

	/**
	 * @return the previous value of key, or -1 when key was absent
	 */
	public synchronized int put(Object key, int value) {
		int hash = HashTable.hashOf(key, flag);
		Entry e = entryOf(key, hash);
		if (e != null) {
			int old = e.value;
			e.value = value;
			return old;
		}
		if (count >= threshold) {
			rehash();
		}
		int index = (hash & 0x7FFFFFFF) % table.length;
		table[index] = new Entry(hash, key, value, table[index]);
		count++;
		return ABSENT;
	}

	/**
	 * @return the removed value, or -1 when key was absent
	 */
	public synchronized int remove(Object key) {
		int hash = HashTable.hashOf(key, flag);
		int index = (hash & 0x7FFFFFFF) % table.length;
		for (Entry e = table[index], prev = null; e != null; prev = e, e = e.next) {
			if (e.hash == hash && HashTable.keysEqual(e.key, key, flag)) {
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

	public synchronized void clear() {
		java.util.Arrays.fill(table, null);
		count = 0;
	}

	public synchronized int size() {
		return count;
	}

	/**
	 * @return true when String keys ignore case
	 */
	public boolean getFlag() {
		return flag;
	}

	/**
	 * @return the keys in bucket order, the same order as values()
	 */
	public synchronized Object[] keys() {
		Object[] res = new Object[count];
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
