package com.valsalia.sql;

import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * A cursor over the records of a table: the row source behind ResultSetBase. It keeps where the
 * cursor stands (before the first row, on a row, after the last row) around the moves its
 * subclass makes, so that a saved position can always be restored, and declares the record
 * operations an updatable result set (ScrollableResultSet2) makes through the cursor.
 * <P>
 * A subclass moves over its rows with {@link #moveBeforeFirst()}, {@link #moveAfterLast()},
 * {@link #moveRelative(int)} and {@link #moveToRow(byte[])}, tells the current row by
 * {@link #getRowBytes()} and {@link #getRowNumber()}, and reads its values in
 * Lob.resolveValue.
 */
public abstract class ByteRecordBase extends RowSource {

	private static final int BEFORE_FIRST = -1;

	private static final int ON_ROW = 0;

	private static final int AFTER_LAST = 1;

	/** Where the cursor stands. */
	private int place = BEFORE_FIRST;

	private String sql;

	private int resultSetType;

	private int concurrency;

	/** The _rowid_ pseudo column, created on first use. */
	private FieldDescriptor rowIdColumn;

	/**
	 * @param table the table the records belong to; the cursor takes its name
	 */
	protected ByteRecordBase(Column table) {
		super(table.getName());
		setCatalogName(table.getCatalogName());
		setSchemaName(table.getSchemaName());
	}

	protected void setSql(String sql) {
		this.sql = sql;
	}

	protected String getSql() {
		return sql;
	}

	protected void setResultSetType(int type) {
		resultSetType = type;
	}

	protected int getResultSetType() {
		return resultSetType;
	}

	protected void setConcurrency(int concurrency) {
		this.concurrency = concurrency;
	}

	protected int getConcurrency() {
		return concurrency;
	}

	/**
	 * @return the _rowid_ pseudo column of this cursor
	 */
	protected FieldDescriptor getRowIdColumn() throws SQLException {
		if (rowIdColumn == null) {
			rowIdColumn = newCursorInfo();
		}
		return rowIdColumn;
	}

	// ------------------------------------------------------------------------------------------
	// moving

	public final void beforeFirst() throws SQLException {
		moveBeforeFirst();
		place = BEFORE_FIRST;
	}

	public final void skipToEnd() throws SQLException {
		moveAfterLast();
		place = AFTER_LAST;
	}

	public final boolean moveBy(int rows) throws SQLException {
		if (rows == 0) {
			return place == ON_ROW;
		}
		if (moveRelative(rows)) {
			place = ON_ROW;
			return true;
		}
		place = rows > 0 ? AFTER_LAST : BEFORE_FIRST;
		return false;
	}

	public boolean isBeforeFirst() throws SQLException {
		return place == BEFORE_FIRST;
	}

	/**
	 * @return the row's key; null before the first row, an empty array after the last row
	 */
	public final byte[] saveState() throws SQLException {
		switch (place) {
		case BEFORE_FIRST:
			return null;
		case AFTER_LAST:
			return new byte[0];
		default:
			return getRowBytes();
		}
	}

	public final boolean restoreState(byte[] bookmark) throws SQLException {
		if (bookmark == null) {
			beforeFirst();
			return true;
		}
		if (bookmark.length == 0) {
			skipToEnd();
			return true;
		}
		if (moveToRow(bookmark)) {
			place = ON_ROW;
			return true;
		}
		return false;
	}

	/** Moves the cursor before its first row. */
	protected abstract void moveBeforeFirst() throws SQLException;

	/** Moves the cursor after its last row. */
	protected abstract void moveAfterLast() throws SQLException;

	/**
	 * Moves the cursor rows forward (backward when negative), over deleted rows; from before the
	 * first row 1 is the first row, from after the last row -1 is the last row. Returns false when
	 * the move leaves the rows.
	 */
	protected abstract boolean moveRelative(int rows) throws SQLException;

	/**
	 * Moves the cursor to the row of a key from getRowBytes; false when there is no such row.
	 */
	protected abstract boolean moveToRow(byte[] rowKey) throws SQLException;

	/** The key of the current row. */
	public abstract byte[] getRowBytes() throws SQLException;

	// ------------------------------------------------------------------------------------------
	// the records of an updatable result

	/**
	 * Inserts a record.
	 *
	 * @param columns the columns given values
	 * @param values  their values
	 * @return the key of the new row
	 */
	protected abstract byte[] encodeRecord(int[] columns, Object[] values, Object[] extra) throws SQLException;

	/**
	 * Deletes the record of rowKey.
	 *
	 * @return false when another transaction changed the row
	 */
	protected abstract boolean applyFilter(byte[] rowKey, boolean markDeleted) throws SQLException;

	/**
	 * Updates columns of the record of rowKey.
	 *
	 * @return the key of the row after the update, null when another transaction changed it
	 */
	protected abstract byte[] transform(byte[] rowKey, int[] columns, Object[] values, Object[] oldValues,
			int[] sourceIndexes, boolean setNulls) throws SQLException;
}
