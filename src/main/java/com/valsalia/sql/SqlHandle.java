/*
 * Holds the parsed statements of one SQL text for a connection and opens a StatementResult for
 * each on first use, caching it by statement index. It also maps named parameters to indexes,
 * including those of nested callable statements, and close shuts every result, the cursors and
 * each nested statement. A delayed close is guarded by a version number: scheduleClose records the
 * current version, and when the event fires, invalidate closes only if incrementVersion has not
 * run since.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.ColumnRef2;
import com.valsalia.expr.Row;
import com.valsalia.global.HashTable;
import com.valsalia.global.SQLCloseable;
import com.valsalia.global.SQLState;
import com.valsalia.global.StateListener;
import com.valsalia.global.TimerQueue;

import java.sql.ResultSet;
import java.sql.SQLException;

class SqlHandle implements SQLCloseable, StateListener {
	private String sqlText;
	protected AbstractConnection connection;
	protected CacheSettings lock;
	protected ParseResult parsed;
	protected ParseNode[] statements;
	protected StatementResult[] results;
	protected transient boolean forwardOnly = false;
	protected Row cursors;
	protected HashTable parameters;
	private HashTable namedParams;

	/** True while a statement holds the handle (between the connection's parse and release). */
	protected boolean inUse;

	/** Closes the handles whose close was scheduled. */
	private static final TimerQueue closer = new TimerQueue();

	protected String getSqlText() {
		return sqlText;
	}

	/**
	 * Falls back to the whole SQL text when the index is past the last statement or the handle is
	 * closed.
	 */
	protected String getStatementText(int index) {
		if (statements != null && index < statements.length)
			return statements[index].sql;
		else
			return sqlText;
	}

	protected SqlHandle(AbstractConnection conn, ParseResult sqlCode, String sql) throws SQLException {
		connection = conn;
		lock = conn.getConnectionInfo();
		parsed = sqlCode;
		sqlText = sql;
		statements = new ParseNode[sqlCode.nodes.size()];
		sqlCode.nodes.copyInto(statements);
		results = new StatementResult[statements.length];
		// In read-only mode every statement must have node type 74, otherwise construction fails.
		if (conn.isReadOnly()) {
			for (int i = 0; i < statements.length; i++) {
				if (statements[i].nodeType != 74) {
					throw SQLState
							.SQLException(
									"Error: The database is in read-only mode so that you can only use SELECT sql command, ohterwise please use Connection.setReadOnly(false) first.",
									147456);
				}
			}
		}
	}

	protected void finalize() {
		close(-1);
	}

	/**
	 * Synchronized so that concurrent callers get the same cached result. Node types 12, 74 and 75
	 * are read through a QuerySource and others through a StatementSource. The read-only flag
	 * passed on is true unless the caller asked for CONCUR_UPDATABLE. A node type outside the
	 * cases leaves the slot null, so null is returned and the next call tries again.
	 */
	protected final synchronized StatementResult openResult(int statementId, ResultStatement caller) throws SQLException {
		if (results[statementId] == null) {
			StatementSource source;
			// query statements are read through a QuerySource
			switch (statements[statementId].nodeType) {
			case 12:
			case 74:
			case 75:
				source = new QuerySource(this);
				break;
			default:
				source = new StatementSource(this);
			}
			try {
				switch (statements[statementId].nodeType) {
				case 12:
					results[statementId] = EntryFactory.create(0, null,
							((JoinNode) statements[statementId]).query, (QuerySource) source,
							caller.getFetchSize(), caller.getResultSetConcurrency() != ResultSet.CONCUR_UPDATABLE, lock);
					break;
				case 73:
					results[statementId] = EntryFactory.create(forwardOnly,
							(ExpressionRef) statements[statementId], source, caller.getFetchSize(), lock);
					break;
				case 74:
				case 75:
					results[statementId] = EntryFactory.create(0, null,
							(SelectNode) statements[statementId], (QuerySource) source,
							caller.getFetchSize(), caller.getResultSetConcurrency() != ResultSet.CONCUR_UPDATABLE, lock);
					break;
				case 76:
					results[statementId] = EntryFactory.create((ParameterBinding) statements[statementId], source,
							caller.getFetchSize(), lock);
					break;
				case 77:
					results[statementId] = EntryFactory.create((IndexedRangeRef) statements[statementId], source,
							caller.getFetchSize(), lock);
					break;
				}
			} catch (SQLException ex) {
				// The source is closed before rethrowing, so a failed creation leaves it open
				// nowhere.
				source.close(-1);
				throw ex;
			}
		}
		return results[statementId];
	}

	protected void close(int mode) {
		// statements is cleared first, so a second close from finalize or the timer does nothing.
		if (statements != null) {
			statements = null;
			if (results != null) {
				for (int i = 0; i < results.length; i++) {
					if (results[i] != null) {
						results[i].close(mode);
						results[i] = null;
					}
				}
				results = null;
			}
			if (cursors != null) {
				cursors.close();
				cursors = null;
			}
			if (parameters != null) {
				// The values are taken before clearing, so each nested callable statement can
				// still be closed.
				Object[] obj = parameters.values();
				parameters.clear();
				parameters = null;
				for (int i = 0; i < obj.length; i++) {
					((CallableStatementHolder) obj[i]).closeStatement();
				}
			}
			if (namedParams != null) {
				namedParams.clear();
				namedParams = null;
			}
			connection = null;
		}
	}

	/**
	 * The handle's own named parameters come first and are returned 1-based. Otherwise each nested
	 * call adds its first argument's column index as an offset: with an offset of 3 and a nested
	 * index of 1 the result is 5. parameters must be set for the search to reach the loop, and an
	 * unknown name throws.
	 */
	protected int getParameterIndex(String paramName) throws SQLException {
		if (namedParams != null) {
			ColumnRef2 col = (ColumnRef2) namedParams.get(paramName);
			if (col != null)
				return col.getColumnIndex() + 1;
		}
		Object[] keys = parameters.keys();
		for (int i = 0; i < keys.length; i++) {
			FunctionNode call = (FunctionNode) keys[i];
			int startCount = call.args[0].getColumnIndex();
			CallableStatementHolder stmt = (CallableStatementHolder) parameters.get(keys[i]);
			if (stmt.statement.sqlHandle.namedParams != null) {
				ColumnRef2 col = (ColumnRef2) stmt.statement.sqlHandle.namedParams.get(paramName);
				if (col != null)
					return startCount + col.getColumnIndex() + 1;
			}
		}
		throw SQLState.SQLException("An invalid parameter name " + paramName, 139299);
	}

	protected ColumnRef2 getOrCreateParam(String alias) {
		if (namedParams == null)
			namedParams = new HashTable(100, true);
		ColumnRef2 col = (ColumnRef2) namedParams.get(alias);
		if (col == null) {
			// A new alias takes the next parameter number from the parse result and advances it; a
			// repeated alias returns the same ColumnRef2.
			col = new ColumnRef2(parsed.parameterCount++);
			col.setColumnName(alias);
			namedParams.put(alias, col);
		}
		return col;
	}

	private int version;

	protected synchronized int getVersion() {
		return version;
	}

	protected synchronized void incrementVersion() {
		++version;
	}

	/**
	 * Closes the handle after delayMillis unless it is taken again before (which changes its
	 * version); a negative delay closes it at once.
	 */
	protected void scheduleClose(int delayMillis) {
		// A later incrementVersion turns the scheduled close into a no-op, since invalidate
		// compares versions.
		if (delayMillis < 0) {
			close(-1);
		}
		else {
			closer.schedule(this, getVersion(), delayMillis, false);
		}
	}

	/** The scheduled close: state is the version the close was scheduled for. */
	public void handleEvent(int state) {
		invalidate(state);
	}

	public boolean isEventEnabled(int state) {
		return true;
	}

	// SQLCloseable implementation
	public synchronized boolean isVersionChanged(int ver) {
		return version != ver;
	}

	public synchronized void invalidate(int ver) {
		if (!isVersionChanged(ver))
			close(-1);
	}

}
