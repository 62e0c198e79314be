package com.valsalia.sql.admin;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;

import java.sql.SQLException;
import java.util.Vector;

/**
 * A remote admin's mirror of one connection of a server's service, built from event 200 and kept
 * up to date by events 201 to 203, 300 and 301.
 */
class AdminConnection extends ConnectionContext {
	private final int connectionId;
	private final int position;
	private boolean closed;

	AdminConnection(int connectionId, int position, CacheSettings info, RemoteService service) {
		super(info, AdminRuntime.context);
		this.connectionId = connectionId;
		this.position = position;
	}

	/** @return the connection's id on the server */
	public int getId() {
		return connectionId;
	}

	public int getPosition() {
		return position;
	}

	/** Takes the statement text that the server reports with events 202 and 203. */
	void setStatus(String sql) {
		traceSql(sql);
	}

	/** @return the open table with the given id, or null */
	AdminStatement getStatement(int id) {
		synchronized (cachedStatements) {
			for (int i = 0; i < cachedStatements.elements(); i++) {
				AdminStatement table = (AdminStatement) cachedStatements.elementAt(i);
				if (table.getId() == id) {
					return table;
				}
			}
		}
		return null;
	}

	public Vector getAccessTables() {
		synchronized (cachedStatements) {
			Vector tables = new Vector();
			for (int i = 0; i < cachedStatements.elements(); i++) {
				tables.add(cachedStatements.elementAt(i));
			}
			return tables;
		}
	}

	/** Reports event 201 once. */
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			doTransaction(201, this);
		}
	}
}
