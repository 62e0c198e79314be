package com.valsalia.concurrent;

import com.valsalia.global.HashTable;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

import jcifs.smb.SmbFile;

/**
 * Lock on a region of an SMB file. jcifs 1.3.17 offers no byte-range locks, so the region is held
 * in an in-process table per file URL: it excludes the other users of this JVM only.
 */
class SmbLock extends ArrayCloser {

	private static final HashTable tables = new HashTable(16);

	private final LockManager table;

	private final int position;

	SmbLock(SmbFile file, int position, int size) throws SQLException {
		super(file);
		LockManager t;
		synchronized (tables) {
			t = (LockManager) tables.get(file.getPath());
			if (t == null) {
				t = new LockManager();
				tables.put(file.getPath(), t);
			}
		}
		if (!t.tryLock(position, 0)) {
			throw SQLState.SQLException("Failed to lock the data region[" + position + "," + (position + size)
					+ "] of " + file.getPath(), 721152);
		}
		this.table = t;
		this.position = position;
	}

	protected void release() throws SQLException {
		table.unlock(position);
	}
}
