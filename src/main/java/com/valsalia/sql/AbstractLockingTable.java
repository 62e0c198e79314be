package com.valsalia.sql;

import com.valsalia.concurrent.ArrayCloser;
import com.valsalia.concurrent.CacheSettings;

import java.sql.SQLException;

/**
 * A table whose rows are read as value arrays by number (FileTable), with row locks by number. The
 * session tables and their pending changes (ResultCursor) reach it through these operations.
 */
public abstract class AbstractLockingTable extends TableHandle {

	protected AbstractLockingTable(String path, String tableName, int lockMode, int flags, int compareMode,
			int encodingMode, int cacheSize) throws SQLException {
		super(path, tableName, lockMode, flags, compareMode, encodingMode, cacheSize);
	}

	/**
	 * Waits up to waitTime ms while a transaction other than session holds row locked.
	 *
	 * @return true when the row is still locked after the wait
	 */
	protected abstract boolean waitForUnlock(Transaction session, int row, int waitTime) throws SQLException;

	/** @return true when row is locked */
	protected abstract boolean isLocked(int row) throws SQLException;

	/**
	 * Locks row for owner, waiting up to waitTime ms.
	 *
	 * @return the lock, or null when owner already holds it
	 */
	protected abstract ArrayCloser acquireLock(Object owner, int row, boolean exclusive, int waitTime)
			throws SQLException;

	/**
	 * Reads up to count rows from row on into buffer.
	 *
	 * @return the number of rows read; 0 when there is no row there
	 */
	protected abstract int readRecords(Transaction session, int row, int count, Cursor2 buffer, int waitTime)
			throws SQLException;

	/** @return a buffer for a cursor of table, of rows rows (0 for the table's default) */
	protected abstract Cursor2 getRowBuffer(BaseTable table, int rows) throws SQLException;

	/** Takes a cursor's buffer back. */
	protected abstract void recycleBuffer(RowData buffer) throws SQLException;

	/**
	 * Inserts a row.
	 *
	 * @return the number of the new row
	 */
	protected abstract int updateRows(FileTable table, int[] columns, Object[] values, Object[] generated,
			CacheSettings settings, String encoding) throws SQLException;

	/**
	 * Updates row of the cursor buffer.
	 *
	 * @return the row's number after the update; 0 or less when it was changed by another
	 *     transaction
	 */
	protected abstract int readBatch(FileTable table, int row, Cursor2 buffer, int[] columns, Object[] values,
			Object[] blocks, int[] blockColumns, boolean setNulls, CacheSettings settings, String encoding)
			throws SQLException;

	/**
	 * Deletes row (visible false) or brings it back (visible true).
	 */
	protected abstract boolean tryLock(FileTable table, int row, boolean visible, CacheSettings settings,
			String encoding) throws SQLException;

	/** @return the value of a column in a row read */
	protected abstract Object evaluate(Object[] row, FieldDescriptor column, int mode, String encoding)
			throws SQLException;

	/** @return true for the null row (the row of an outer join without a match) */
	protected boolean checkNullRow(Object[] row) {
		return row == null;
	}

	/** Keeps (keep true) or undoes (keep false) a pending change at the end of its transaction. */
	protected abstract void setKeepOpen(ResultCursor change, boolean keep) throws SQLException;

	/** Writes a pending change (commit). */
	protected abstract void closeCursor(ResultCursor change) throws SQLException;

	/** @return true when a pending change can be written */
	protected abstract boolean advance(ResultCursor change) throws SQLException;

	/** @return the row a pending change covers that holds value, or null */
	protected abstract Object findRow(Object value, int size, boolean exact, int changeId) throws SQLException;

	/** Removes value from the rows a pending change covers. */
	protected abstract void deleteRow(Object value, int size) throws SQLException;
}
