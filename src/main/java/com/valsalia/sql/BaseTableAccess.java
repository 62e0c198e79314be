package com.valsalia.sql;

import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.TableAccess;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A session table as the admin window lists it among its connection's open tables
 * (AbstractConnection.getAccessTables). BaseTable cannot be the TableAccess itself: its
 * getSession() returns the engine's Transaction.
 */
class BaseTableAccess implements TableAccess {
	private final BaseTable table;

	BaseTableAccess(BaseTable table) {
		this.table = table;
	}

	public ConnectionContext getSession() {
		return (ConnectionContext) table.getSessionLog();
	}

	public String getCatalog() {
		return table.getCatalog();
	}

	public String getSchema() {
		return table.getSchema();
	}

	public String getName() {
		return table.getName();
	}

	public String getStatusText() {
		return table.getHandleState();
	}

	/** Releases the table whoever holds it open; the connection reports event 301. */
	public void close() throws SQLException {
		table.resetOpenCount();
	}

	/** @return the record locks of the physical table, the RowEntry in the last column */
	public ResultSet getRecordLocks() throws SQLException {
		return table.requireHandle().openResultSet();
	}
}
