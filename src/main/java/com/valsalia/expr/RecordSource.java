package com.valsalia.expr;

import java.sql.SQLException;

/**
 * The records of a table scanned in order for an index bulk load (IndexNode2.bulkLoad).
 */
public interface RecordSource {

	/**
	 * The number of records the loader may keep in memory at once.
	 */
	int tempLimit();

	int recordCount();

	/**
	 * Copies the key bytes of record index into buffer and returns their length.
	 */
	int readRecord(int index, byte[] buffer) throws SQLException;

	/**
	 * Writes the pointer of record index into entry after its keyLength key bytes.
	 */
	void encodeRecord(int index, byte[] entry, int keyLength) throws SQLException;
}
