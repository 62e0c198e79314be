package com.valsalia.sql;

/**
 * A result set that the server may send whole: when {@link #getCachedResult} gives a
 * serializable copy, the client gets it instead of a cursor on the server.
 */
public interface ExtendedResultSet {

	/**
	 * @return a serializable copy of a small result, or null to keep the cursor on the server
	 */
	Object getCachedResult() throws java.sql.SQLException;

	/**
	 * @return the name of the table the rows come from, or null
	 */
	String getTableName();
}
