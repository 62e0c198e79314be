package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * Creates the entries of a {@link KeyedPool}.
 */
public interface PoolFactory {

	/**
	 * @param key       the pool key of the entry
	 * @param protocol  the kind of entry asked for, as given to the pool
	 * @param address   what the entry is opened on (a file, a table name ...)
	 * @param options   the options given to the pool (an open or lock mode)
	 * @param previous  the value the key held before (null, or a left-over non-poolable object)
	 * @return the new entry, or null if none can be made
	 */
	Object create(String key, int protocol, Object address, int options, CacheSettings settings, Object previous)
			throws SQLException;
}
