package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A physical table that a connection holds open, as the admin window lists it: the statement text
 * that opened it, its name, its rows and the file under it.
 */
public interface StatementHandle {
	String getSqlText();

	String getName();

	/** Closes every statement of the connection that holds the table open. */
	void closeAll() throws SQLException;

	ResultSet getResultSet() throws SQLException;

	/** @return the file the table is read from */
	BlockLock getExecutor();
}
