package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;

/**
 * An entry of a SortedValueMap: a key (owner) and the record numbers stored under it. ItemLink
 * keeps a few numbers in a list, IntBatch many in a bit set. Entries sort by their keys.
 */
abstract class CountTarget {

	/** The key. */
	protected Object owner;

	protected CountTarget(Object owner) {
		this.owner = owner;
	}

	/** Adds record number rec under the key. */
	public abstract void addCount(int rec);

	/** Removes record number rec from the key. */
	public abstract void removeCount(int rec);

	/**
	 * Compares the key with another key: byte arrays as unsigned bytes, other keys by their natural
	 * order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compareTo(Object key) {
		if (owner instanceof byte[] && key instanceof byte[]) {
			return ArrayUtil.compareBytes((byte[]) owner, (byte[]) key);
		}
		return ((Comparable) owner).compareTo(key);
	}
}
