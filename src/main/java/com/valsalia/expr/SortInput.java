package com.valsalia.expr;

import java.sql.SQLException;

/**
 * Sorted records handed to an index bulk load (IndexNode.bulkLoad): one key and one record (the
 * record number in its first four bytes) per entry, in key order.
 */
public interface SortInput {

	/**
	 * The number of records the loader may keep in memory at once.
	 */
	int getChunkSize();

	int getRecordCount();

	/**
	 * Copies the key of entry index into key and returns its length.
	 */
	int readKey(int index, byte[] key) throws SQLException;

	/**
	 * Copies the record of entry index into record.
	 */
	void readRecord(int index, byte[] record) throws SQLException;
}
