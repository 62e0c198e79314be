package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connection an application gets from a PooledXAConnection. It holds no connection of its
 * own: each call borrows the pool's physical connection, or the connection of the XA branch the
 * pool is in, and closing it leaves that connection open for the next logical connection.
 */
class LogicalConnection extends ConnectionWrapper {

	private final PooledXAConnection pool;

	/** Set by the pool at each borrow: true while the borrowed connection is an XA branch's. */
	private boolean inTransaction;

	/** Whether a connection was borrowed at all. */
	private boolean used;

	LogicalConnection(PooledXAConnection owner, PooledXAConnection pool) {
		super(owner, null);
		this.pool = pool;
	}

	void setInTransaction(boolean inTransaction) {
		this.inTransaction = inTransaction;
	}

	/**
	 * Not synchronized on this connection: the pool, holding its own lock, invalidates it.
	 */
	protected Connection getDelegate() throws SQLException {
		Connection c = closed ? null : pool.borrowConnection(this);
		if (c == null)
			throw SQLState.SQLException("Try to use a closed connection.", 32768);
		used = true;
		return c;
	}

	/**
	 * Called by the pool when it hands out a newer logical connection, when its XA branch ends and
	 * when it closes: the connection cannot be used any more.
	 * @param notify whether the pool's listeners hear a close event
	 */
	void invalidate(boolean notify) throws SQLException {
		doClose(notify);
	}

	/**
	 * Rolls back local work left uncommitted (the work of an XA branch waits for the transaction
	 * manager) and tells the pool that the connection is closed when notify is set; the borrowed
	 * connection stays open.
	 */
	protected void doClose(boolean notify) throws SQLException {
		if (closed)
			return;
		try {
			if (used && !inTransaction && !getAutoCommit())
				rollback();
		}
		catch (SQLException e) {
			handleError(e);
		}
		finally {
			closed = true;
		}
		if (notify)
			handleError(null);
	}

	/**
	 * The pool learns the mode too: a branch started under auto-commit is committed at prepare.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		super.setAutoCommit(autoCommit);
		pool.setAutoCommit(autoCommit);
	}
}
