package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.swing.data.ResultTable;

import javax.swing.table.AbstractTableModel;

/**
 * The connection table of a service panel: the connection id (column 0) and the statement that
 * the connection runs.
 */
class ConnectionTableModel extends AbstractTableModel {
	private final ServiceConnections connections;
	private final String[] columns;

	ConnectionTableModel(ServiceConnections connections, ResultTable columns) {
		this.connections = connections;
		this.columns = columns.getColumnNames();
	}

	public int getRowCount() {
		return connections.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnName(int column) {
		return columns[column];
	}

	public Object getValueAt(int row, int column) {
		ConnectionContext connection = connections.get(row);
		return column == 0 ? String.valueOf(connection.getId()) : connection.getCurrentSql();
	}
}
