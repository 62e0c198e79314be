package com.valsalia.sql.common;

import java.sql.SQLException;

/**
 * A connection of a service that a console can close.
 */
public interface RemoteChannel {

	void close() throws SQLException;
}
