package com.valsalia.sql;

import com.valsalia.global.RowStatus;

/**
 * The work area of a cursor over a Table (see Table.getWorkArea): a block of rows fetched by key.
 * For row i, records[i] holds its key, flags[i] its status (RowStatus), and rows[i] or states[i]
 * its data: rows[i] holds the record bytes when they were given with setRecordAt, and states[i]
 * is the table's own per-row state.
 */
public class QueryResult extends RowData {

	/** Keys of the rows in use. */
	public byte[][] records;

	/** Record bytes given by setRecordAt; null where the table keeps the row in states. */
	public byte[][] rows;

	/** Per-row state of the table, created by the table (for example by Table.getWorkArea). */
	public Restorable[] states;

	/** Status of each row: RowStatus.MATCHED for a row read; 0 for none. */
	public int[] flags;

	/** The field flags of the table the area was made for (Table.getFieldFlags). */
	public int fieldFlags;

	/** Rows fetched at a time when the cursor moves out of the block. */
	public int fetchCount;

	/** True while the cursor holds a lock on its rows, so reading them needs no wait. */
	public boolean locked;

	/** Values of the current row taken while a condition is checked on it. */
	public Object[] columnValues;

	public QueryResult(int blockSize, int columnCount, int fieldFlags) {
		super(blockSize, columnCount);
		this.fieldFlags = fieldFlags;
		this.fetchCount = blockSize;
		records = new byte[blockSize][];
		rows = new byte[blockSize][];
		flags = new int[blockSize];
		columnValues = new Object[columnCount];
	}

	/**
	 * Forgets the rows from..from+count-1: their data and state are to be filled again.
	 */
	protected void markRow(int from, int count) {
		int end = Math.min(from + count, size);
		for (int i = from; i < end; i++) {
			rows[i] = null;
			flags[i] = 0;
			if (states != null && states[i] != null) {
				states[i].markClosed();
			}
		}
		for (int i = 0; i < columnValues.length; i++) {
			columnValues[i] = null;
		}
	}

	/**
	 * Sets the record bytes of row i, which then counts as read.
	 */
	public void setRecordAt(int i, byte[] data) {
		rows[i] = data;
		flags[i] = RowStatus.MATCHED;
		if (states != null && states[i] != null) {
			states[i].markClosed();
		}
	}

	/**
	 * Copies row from, with its key, status and state, to row to.
	 */
	protected void copyRow(int from, int to) {
		records[to] = records[from];
		rows[to] = rows[from];
		flags[to] = flags[from];
		if (states != null && states[to] != null && states[from] != null) {
			states[to].restoreFrom(states[from]);
		}
	}

	public void close() {
		super.close();
		markRow(0, size);
		for (int i = 0; i < size; i++) {
			records[i] = null;
		}
		locked = false;
		fetchCount = size;
	}
}
