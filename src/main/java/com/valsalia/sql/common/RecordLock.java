package com.valsalia.sql.common;

import java.sql.SQLException;

/**
 * A record lock shown by the admin window, which can release it.
 */
public interface RecordLock {
	void release() throws SQLException;
}
