package com.valsalia.global;

/**
 * A synchronized, bounded map from int keys to objects. Once it holds capacity entries, each new
 * key evicts the entry that was used least recently (get or put).
 * <P>
 * Also serves the callers that knew it as ObjectCache and IndexedStore.
 */
public class IntKeyCache {

	private static final class Entry {
		final int key;
		Object value;
		/** Next entry in the same bucket. */
		Entry next;
		/** Neighbours in the use order; before is more recently used. */
		Entry before, after;

		Entry(int key, Object value) {
			this.key = key;
			this.value = value;
		}
	}

	private final Entry[] table;

	private final int capacity;

	private int count;

	/** Most and least recently used entries. */
	private Entry newest, oldest;

	/**
	 * @param buckets the number of hash buckets, fixed for the life of the cache
	 * @param capacity the most entries kept
	 */
	public IntKeyCache(int buckets, int capacity) {
		table = new Entry[buckets < 1 ? 1 : buckets];
		this.capacity = capacity < 1 ? 1 : capacity;
	}

	private int indexOf(int key) {
		return (key & 0x7FFFFFFF) % table.length;
	}

	private Entry find(int key) {
		for (Entry e = table[indexOf(key)]; e != null; e = e.next) {
			if (e.key == key) {
				return e;
			}
		}
		return null;
	}

	private void unlinkOrder(Entry e) {
		if (e.before == null) {
			newest = e.after;
		} else {
			e.before.after = e.after;
		}
		if (e.after == null) {
			oldest = e.before;
		} else {
			e.after.before = e.before;
		}
		e.before = e.after = null;
	}

	private void linkNewest(Entry e) {
		e.after = newest;
		if (newest != null) {
			newest.before = e;
		}
		newest = e;
		if (oldest == null) {
			oldest = e;
		}
	}

	/** Unlinks e from its bucket and the use order. */
	private void removeEntry(Entry e) {
		int index = indexOf(e.key);
		if (table[index] == e) {
			table[index] = e.next;
		} else {
			Entry prev = table[index];
			while (prev.next != e) {
				prev = prev.next;
			}
			prev.next = e.next;
		}
		unlinkOrder(e);
		count--;
	}

	/**
	 * @return the value of key, or null; a hit makes the entry the most recently used
	 */
	public synchronized Object get(int key) {
		Entry e = find(key);
		if (e == null) {
			return null;
		}
		if (e != newest) {
			unlinkOrder(e);
			linkNewest(e);
		}
		return e.value;
	}

	/**
	 * Stores value under key, evicting the least recently used entry when the cache is full.
	 * @return the previous value of key, or null
	 */
	public synchronized Object put(int key, Object value) {
		Entry e = find(key);
		if (e != null) {
			Object old = e.value;
			e.value = value;
			unlinkOrder(e);
			linkNewest(e);
			return old;
		}
		if (count >= capacity) {
			removeEntry(oldest);
		}
		e = new Entry(key, value);
		int index = indexOf(key);
		e.next = table[index];
		table[index] = e;
		linkNewest(e);
		count++;
		return null;
	}

	/**
	 * @return the removed value, or null
	 */
	public synchronized Object remove(int key) {
		Entry e = find(key);
		if (e == null) {
			return null;
		}
		removeEntry(e);
		return e.value;
	}

	public synchronized int size() {
		return count;
	}

	public synchronized void clear() {
		java.util.Arrays.fill(table, null);
		newest = oldest = null;
		count = 0;
	}
}
