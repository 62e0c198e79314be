package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A physical table as administration tools list it: the table handle and the session tables of
 * the connection that use it.
 */
class DelegatingHandle implements StatementHandle {

	/** The physical table. */
	final TableHandle delegate;

	/** The session tables using it. */
	final Vector pending = new Vector();

	DelegatingHandle(TableHandle delegate) {
		this.delegate = delegate;
	}

	/** @return the table as the session's SQL names it */
	public String getSqlText() {
		return pending.isEmpty() ? delegate.getName() : pending.elementAt(0).toString();
	}

	public String getName() {
		return delegate.getName();
	}

	/** Releases the table from every session table that uses it. */
	public void closeAll() throws SQLException {
		for (int i = 0; i < pending.size(); i++) {
			((BaseTable) pending.elementAt(i)).resetOpenCount();
		}
	}

	/** @return the record locks held on the table */
	public ResultSet getResultSet() throws SQLException {
		return delegate.openResultSet();
	}

	public BlockLock getExecutor() {
		return delegate.getDatabase();
	}
}
