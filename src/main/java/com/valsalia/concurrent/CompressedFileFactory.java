package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * Pool factory of {@link CompressedFile}: opens the archive given as address.
 */
class CompressedFileFactory implements PoolFactory {

	public Object create(String key, int protocol, Object address, int options, CacheSettings cs, Object previous)
			throws SQLException {
		return new CompressedFile(key, (BlockLock) address, protocol, options, cs);
	}
}
