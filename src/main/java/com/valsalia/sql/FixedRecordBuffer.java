package com.valsalia.sql;

/**
 * The row buffer of a cursor over a table of fixed-length records (RecordTable): a block of
 * records read one after another into data, recordSize bytes apart. A subclass tells the record
 * number of each row of the block (valueAt): consecutive numbers from an offset (OffsetAdjuster)
 * or one number per row (IntArrayBuffer).
 */
public abstract class FixedRecordBuffer extends RowData {

	/** The records of the block, row i at i * recordSize. */
	public byte[] data;

	/** Bytes of a record. */
	public int recordSize;

	/** Bytes of each record read. */
	public int[] lengths;

	/** Values decoded from each record, by row and column; valid where loaded is true. */
	public Object[][] values;

	public boolean[][] loaded;

	/** Rows fetched at a time when the cursor leaves the block. */
	public int fetchMode = 1;

	/** The change pending on the cursor's row; 0 for none. */
	public int state;

	protected FixedRecordBuffer(int rows, int columns, int recordSize) {
		super(rows, columns);
		this.recordSize = recordSize;
		data = new byte[rows * recordSize];
		lengths = new int[rows];
		values = new Object[rows][columns];
		loaded = new boolean[rows][columns];
	}

	/** @return the record number of row index of the block */
	protected abstract int valueAt(int index);

	/** Sets the record number of row index of the block. */
	protected abstract void setValueAt(int index, int recordNumber);

	/**
	 * Forgets the values decoded from count rows from from, whose records are replaced.
	 */
	protected void markRow(int from, int count) {
		int end = Math.min(from + count, size);
		for (int i = from; i < end; i++) {
			for (int j = 0; j < fieldCount; j++) {
				loaded[i][j] = false;
				values[i][j] = null;
			}
		}
	}

	/** Puts a record into row i of the block. */
	public void setData(int i, byte[] record) {
		markRow(i, 1);
		System.arraycopy(record, 0, data, i * recordSize, record.length);
		lengths[i] = record.length;
	}

	/**
	 * Leaves this buffer holding exactly one row: the first row of source.
	 */
	protected void copyFrom(FixedRecordBuffer source) {
		start = 0;
		count = source.count > 0 ? 1 : 0;
		position = 0;
		setValueAt(0, source.valueAt(0));
		System.arraycopy(source.data, 0, data, 0, Math.min(recordSize, source.recordSize));
		lengths[0] = source.lengths[0];
		for (int j = 0; j < fieldCount; j++) {
			loaded[0][j] = source.loaded[0][j];
			values[0][j] = source.loaded[0][j] ? source.values[0][j] : null;
		}
		fetchMode = source.fetchMode;
	}

	public void close() {
		super.close();
		markRow(0, size);
		state = 0;
		fetchMode = 1;
	}
}
