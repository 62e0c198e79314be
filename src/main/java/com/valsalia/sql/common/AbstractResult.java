package com.valsalia.sql.common;

import java.sql.SQLException;

/**
 * A read-only result set whose subclass moves its cursor: every JDBC move is made of
 * moveBeforeFirst, moveAfterLast and moveRelative, which set currentRow (0-based, -1 before the
 * first row, the row count after the last) and rowData.
 */
public abstract class AbstractResult extends ReadOnlyResultSet {

	/** Moves before the first row. */
	protected abstract void moveBeforeFirst() throws SQLException;

	/** Moves after the last row. */
	protected abstract void moveAfterLast() throws SQLException;

	/**
	 * Moves rows rows from the current row.
	 *
	 * @return false when that leaves the rows
	 */
	protected abstract boolean moveRelative(int rows) throws SQLException;

	/**
	 * @param fetchAllNow true to read all rows to count them
	 * @return the number of rows
	 */
	public abstract int countRows(boolean fetchAllNow) throws SQLException;

	/** @return the number of rows */
	public int fetchRows(boolean forward) throws SQLException {
		return countRows(true);
	}

	public boolean next() throws SQLException {
		return moveRelative(1);
	}

	public boolean previous() throws SQLException {
		return moveRelative(-1);
	}

	public boolean first() throws SQLException {
		moveBeforeFirst();
		return moveRelative(1);
	}

	public boolean last() throws SQLException {
		moveAfterLast();
		return moveRelative(-1);
	}

	public void beforeFirst() throws SQLException {
		moveBeforeFirst();
	}

	public void afterLast() throws SQLException {
		moveAfterLast();
	}

	/**
	 * A negative row counts from the end: -1 is the last row.
	 */
	public boolean absolute(int row) throws SQLException {
		if (row >= 0) {
			moveBeforeFirst();
		}
		else {
			moveAfterLast();
		}
		return row != 0 && moveRelative(row);
	}

	public boolean relative(int rows) throws SQLException {
		return moveRelative(rows);
	}

	public boolean isLast() throws SQLException {
		return rowData != null && currentRow == countRows(true) - 1;
	}

	public boolean isAfterLast() throws SQLException {
		int count = countRows(true);
		return count > 0 && currentRow >= count;
	}
}
