package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * The FileTable of the isolation level READ COMMITTED: a row another transaction holds locked is
 * read only once that transaction has released it.
 */
public class ReadCommittedFileTable extends FileTable {

	protected ReadCommittedFileTable(Transaction session, String path, Column type, int mode,
			CacheSettings settings) {
		super(session, path, type, mode, settings);
	}

	protected boolean loadRow(int rowPos, Cursor2 buffer, int mode) throws SQLException {
		if (rowPos > 0 && getTable().waitForUnlock(session, rowPos, cacheSettings.lockTimeout)) {
			throw com.valsalia.global.SQLState.SQLException("Record " + rowPos + " of " + getTableName()
					+ " has been locked by another process", 721152);
		}
		return super.loadRow(rowPos, buffer, mode);
	}

	/**
	 * Fills a temporary index with the rows the table keeps apart from the file: none, since its
	 * changes go to the file at once.
	 */
	protected void writeChanges(Binding binding) throws SQLException {
	}

	/**
	 * A pending change (cursor) moved its row to rowId: the copy of that row the table keeps is
	 * stale.
	 */
	protected void refresh(int rowId, ResultCursor cursor) throws SQLException {
		addRowMark(rowId);
	}
}
