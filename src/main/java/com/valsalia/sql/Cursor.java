package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Defines the interface that concrete implementation must support to support
 * cursor.
 */
public interface Cursor
{

	// sets or resets the flag of this cursor.
	void setKeepOpen(boolean reverse) throws SQLException;

	// close this cursor simply.
	void closeCursor() throws SQLException;

	// advances to next entry.
	boolean advance() throws SQLException;
}
