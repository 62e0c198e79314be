package com.valsalia.global;

import java.util.Arrays;

/**
 * A synchronized hash table with chained buckets, like java.util.Hashtable.
 * <P>
 * byte[] keys are hashed and compared by content. When the flag is true, String keys ignore
 * case. A bucket index is (hash &amp; 0x7FFFFFFF) % table.length; subclasses such as ValueCache
 * link their own entries in with the same rule.
 */
public class HashTable {

	private static final float DEFAULT_LOAD_FACTOR = 0.75f;

	/** The bucket chains. */
	protected HashEntry[] table;

	/** The number of entries. */
	protected int count;

	/** An insertion rehashes first once count has reached this size. */
	protected int threshold;

	private final float loadFactor;

	/** True when String keys ignore case. */
	private final boolean flag;

	/** The last insertion number handed out, for removeEldest. */
	private int stamp;

	public HashTable() {
		this(11);
	}

	public HashTable(int initialCapacity) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR, false);
	}

	/**
	 * @param flag true to compare String keys ignoring case
	 */
	public HashTable(int initialCapacity, boolean flag) {
		this(initialCapacity, DEFAULT_LOAD_FACTOR, flag);
	}

	/**
	 * @param flag true to compare String keys ignoring case
	 */
	public HashTable(int initialCapacity, float loadFactor, boolean flag) {
		// At least one bucket, so the bucket modulo never divides by zero.
		if (initialCapacity < 1) {
			initialCapacity = 1;
		}
		if (!(loadFactor > 0.0f)) {
			loadFactor = DEFAULT_LOAD_FACTOR;
		}
		this.loadFactor = loadFactor;
		this.flag = flag;
		table = new HashEntry[initialCapacity];
		threshold = (int) (initialCapacity * loadFactor);
	}

	/**
	 * Hash of a key: content for byte[], case-folded characters for a String when ignoreCase is
	 * set, otherwise hashCode(). Shared with ObjectIntMap.
	 */
	static int hashOf(Object key, boolean ignoreCase) {
		if (key == null) {
			return 0;
		}
		if (key instanceof byte[]) {
			return Arrays.hashCode((byte[]) key);
		}
		if (ignoreCase && key instanceof String) {
			// Folds each char the way String.equalsIgnoreCase compares it.
			String s = (String) key;
			int h = 0;
			for (int i = 0; i < s.length(); i++) {
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
			}
			return h;
		}
		return key.hashCode();
	}

	/**
	 * Key equality matching hashOf. Shared with ObjectIntMap.
	 */
	static boolean keysEqual(Object a, Object b, boolean ignoreCase) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof byte[]) {
			return (b instanceof byte[]) && Arrays.equals((byte[]) a, (byte[]) b);
		}
		if (ignoreCase && (a instanceof String) && (b instanceof String)) {
			return ((String) a).equalsIgnoreCase((String) b);
		}
		return a.equals(b);
	}

	private HashEntry entryOf(Object key) {
		int hash = hashOf(key, flag);
		for (HashEntry e = table[(hash & 0x7FFFFFFF) % table.length]; e != null; e = e.next) {
			if (e.hash == hash && keysEqual(e.key, key, flag)) {
				return e;
			}
		}
		return null;
	}

	/** Links in a new entry; the caller has checked that the key is absent. */
	private void addEntry(Object key, Object value) {
		if (count >= threshold) {
			rehash();
		}
		int hash = hashOf(key, flag);
		int index = (hash & 0x7FFFFFFF) % table.length;
		HashEntry e = new HashEntry(hash, key, value, table[index]);
		e.stamp = ++stamp;
		table[index] = e;
		count++;
	}

	/**
	 * Grows the table to 2n+1 buckets and relinks the entries by their stored hash.
	 */
	protected void rehash() {
		HashEntry[] oldTable = table;
		int newCapacity = oldTable.length * 2 + 1;
		HashEntry[] newTable = new HashEntry[newCapacity];
		for (int i = oldTable.length; i-- > 0;) {
			for (HashEntry old = oldTable[i]; old != null;) {
				HashEntry e = old;
				old = old.next;
				int index = (e.hash & 0x7FFFFFFF) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
		table = newTable;
		threshold = (int) (newCapacity * loadFactor);
	}

	/**
	 * @return the value of key, or null
	 */
	public synchronized Object get(Object key) {
		HashEntry e = entryOf(key);
		return e == null ? null : e.value;
	}

	/** Same as get. */
	public Object find(Object key) {
		return get(key);
	}

	public synchronized boolean containsKey(Object key) {
		return entryOf(key) != null;
	}

	/**
	 * @return the previous value of key, or null
	 */
	public synchronized Object put(Object key, Object value) {
		HashEntry e = entryOf(key);
		if (e != null) {
			Object old = e.value;
			e.value = value;
			return old;
		}
		addEntry(key, value);
		return null;
	}

	/** Same as put. */
	public Object add(Object key, Object value) {
		return put(key, value);
	}

	/** Same as put. */
	public Object set(Object key, Object value) {
		return put(key, value);
	}

	/**
	 * Stores value only when key has no non-null value, in one synchronized step.
	 * @return the value already present, or null when value was stored
	 */
	public synchronized Object putIfAbsent(Object key, Object value) {
		HashEntry e = entryOf(key);
		if (e == null) {
			addEntry(key, value);
			return null;
		}
		if (e.value == null) {
			e.value = value;
			return null;
		}
		return e.value;
	}

	/** Same as putIfAbsent: reserves key with placeholder and returns null, or returns the present value. */
	public Object getOrReserve(Object key, Object placeholder) {
		return putIfAbsent(key, placeholder);
	}

	/**
	 * @return the removed value, or null
	 */
	public synchronized Object remove(Object key) {
		int hash = hashOf(key, flag);
		int index = (hash & 0x7FFFFFFF) % table.length;
		for (HashEntry e = table[index], prev = null; e != null; prev = e, e = e.next) {
			if (e.hash == hash && keysEqual(e.key, key, flag)) {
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

	/**
	 * Removes the entry inserted first; a replaced value keeps its entry's place.
	 */
	public synchronized void removeEldest() {
		HashEntry eldest = null;
		for (int i = 0; i < table.length; i++) {
			for (HashEntry e = table[i]; e != null; e = e.next) {
				if (eldest == null || e.stamp < eldest.stamp) {
					eldest = e;
				}
			}
		}
		if (eldest != null) {
			int index = (eldest.hash & 0x7FFFFFFF) % table.length;
			if (table[index] == eldest) {
				table[index] = eldest.next;
			} else {
				HashEntry prev = table[index];
				while (prev.next != eldest) {
					prev = prev.next;
				}
				prev.next = eldest.next;
			}
			count--;
		}
	}

	public synchronized int size() {
		return count;
	}

	public synchronized void clear() {
		Arrays.fill(table, null);
		count = 0;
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
			for (HashEntry e = table[i]; e != null; e = e.next) {
				res[k++] = e.key;
			}
		}
		return res;
	}

	/** Same as keys. */
	public Object[] keyArray() {
		return keys();
	}

	/**
	 * @return the values in bucket order, the same order as keys()
	 */
	public synchronized Object[] values() {
		Object[] res = new Object[count];
		int k = 0;
		for (int i = 0; i < table.length; i++) {
			for (HashEntry e = table[i]; e != null; e = e.next) {
				res[k++] = e.value;
			}
		}
		return res;
	}

	/** Same as values. */
	public Object[] valueArray() {
		return values();
	}

	/** Same as values. */
	public Object[] toValueArray() {
		return values();
	}

	/** Same as values. */
	public Object[] toArray() {
		return values();
	}
}
