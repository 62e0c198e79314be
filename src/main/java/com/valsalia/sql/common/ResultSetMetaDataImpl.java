package com.valsalia.sql.common;

import com.valsalia.global.SQLState;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a result set, read from its column descriptions.
 */
public class ResultSetMetaDataImpl implements ResultSetMetaData, java.io.Serializable {

	private final boolean readOnly;

	private final ColumnInfo[] columns;

	/**
	 * @param readOnly true when the result set cannot be updated
	 * @param columns  the columns of the result set; not copied
	 */
	public ResultSetMetaDataImpl(boolean readOnly, ColumnInfo[] columns) {
		this.readOnly = readOnly;
		this.columns = columns;
	}

	private ColumnInfo column(int column) throws SQLException {
		if (columns == null || column < 1 || column > columns.length) {
			throw SQLState.SQLException("Invalid column index: " + column, 217346);
		}
		return columns[column - 1];
	}

	public int getColumnCount() throws SQLException {
		return columns == null ? 0 : columns.length;
	}

	public boolean isAutoIncrement(int column) throws SQLException {
		column(column);
		return false;
	}

	/**
	 * Text comparisons of the engine ignore case.
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		column(column);
		return false;
	}

	public boolean isSearchable(int column) throws SQLException {
		switch (column(column).getType()) {
		case Types.BLOB:
		case Types.CLOB:
		case Types.JAVA_OBJECT:
		case Types.LONGVARBINARY:
			return false;
		default:
			return true;
		}
	}

	/**
	 * @return true for the currency type (1112)
	 */
	public boolean isCurrency(int column) throws SQLException {
		return column(column).getType() == 1112;
	}

	public int isNullable(int column) throws SQLException {
		return column(column).getNullable();
	}

	public boolean isSigned(int column) throws SQLException {
		ColumnInfo c = column(column);
		return SqlTypeUtil.isNumeric(c.getType()) && !c.isUnsigned();
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		return column(column).getDisplaySize();
	}

	public String getColumnLabel(int column) throws SQLException {
		ColumnInfo c = column(column);
		return c.getLabel() != null ? c.getLabel() : c.getName();
	}

	public String getColumnName(int column) throws SQLException {
		ColumnInfo c = column(column);
		return c.getName() != null ? c.getName() : c.getLabel();
	}

	public String getSchemaName(int column) throws SQLException {
		String schema = column(column).getSchema().getSchema();
		return schema == null ? "" : schema;
	}

	public int getPrecision(int column) throws SQLException {
		return column(column).getPrecision();
	}

	public int getScale(int column) throws SQLException {
		int scale = column(column).getScale();
		return scale < 0 ? 0 : scale;
	}

	public String getTableName(int column) throws SQLException {
		String table = column(column).getSchema().getTableName();
		return table == null ? "" : table;
	}

	public String getCatalogName(int column) throws SQLException {
		String catalog = column(column).getSchema().getCatalog();
		return catalog == null ? "" : catalog;
	}

	public int getColumnType(int column) throws SQLException {
		return column(column).getType();
	}

	/**
	 * @return the SQL name of the type, or "OTHER" for a type without one
	 */
	public String getColumnTypeName(int column) throws SQLException {
		try {
			return SqlTypeUtil.getTypeDeclaration(column(column).getType(), false);
		}
		catch (SQLException e) {
			return "OTHER";
		}
	}

	public boolean isReadOnly(int column) throws SQLException {
		column(column);
		return readOnly;
	}

	public boolean isWritable(int column) throws SQLException {
		column(column);
		return !readOnly;
	}

	public boolean isDefinitelyWritable(int column) throws SQLException {
		column(column);
		return false;
	}

	public String getColumnClassName(int column) throws SQLException {
		return column(column).getJavaClassName();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface.getName());
	}
}
