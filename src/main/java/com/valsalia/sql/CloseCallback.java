package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A row lock taken by a result set read FOR UPDATE inside a transaction
 * (Transaction.addCallback): released when the transaction ends.
 */
final class CloseCallback {

	private BaseTable table;

	private Transaction session;

	private byte[] rowKey;

	protected CloseCallback(BaseTable table, Transaction session, byte[] rowKey) {
		this.table = table;
		this.session = session;
		this.rowKey = rowKey;
	}

	/**
	 * Releases the lock of the row; a second call does nothing.
	 */
	protected void close() throws SQLException {
		if (table != null) {
			try {
				table.matchKeyCached(session, rowKey);
			}
			finally {
				table = null;
				session = null;
				rowKey = null;
			}
		}
	}
}
