package com.valsalia.expr;

/**
 * The parameter rows of a prepared statement. Each batch row has one flag byte and one value per
 * parameter: flag bit 1 marks a value set, bit 2 a registered out-parameter, bit 4 a value present.
 * rowCount is the row being filled or executed: addBatch advances it, executeBatch steps it from
 * 0 while the rows run, and ColumnRef2 reads its value from that row.
 */
public class Row {

	public byte[][] rowFlags;

	public Object[][] rowValues;

	public int rowCount;

	/**
	 * The value of the 0-based parameter index in the current row. Throws NullPointerException
	 * when no rows are allocated, which ColumnRef2 takes as "unbound".
	 */
	public Object getValue(int index) {
		return rowValues[rowCount][index];
	}

	public void close() {
		rowFlags = null;
		rowValues = null;
		rowCount = 0;
	}
}
