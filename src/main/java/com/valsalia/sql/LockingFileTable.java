package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * The FileTable of the isolation levels REPEATABLE READ and SERIALIZABLE: every row it reads is
 * locked for the session until the table is closed.
 */
public class LockingFileTable extends ReadCommittedFileTable {

	protected LockingFileTable(Transaction session, String path, Column type, int mode, CacheSettings settings) {
		super(session, path, type, mode, settings);
	}

	protected boolean loadRow(int rowPos, Cursor2 buffer, int mode) throws SQLException {
		boolean found = super.loadRow(rowPos, buffer, mode);
		for (int i = 0; found && i < buffer.count; i++) {
			getTable().acquireLock(session, buffer.computeIndex(i), false, cacheSettings.lockTimeout);
		}
		return found;
	}
}
