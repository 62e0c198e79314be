package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * The table over a RecordTable of the isolation levels REPEATABLE READ and SERIALIZABLE: besides
 * keeping its own changes (CachedResultSet), it keeps the number of records it saw once another
 * transaction starts changing them (RecordPool), and locks every record it reads until the table
 * is closed.
 */
public class LockingScrollableResultSet extends CachedResultSet implements ChangeHandler {

	private RecordPool pool;

	LockingScrollableResultSet(Transaction transaction, String name, Column table, int accessMode,
			CacheSettings settings) {
		super(transaction, name, table, accessMode, settings);
	}

	/** Binds the table to its RecordTable, which tells it when another transaction changes it. */
	public void setHandle(TableHandle handle) {
		super.setHandle(handle);
		if (handle instanceof RecordTable) {
			((RecordTable) handle).addHandler(this);
		}
	}

	public void attachPool(RecordPool pool) {
		this.pool = pool;
	}

	public int getRowCount(boolean flag) throws SQLException {
		return pool == null ? super.getRowCount(flag) : pool.getCapacity();
	}

	protected boolean moveToRow(int row, FixedRecordBuffer buffer, int size) throws SQLException {
		boolean found = super.moveToRow(row, buffer, size);
		for (int i = 0; found && i < buffer.count; i++) {
			if (buffer.valueAt(i) > 0) {
				backend().acquireLock(session, buffer.valueAt(i), false, cacheSettings.lockTimeout);
			}
		}
		return found;
	}

	protected void closeHandle(int mode) throws SQLException {
		if (pool != null && getOpenCount() <= 1) {
			pool.removePending(this);
			pool = null;
		}
		super.closeHandle(mode);
	}
}
