package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Work a transaction does at commit before it closes its cursors (Transaction.prepareAll), undone
 * by release when the commit ends, whether it succeeds or fails.
 */
public abstract class PrepareCallback {

	/**
	 * @return true when there is something to release at the end of the commit
	 */
	protected abstract boolean prepare(Transaction session) throws SQLException;

	protected abstract void release(Transaction session) throws SQLException;
}
