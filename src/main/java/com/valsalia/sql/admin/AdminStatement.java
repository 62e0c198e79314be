package com.valsalia.sql.admin;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.ListResultSet;
import com.valsalia.sql.common.DatabaseItem;
import com.valsalia.sql.common.TableAccess;
import com.valsalia.sql.common.TransactionSource;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A remote admin's mirror of a table that a server's connection has open (events 300 and 301).
 */
class AdminStatement implements TableAccess, TransactionSource {
	private final int id;
	private final String name;
	private final String typeName;
	private final String value;
	private final String remark;
	private final ConnectionContext session;
	private boolean closed;

	AdminStatement(int id, String name, String typeName, String value, String remark, ConnectionContext session) {
		this.id = id;
		this.name = name;
		this.typeName = typeName;
		this.value = value;
		this.remark = remark;
		this.session = session;
	}

	int getId() {
		return id;
	}

	public ConnectionContext getSession() {
		return session;
	}

	public DatabaseItem getDatabaseItem() {
		return (DatabaseItem) session.getService();
	}

	public String getCatalog() {
		return null;
	}

	public String getSchema() {
		return null;
	}

	public String getName() {
		return name;
	}

	public String getStatusText() {
		return closed ? "CLOSED" : typeName;
	}

	/** Reports event 301 to the connection once. */
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			session.doTransaction(301, this);
		}
	}

	/** The server sends no record locks to a remote admin: an empty result. */
	public ResultSet getRecordLocks() throws SQLException {
		return new ListResultSet(new ColumnInfo[0], new ObjectList(), name);
	}
}
