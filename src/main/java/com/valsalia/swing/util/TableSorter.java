package com.valsalia.swing.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows another model's rows sorted by one column. A click on a column of the
 * header given to {@link #setTableHeader} sorts by that column, ascending; a second click on the
 * same column sorts descending. Nulls come first; values of one Comparable class are compared as
 * such, others by their text.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
	private final TableModel model;
	private Integer[] viewToModel;
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		sort();
	}

	public void setTableHeader(final JTableHeader header) {
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int view = header.columnAtPoint(e.getPoint());
				if (view >= 0) {
					sortBy(header.getTable().convertColumnIndexToModel(view));
				}
			}
		});
	}

	/**
	 * Sorts by the given column of the model: ascending, or descending when it is already sorted
	 * ascending by that column.
	 */
	public void sortBy(int column) {
		ascending = column != sortColumn || !ascending;
		sortColumn = column;
		sort();
		fireTableDataChanged();
	}

	private void sort() {
		viewToModel = new Integer[model.getRowCount()];
		for (int i = 0; i < viewToModel.length; i++) {
			viewToModel[i] = i;
		}
		if (sortColumn < 0) {
			return;
		}
		Arrays.sort(viewToModel, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int c = compareValues(model.getValueAt(a, sortColumn), model.getValueAt(b, sortColumn));
				return ascending ? c : -c;
			}
		});
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	public void tableChanged(TableModelEvent e) {
		sort();
		if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
			fireTableStructureChanged();
		} else {
			fireTableDataChanged();
		}
	}

	public int getRowCount() {
		return viewToModel.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(viewToModel[row], column);
	}
}
