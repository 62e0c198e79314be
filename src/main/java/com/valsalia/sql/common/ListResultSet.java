package com.valsalia.sql.common;

import com.valsalia.global.BufferAllocator;
import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A read-only, scrollable result set over rows held in memory: metadata rows, generated keys,
 * copies of small query results. Each row is an Object[] with one value per column.
 */
public class ListResultSet extends ReadOnlyResultSet implements DetachedResultSet {

	private BufferAllocator rows;

	private final String tableAlias;

	/**
	 * @param columns    the columns
	 * @param rows       the rows (Object[] each); the result set owns them and clears them on
	 *                   close
	 * @param tableAlias the table the rows come from, or null
	 */
	public ListResultSet(ColumnInfo[] columns, BufferAllocator rows, String tableAlias) {
		this.columns = columns;
		this.values = columns;
		this.rows = rows;
		this.tableAlias = tableAlias;
		this.columnIndex = ColumnInfo.buildLookup(columns);
		this.resultSetType = TYPE_SCROLL_INSENSITIVE;
		this.rowCount = nextSequence();
	}

	/**
	 * A result set sent whole to a remote client rebuilds its column lookup there.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
		columnIndex = ColumnInfo.buildLookup(columns);
		currentRow = -1;
		fetchDirection = FETCH_FORWARD;
	}

	public void setStatement(Statement statement) {
		this.statement = statement;
	}

	public void setWarnings(SQLWarning warnings) {
		this.warnings = warnings;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	private BufferAllocator rows() throws SQLException {
		checkNotClosed();
		return rows;
	}

	/**
	 * @return the number of rows
	 */
	public int fetchRows(boolean forward) throws SQLException {
		return rows().size();
	}

	/**
	 * Moves to the row (0-based); out of range moves before the first or after the last row.
	 */
	private boolean moveTo(int row) throws SQLException {
		int size = rows().size();
		if (row < 0) {
			currentRow = -1;
			rowData = null;
			return false;
		}
		if (row >= size) {
			currentRow = size;
			rowData = null;
			return false;
		}
		currentRow = row;
		rowData = (Object[]) rows.get(row);
		return true;
	}

	private void checkScrollable() throws SQLException {
		if (resultSetType == TYPE_FORWARD_ONLY) {
			throw SQLState.SQLException("The result set is TYPE_FORWARD_ONLY.", 139264);
		}
	}

	public boolean next() throws SQLException {
		return moveTo(currentRow + 1);
	}

	public boolean previous() throws SQLException {
		checkScrollable();
		return moveTo(currentRow - 1);
	}

	public boolean first() throws SQLException {
		checkScrollable();
		return moveTo(0);
	}

	public boolean last() throws SQLException {
		checkScrollable();
		return moveTo(rows().size() - 1);
	}

	public void beforeFirst() throws SQLException {
		checkScrollable();
		moveTo(-1);
	}

	public void afterLast() throws SQLException {
		checkScrollable();
		moveTo(rows().size());
	}

	/**
	 * A negative row counts from the end: -1 is the last row.
	 */
	public boolean absolute(int row) throws SQLException {
		checkScrollable();
		if (row >= 0) {
			return moveTo(row - 1);
		}
		return moveTo(rows().size() + row);
	}

	public boolean relative(int delta) throws SQLException {
		checkScrollable();
		return moveTo(currentRow + delta);
	}

	public boolean isLast() throws SQLException {
		return rowData != null && currentRow == rows().size() - 1;
	}

	public boolean isAfterLast() throws SQLException {
		int size = rows().size();
		return size > 0 && currentRow >= size;
	}

	public boolean isBeforeFirst() throws SQLException {
		return rows().size() > 0 && currentRow < 0;
	}

	public void close() throws SQLException {
		if (closed) {
			return;
		}
		closed = true;
		rowData = null;
		if (rows != null) {
			rows.clear();
			rows = null;
		}
		warnings = null;
		statement = null;
	}
}
