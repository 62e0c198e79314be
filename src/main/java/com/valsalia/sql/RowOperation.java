package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A change of one row that a transaction has made but not yet written: its table keeps it in
 * memory (CachedTable) until the commit writes it (Table.updateRow) or the rollback undoes it
 * (Table.removeRow). The transaction holds it among its cursors.
 */
public class RowOperation extends PrepareCallback implements Cursor {

	/** The session table the change was made through. */
	public BaseTable source;

	/** 73 insert, 76 update, 77 delete. */
	public int action;

	/** The key of the row; the table sets the new key when it writes an insert. */
	public byte[] key;

	/** The row before the change; null for an insert. */
	public byte[] oldRow;

	/** The row after the change; null for a delete. */
	public byte[] newRow;

	/** The int flag of the expression layer (CacheSettings.poolSize). */
	public int poolSize;

	/** How long the write waits for the row lock. */
	public int timeoutMillis;

	/** The encoding of the table's strings. */
	public String context;

	public RowOperation(BaseTable source, int action, byte[] key, byte[] oldRow, byte[] newRow, int poolSize,
			int timeoutMillis, String context) {
		this.source = source;
		this.action = action;
		this.key = key;
		this.oldRow = oldRow;
		this.newRow = newRow;
		this.poolSize = poolSize;
		this.timeoutMillis = timeoutMillis;
		this.context = context;
	}

	private Table table() throws SQLException {
		return (Table) source.requireHandle();
	}

	/** Checks that the change can be written: the table locks the row. */
	public boolean advance() throws SQLException {
		return table().insertRow(this);
	}

	/** Writes the change (commit). */
	public void closeCursor() throws SQLException {
		table().updateRow(this);
	}

	/** Undoes the change unless keep is true (rollback). */
	public void setKeepOpen(boolean keep) throws SQLException {
		if (!keep) {
			table().removeRow(this, false);
		}
	}

	protected boolean prepare(Transaction session) throws SQLException {
		return false;
	}

	/** Releases the row lock advance took. */
	protected void release(Transaction session) throws SQLException {
		table().isEqualKey(session, key);
	}
}
