package com.valsalia.sql;

import com.valsalia.sql.common.RecordLock;

/**
 * A locked row of a table, as the admin listing of open tables shows it (TableHandle.fillRows):
 * who holds the lock, the row's key and number, and the lock state of the table. The admin window
 * releases it.
 */
public class RowEntry implements RecordLock {

	public final Object owner;

	public final TableHandle table;

	public final byte[] rowId;

	public final int recordNumber;

	private final String lockState;

	public RowEntry(Object owner, TableHandle table, byte[] rowId, int recordNumber, String lockState) {
		this.owner = owner;
		this.table = table;
		this.rowId = rowId;
		this.recordNumber = recordNumber;
		this.lockState = lockState;
	}

	/** @return the lock state of the table */
	public String getStatus() {
		return lockState;
	}

	/** Removes and closes the lock on the row, as its owner would. */
	public void release() {
		table.isEqualKey(owner, rowId);
	}

	public String toString() {
		return "Record " + recordNumber + " of " + table.getName() + " locked by " + owner;
	}
}
