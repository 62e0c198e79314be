package com.valsalia.sql;

/**
 * A record changed by a transaction and kept in memory until it commits (CachedResultSet): its
 * number, and its bytes after and before the change.
 */
public class Record {

	/** The record number; negative for a record inserted by the transaction. */
	public int id;

	public byte[] data;

	public byte[] oldData;

	public Record(int id, byte[] data, byte[] oldData) {
		this.id = id;
		this.data = data;
		this.oldData = oldData;
	}
}
