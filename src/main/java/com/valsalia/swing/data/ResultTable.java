/*
 * Holds a query result in memory as a list of column names and a list of row lists, and walks it
 * with a 1-based cursor much like a JDBC ResultSet. The ResultSet constructors copy every row
 * before returning, so the table no longer depends on the source. Getters read the row under the
 * cursor, so next, first, last or setRow must move the cursor past 0 before a value is read.
 * format walks all rows itself and then puts the cursor back where it was.
 */
package com.valsalia.swing.data;

import com.valsalia.codec.StringUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectList;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultTable {
	protected ObjectList rows, columns;
	/**
	 * 0 means before the first row; 1 to the row count selects a row.
	 */
	private int cursor;
	private boolean open = true;

	public ResultTable() {
		this.rows = new ObjectList();
		this.columns = new ObjectList();
		this.cursor = 0;
	}

	public ResultTable(ResultSet rs) throws SQLException {
		this();
		// JDBC columns are numbered from 1, hence i + 1 here and in getObject.
		int cc = rs.getMetaData().getColumnCount();
		for (int i = 0; i < cc; i++) {
			columns.add(rs.getMetaData().getColumnName(i + 1));
		}
		while (rs.next()) {
			ObjectList record = new ObjectList();
			for (int i = 0; i < cc; i++) {
				record.add(rs.getObject(i + 1));
			}
			this.rows.add(record);
		}
	}

	public ResultTable(ResultSet[] rss) throws SQLException {
		this();
		// Names and column count come only from the first result set, and every later set is read
		// with that same count; an empty array fails on rss[0].
		int cc = rss[0].getMetaData().getColumnCount();
		for (int i = 0; i < cc; i++) {
			columns.add(rss[0].getMetaData().getColumnName(i + 1));
		}
		for (int i = 0; i < rss.length; i++) {
			ResultSet rs = rss[i];
			while (rs.next()) {
				ObjectList record = new ObjectList();
				for (int j = 0; j < cc; j++) {
					record.add(rs.getObject(j + 1));
				}
				this.rows.add(record);
			}
		}
	}

	/**
	 * begin from 1
	 */
	public String getColumnName2(int columnIndex) {
		if (open) {
			// An index outside 1 to the column count gives null.
			if (columnIndex > 0 && columnIndex <= getColumnCount2()) {
				return columns.get2(columnIndex - 1).toString();
			}
		}
		return null;
	}

	public void setColumnNames(ObjectList columnNames) {
		// All names are replaced and each is upper-cased by addColumn; the rows are left as they
		// are.
		columns.clear();
		for (int i = 0; i < columnNames.elements(); i++) {
			addColumn(columnNames.get2(i).toString());
		}
	}

	public void addColumn(String columnName) {
		this.columns.add(columnName.toUpperCase());
	}

	public int getColumnCount2() {
		if (open) {
			return columns.elements();
		}
		return 0;
	}

	public int getRowCount() {
		if (open) {
			return rows.elements();
		}
		return 0;
	}

	public int size() {
		return getRowCount();
	}

	/**
	 *simple get method begin from 1
	 */
	public String getString(int columnIndex) {
		if (open) {
			if (columnIndex > 0) {
				// Only the lower bound of columnIndex is checked here; cursor - 1 turns the
				// 1-based row number into the list index.
				Object o = ((ObjectList) rows.get2(cursor - 1))
						.get2(columnIndex - 1);
				if (o == null)
					return null;
				return o.toString();
			}
		}
		return null;
	}

	/**
	 * @param columnIndex begin from 1
	 */
	public Object getObject(int columnIndex) {
		if (open) {
			if (columnIndex > 0) {
				return ((ObjectList) rows.get2(cursor - 1))
						.get2(columnIndex - 1);
			}
		}
		return null;
	}

	public Object getObject(String columnName) {
		// An unknown name gives index 0, which returns null.
		return getObject(findColumn(columnName));
	}

	/**
	 * @return the 1-based index of the column named columnName ignoring case, 0 when there is
	 *     none; names read from a ResultSet keep their case, addColumn's are upper-cased
	 */
	private int findColumn(String columnName) {
		return ArrayUtil.indexOfIgnoreCase(getColumnNames(), columnName) + 1;
	}

	public String getString(int columnIndex, String replaceNullValueWith) {
		String s = getString(columnIndex);
		if (s != null)
			return s;
		return replaceNullValueWith;
	}

	public String getString(String columnName) {
		return getString(columnName, null);
	}

	public String getString(String columnName,
			String replacedValueForNullValue) {
		return getString(findColumn(columnName), replacedValueForNullValue);
	}

	public boolean next() {
		return advance();
	}

	public boolean advance() {
		if (!open)
			return false;
		// With 3 rows the cursor goes 0, 1, 2, 3 with true returned each time, and a fourth call
		// returns false and leaves it at 3.
		if (cursor < getRowCount()) {
			cursor++;
			return true;
		}
		return false;
	}

	public boolean first() {
		if (!open)
			return false;
		// Unlike setRow, no range check is made, so an empty table still reports true.
		cursor = 1;
		return true;
	}

	public boolean last() {
		if (!open)
			return false;
		cursor = getRowCount();
		return true;
	}

	public boolean previous() {
		return prev();
	}

	public boolean prev() {
		if (!open)
			return false;
		// Stops at row 1 and never returns to 0; beforeFirst does that.
		if (cursor > 1) {
			cursor--;
			return true;
		}
		return false;
	}

	public boolean beforeFirst() {
		if (!open)
			return false;
		cursor = 0;
		return true;
	}

	public int getRow() {
		return cursor;
	}

	public boolean setRow(int rownum) {
		if (!open)
			return false;
		// Any row number outside 1 to the row count leaves the cursor unchanged.
		if (rownum < 1 || rownum > rows.elements())
			return false;
		cursor = rownum;
		return true;
	}

	public void addRow(Object record) {
		rows.add(record);
	}

	public void setRowAt(int rownum, Object record) {
		// rownum is 1-based and is shifted to the list's 0-based index.
		rows.insert(rownum - 1, record);
	}

	public void removeRow(int rownum) {
		rows.deleteAt(rownum - 1);
	}

	/**
	 * @param columnIndex begin from 1
	 */
	public void setValue(int rownum, int columnIndex, Object value) {
		((ObjectList) rows.get2(rownum - 1)).set(columnIndex - 1, value);
	}

	public void saveRows(String[][] worker) {
		// Each 0-based row index goes to saveRow, which throws, so this returns normally only when
		// there are no rows.
		for (int i = 0; i < rows.elements(); i++) {
			saveRow(worker, i);
		}
	}

	public void saveRow(String[][] conn, int rownumFrom0) {
		throw new RuntimeException("saveRowToDb not supported");
	}

	public String[] getColumnNames() {
		String[] names = new String[getColumnCount2()];
		for (int iCol = 0; iCol < getColumnCount2(); iCol++) {
			names[iCol] = getColumnName2(iCol + 1);
		}
		return names;
	}

	public String[] getRowStrings() {
		// A cursor of 0 means no current row, so null is returned rather than an array.
		if (cursor <= 0)
			return null;
		String[] rowValues = new String[getColumnCount2()];
		for (int iCol = 0; iCol < getColumnCount2(); iCol++) {
			rowValues[iCol] = getString(iCol + 1);
		}
		return rowValues;
	}

	public Object[] getRowObjects() {
		if (cursor <= 0)
			return null;
		Object[] rowValues = new Object[getColumnCount2()];
		for (int iCol = 0; iCol < getColumnCount2(); iCol++) {
			rowValues[iCol] = getObject(iCol + 1);
		}
		return rowValues;
	}

	public String toString() {
		return format(true);
	}

	/**
	 * @param header boolean
	 */
	public String format(boolean header) {
		// for simple format
		int oldCursor = cursor;
		// Starting at 0 lets next() visit every row from the first; oldCursor is restored
		// afterwards.
		cursor = 0;

		String ret = "";
		if (header) {
			for (int iCol = 0; iCol < getColumnCount2(); iCol++) {
				ret += "\t" + getColumnName2(iCol + 1);
			}
			ret += "\n";
		}
		while (next()) {
			for (int iCol = 0; iCol < getColumnCount2(); iCol++) {
				String val = getString(iCol + 1);
				if (val == null) {
					ret += "\t";
				} else {
					// Newlines become a backslash and n so each row stays on one output line. For
					// columns A and B and the row (1, null), the output is "\tA\tB\n1\t\t\n".
					char[] val2 = StringUtil.replaceAll(val.toCharArray(),
							"\n".toCharArray(), "\\n".toCharArray());
					ret += new String(val2) + "\t";
				}
			}
			ret += "\n";
		}

		// restor cursor
		cursor = oldCursor;

		return ret;
	}

}
