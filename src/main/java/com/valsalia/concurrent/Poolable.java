package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * An entry of a {@link KeyedPool}: shared by the users that attach to it, closed when it is idle.
 */
public interface Poolable {

	/**
	 * Adds a user of this entry.
	 */
	void attach(int options) throws SQLException;

	void close() throws SQLException;

	/**
	 * Closes the entry for good: later users must create a new one.
	 */
	void invalidate() throws SQLException;

	boolean isClosed();

	/**
	 * @return true when no user holds the entry
	 */
	boolean isIdle();
}
