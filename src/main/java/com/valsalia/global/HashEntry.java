package com.valsalia.global;

/**
 * One entry of a HashTable bucket chain.
 */
public class HashEntry {

	/** The key's hash as computed by the table that holds the entry. */
	protected int hash;

	protected Object key;

	protected Object value;

	/** The next entry in the same bucket, or null. */
	protected HashEntry next;

	/** Insertion number given by HashTable.put; 0 for entries linked in directly by a subclass. */
	int stamp;

	protected HashEntry(int hash, Object key, Object value, HashEntry next) {
		this.hash = hash;
		this.key = key;
		this.value = value;
		this.next = next;
	}
}
