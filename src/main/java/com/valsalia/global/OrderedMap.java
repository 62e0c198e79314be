package com.valsalia.global;

/**
 * A synchronized map that keeps its keys in insertion order, with the key rules of HashTable.
 * <P>
 * Deliberately not a HashTable: GrowableByteArrayStream serialises the two with different tags.
 */
public class OrderedMap {

	/** Maps each key to its position in keys and values. */
	private final HashTable positions = new HashTable();

	private Object[] keys = new Object[8];

	private Object[] values = new Object[8];

	private int count;

	public OrderedMap() {
	}

	/**
	 * A new key goes last; an existing key keeps its place and gets the new value.
	 * @return the previous value of key, or null
	 */
	public synchronized Object put(Object key, Object value) {
		Integer at = (Integer) positions.get(key);
		if (at != null) {
			Object old = values[at.intValue()];
			values[at.intValue()] = value;
			return old;
		}
		if (count == keys.length) {
			keys = java.util.Arrays.copyOf(keys, count * 2);
			values = java.util.Arrays.copyOf(values, count * 2);
		}
		keys[count] = key;
		values[count] = value;
		positions.put(key, Integer.valueOf(count));
		count++;
		return null;
	}

	public synchronized int size() {
		return count;
	}

	/**
	 * @return the keys in insertion order
	 */
	public synchronized Object[] keys() {
		Object[] res = new Object[count];
		System.arraycopy(keys, 0, res, 0, count);
		return res;
	}

	/**
	 * @return the values in the order of keys()
	 */
	public synchronized Object[] values() {
		Object[] res = new Object[count];
		System.arraycopy(values, 0, res, 0, count);
		return res;
	}
}
