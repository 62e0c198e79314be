package com.valsalia.io;

import java.sql.SQLException;

/**
 * A sink that takes a block of data tagged with a length.
 */
public interface BlockWriter {

	/**
	 * Writes the first len bytes of data as one block.
	 * @param length the length recorded with the block
	 */
	void writeBlock(int length, byte[] data, int len) throws SQLException;
}
