package com.valsalia.sql.common;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A table that a connection has open, as the admin window lists it (events 300 and 301).
 */
public interface TableAccess extends Transaction {
	ConnectionContext getSession();

	String getCatalog();

	String getSchema();

	String getName();

	/** @return the state shown after the name, for example OPEN or CLOSED */
	String getStatusText();

	/** Closes the table; the connection reports event 301. */
	void close() throws SQLException;

	/** @return the record locks held on the table, whose last column is the {@link RecordLock} */
	ResultSet getRecordLocks() throws SQLException;
}
