package com.valsalia.swing.data;

import javax.swing.table.AbstractTableModel;

/**
 * A read-only table model over a {@link ResultTable}: view row r and column c are the table's
 * 1-based row r + 1 and column c + 1.
 */
public class ResultTableModel extends AbstractTableModel {
	private final ResultTable table;

	public ResultTableModel(ResultTable table) {
		this.table = table;
	}

	public int getRowCount() {
		return table.getRowCount();
	}

	public int getColumnCount() {
		return table.getColumnCount2();
	}

	public String getColumnName(int column) {
		return table.getColumnName2(column + 1);
	}

	public Object getValueAt(int row, int column) {
		if (!table.setRow(row + 1)) {
			return null;
		}
		return table.getObject(column + 1);
	}
}
