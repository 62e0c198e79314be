package com.valsalia.concurrent;

import java.sql.SQLException;

class SftpConnectionFactory implements PoolFactory {

	public Object create(String name, int timeout, Object extra, int mode, CacheSettings cs, Object sfs)
			throws SQLException {
		// extra must be an SftpFile; any other non-null value fails the cast. sfs is not used.
		return new SftpConnection(name, (SftpFile) extra, mode, timeout, cs);
	}
}
