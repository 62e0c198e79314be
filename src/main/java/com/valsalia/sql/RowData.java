package com.valsalia.sql;

/**
 * The row buffer of one cursor: a block of up to size rows of fieldCount columns read from a
 * table. The count rows from start are in use and position is the current one. Each table family
 * keeps its own row layout in a subclass (QueryResult, FixedRecordBuffer, Cursor2). A table takes
 * the buffer as the cursor's session when it reads rows or opens index lookups for the cursor.
 */
public class RowData {

	/** Rows the buffer can hold (its block size). */
	public int size;

	/** Columns of a row. */
	public int fieldCount;

	/** First row in use. */
	public int start;

	/** Rows in use. */
	public int count;

	/** The current row, 0-based within the buffer. */
	public int position;

	/** Set once a _LockFlag_ column was asked for: the cursor then reports row locks. */
	public boolean lockFlagEnabled;

	/** Buffers of further cursors that move with this one (see setStart); null when none. */
	protected RowData[] cursors;

	/** A record statement left to apply after the next fetch; null when none. */
	protected ByteRecordBase pendingRecord;

	public RowData(int size, int fieldCount) {
		this.size = size;
		this.fieldCount = fieldCount;
	}

	/**
	 * Marks count rows from from as filled anew: what was decoded of them before is forgotten.
	 */
	protected void markRow(int from, int count) {
	}

	/**
	 * Moves the first row in use to start, and the buffers moving with this one too.
	 */
	protected void setStart(int start) {
		this.start = start;
		if (cursors != null) {
			for (int i = 0; i < cursors.length; i++) {
				cursors[i].setStart(start);
			}
		}
	}

	public ByteRecordBase getPendingRecord() {
		return pendingRecord;
	}

	public void clearPending() {
		pendingRecord = null;
	}

	/**
	 * Empties the buffer before it goes back to a pool.
	 */
	public void close() {
		start = 0;
		count = 0;
		position = 0;
		lockFlagEnabled = false;
		pendingRecord = null;
	}
}
