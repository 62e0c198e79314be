package com.valsalia.sql;

/**
 * A Cursor2 whose rows have consecutive numbers: row i of the block is row offset + i of the
 * table.
 */
public class OffsetRowBuffer extends Cursor2 {

	protected int offset;

	public OffsetRowBuffer(int rows, int fields) {
		super(rows, fields);
	}

	protected int computeIndex(int i) {
		return offset + i;
	}

	protected void setOffset(int index, int rowNumber) {
		offset = rowNumber - index;
	}
}
