package com.valsalia.sql;

import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ColumnInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A view read as a table. Its columns are those of the view's query, compiled when the view is
 * opened; its rows are the query's result, computed on first use by the connection like any
 * query, so the connection's limits apply to it too.
 */
public class ViewTable extends DerivedTable {

	private final AbstractConnection connection;

	/** The view's query, compiled; closed with the table. */
	private PreparedStatement query;

	private ResultSet rows;

	/**
	 * @param viewName the view's name
	 * @param select   the view's query (a SELECT)
	 * @param labels   the column names given in the view's definition, or null to keep those of
	 *                 the query
	 */
	protected ViewTable(AbstractConnection connection, Column viewName, String select, String[] labels)
			throws SQLException {
		super(viewName.getName(), connection.getConnectionInfo());
		setCatalogName(viewName.getCatalog());
		setSchemaName(viewName.getSchema());
		setAlias(viewName.getAlias());
		this.connection = connection;
		query = connection.prepareStatement(select, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		try {
			ColumnInfo[] columns = describe(this, query.getMetaData(), settings.encoding);
			for (int i = 0; labels != null && i < labels.length && i < columns.length; i++) {
				columns[i].setLabel(labels[i]);
			}
			initColumns(columns, true, settings.encoding);
		}
		catch (SQLException e) {
			query.close();
			throw e;
		}
	}

	/**
	 * @return one column of table for each column of the result set metadata
	 */
	static ColumnInfo[] describe(RowSource table, ResultSetMetaData meta, String encoding) throws SQLException {
		FieldDescriptor[] columns = new FieldDescriptor[meta.getColumnCount()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new FieldDescriptor(table, i, meta.getColumnLabel(i + 1), meta.getColumnType(i + 1),
					meta.isNullable(i + 1), meta.getColumnDisplaySize(i + 1), meta.getPrecision(i + 1),
					meta.getScale(i + 1), encoding);
			// the values are read from the table's rows
			columns[i].source = table;
		}
		return columns;
	}

	protected ResultSet getResultSet() throws SQLException {
		if (rows == null && query != null) {
			rows = query.executeQuery();
		}
		return rows;
	}

	protected void release(int deep) throws SQLException {
		try {
			if (rows != null) {
				rows.close();
			}
			if (query != null) {
				query.close();
			}
		}
		finally {
			rows = null;
			query = null;
			super.release(deep);
		}
	}
}
