package com.valsalia.concurrent;

import java.sql.SQLException;

class SftpConnectionFactory implements PoolFactory {

	public Object create(String key, int protocol, Object address, int options, CacheSettings cs, Object previous)
			throws SQLException {
		// address must be an SftpFile; any other non-null value fails the cast. previous is not used.
		return new SftpConnection(key, (SftpFile) address, options, protocol, cs);
	}
}
