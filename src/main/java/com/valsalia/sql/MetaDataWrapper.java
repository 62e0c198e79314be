package com.valsalia.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A wrapper of result set metadata: every SQLException is reported to the owning connection
 * wrapper and then rethrown.
 */
public class MetaDataWrapper implements ResultSetMetaData {

	/** The wrapped metadata. */
	private final ResultSetMetaData delegate;

	/** Receives the errors. */
	private final ConnectionWrapper owner;

	public MetaDataWrapper(ResultSetMetaData delegate, ConnectionWrapper owner) {
		this.delegate = delegate;
		this.owner = owner;
	}

	protected void handleError(SQLException e) {
		owner.handleError(e);
	}

	public String getCatalogName(int x) throws SQLException {
		try {
			return delegate.getCatalogName(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getColumnClassName(int x) throws SQLException {
		try {
			return delegate.getColumnClassName(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int getColumnCount() throws SQLException {
		try {
			return delegate.getColumnCount();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int getColumnDisplaySize(int x) throws SQLException {
		try {
			return delegate.getColumnDisplaySize(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getColumnLabel(int x) throws SQLException {
		try {
			return delegate.getColumnLabel(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getColumnName(int x) throws SQLException {
		try {
			return delegate.getColumnName(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int getColumnType(int x) throws SQLException {
		try {
			return delegate.getColumnType(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getColumnTypeName(int x) throws SQLException {
		try {
			return delegate.getColumnTypeName(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int getPrecision(int x) throws SQLException {
		try {
			return delegate.getPrecision(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int getScale(int x) throws SQLException {
		try {
			return delegate.getScale(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getSchemaName(int x) throws SQLException {
		try {
			return delegate.getSchemaName(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getTableName(int x) throws SQLException {
		try {
			return delegate.getTableName(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isAutoIncrement(int x) throws SQLException {
		try {
			return delegate.isAutoIncrement(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isCaseSensitive(int x) throws SQLException {
		try {
			return delegate.isCaseSensitive(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isCurrency(int x) throws SQLException {
		try {
			return delegate.isCurrency(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isDefinitelyWritable(int x) throws SQLException {
		try {
			return delegate.isDefinitelyWritable(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int isNullable(int x) throws SQLException {
		try {
			return delegate.isNullable(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isReadOnly(int x) throws SQLException {
		try {
			return delegate.isReadOnly(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isSearchable(int x) throws SQLException {
		try {
			return delegate.isSearchable(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isSigned(int x) throws SQLException {
		try {
			return delegate.isSigned(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isWrapperFor(Class<?> x) throws SQLException {
		if (x.isInstance(this)) {
			return true;
		}
		try {
			return delegate.isWrapperFor(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isWritable(int x) throws SQLException {
		try {
			return delegate.isWritable(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public <T> T unwrap(Class<T> x) throws SQLException {
		if (x.isInstance(this)) {
			return x.cast(this);
		}
		try {
			return delegate.unwrap(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}
}
