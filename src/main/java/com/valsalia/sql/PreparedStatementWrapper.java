package com.valsalia.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A wrapper of a prepared statement: every SQLException is reported to the owning connection
 * wrapper and then rethrown; result sets and their metadata come back wrapped the same way.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {

	/** The wrapped statement. */
	private PreparedStatement delegate;

	public PreparedStatementWrapper(PreparedStatement delegate, ConnectionWrapper owner) {
		super(delegate, owner);
		this.delegate = delegate;
	}

	public void addBatch() throws SQLException {
		try {
			delegate.addBatch();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void clearParameters() throws SQLException {
		try {
			delegate.clearParameters();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean execute() throws SQLException {
		try {
			return delegate.execute();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public ResultSet executeQuery() throws SQLException {
		try {
			ResultSet rs = delegate.executeQuery();
			return rs == null ? null : new ErrorReportingResultSet(rs, owner, this);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int executeUpdate() throws SQLException {
		try {
			return delegate.executeUpdate();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		try {
			ResultSetMetaData md = delegate.getMetaData();
			return md == null ? null : new MetaDataWrapper(md, owner);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		try {
			return delegate.getParameterMetaData();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setArray(int x1, Array x2) throws SQLException {
		try {
			delegate.setArray(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setAsciiStream(int x1, InputStream x2, int x3) throws SQLException {
		try {
			delegate.setAsciiStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setAsciiStream(int x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.setAsciiStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setAsciiStream(int x1, InputStream x2) throws SQLException {
		try {
			delegate.setAsciiStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBigDecimal(int x1, BigDecimal x2) throws SQLException {
		try {
			delegate.setBigDecimal(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBinaryStream(int x1, InputStream x2, int x3) throws SQLException {
		try {
			delegate.setBinaryStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBinaryStream(int x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.setBinaryStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBinaryStream(int x1, InputStream x2) throws SQLException {
		try {
			delegate.setBinaryStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBlob(int x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.setBlob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBlob(int x1, InputStream x2) throws SQLException {
		try {
			delegate.setBlob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBlob(int x1, Blob x2) throws SQLException {
		try {
			delegate.setBlob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBoolean(int x1, boolean x2) throws SQLException {
		try {
			delegate.setBoolean(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setByte(int x1, byte x2) throws SQLException {
		try {
			delegate.setByte(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBytes(int x1, byte[] x2) throws SQLException {
		try {
			delegate.setBytes(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setCharacterStream(int x1, Reader x2, int x3) throws SQLException {
		try {
			delegate.setCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setCharacterStream(int x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.setCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setCharacterStream(int x1, Reader x2) throws SQLException {
		try {
			delegate.setCharacterStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setClob(int x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.setClob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setClob(int x1, Reader x2) throws SQLException {
		try {
			delegate.setClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setClob(int x1, Clob x2) throws SQLException {
		try {
			delegate.setClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setDate(int x1, Date x2, Calendar x3) throws SQLException {
		try {
			delegate.setDate(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setDate(int x1, Date x2) throws SQLException {
		try {
			delegate.setDate(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setDouble(int x1, double x2) throws SQLException {
		try {
			delegate.setDouble(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setFloat(int x1, float x2) throws SQLException {
		try {
			delegate.setFloat(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setInt(int x1, int x2) throws SQLException {
		try {
			delegate.setInt(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setLong(int x1, long x2) throws SQLException {
		try {
			delegate.setLong(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNCharacterStream(int x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.setNCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNCharacterStream(int x1, Reader x2) throws SQLException {
		try {
			delegate.setNCharacterStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNClob(int x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.setNClob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNClob(int x1, Reader x2) throws SQLException {
		try {
			delegate.setNClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNClob(int x1, NClob x2) throws SQLException {
		try {
			delegate.setNClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNString(int x1, String x2) throws SQLException {
		try {
			delegate.setNString(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNull(int x1, int x2, String x3) throws SQLException {
		try {
			delegate.setNull(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNull(int x1, int x2) throws SQLException {
		try {
			delegate.setNull(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setObject(int x1, Object x2, int x3, int x4) throws SQLException {
		try {
			delegate.setObject(x1, x2, x3, x4);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setObject(int x1, Object x2, int x3) throws SQLException {
		try {
			delegate.setObject(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setObject(int x1, Object x2) throws SQLException {
		try {
			delegate.setObject(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setRef(int x1, Ref x2) throws SQLException {
		try {
			delegate.setRef(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setRowId(int x1, RowId x2) throws SQLException {
		try {
			delegate.setRowId(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setSQLXML(int x1, SQLXML x2) throws SQLException {
		try {
			delegate.setSQLXML(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setShort(int x1, short x2) throws SQLException {
		try {
			delegate.setShort(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setString(int x1, String x2) throws SQLException {
		try {
			delegate.setString(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setTime(int x1, Time x2, Calendar x3) throws SQLException {
		try {
			delegate.setTime(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setTime(int x1, Time x2) throws SQLException {
		try {
			delegate.setTime(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setTimestamp(int x1, Timestamp x2, Calendar x3) throws SQLException {
		try {
			delegate.setTimestamp(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setTimestamp(int x1, Timestamp x2) throws SQLException {
		try {
			delegate.setTimestamp(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setURL(int x1, URL x2) throws SQLException {
		try {
			delegate.setURL(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setUnicodeStream(int x1, InputStream x2, int x3) throws SQLException {
		try {
			delegate.setUnicodeStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}
}
