package com.valsalia.sql;

/**
 * A row as a repeatable-read table keeps seeing it after another transaction changed it: its key
 * and its data before the change.
 */
public class FilterEntry {

	public byte[] key;

	public byte[] value;

	public FilterEntry(byte[] key, byte[] value) {
		this.key = key;
		this.value = value;
	}
}
