package com.valsalia.sql.remote;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ListResultSet;

import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A call of the RMI form: the parameters go as for RemotePreparedStatement2; an out parameter is
 * read from the call in the server and converted as a result column; named parameters go
 * through their index.
 */
public class RemoteCallableStatement2 extends RemotePreparedStatement2 implements CallableStatement {

	/** The out parameter read last, as a result set of one row and column. */
	private ResultSet last;

	public RemoteCallableStatement2(RemoteConnectionHandle connectionHandle, RemoteStatementInterface statement) {
		super(connectionHandle, statement);
	}

	private int findParameter(String parameterName) throws SQLException {
		try {
			return remoteStatement.findParameter(parameterName);
		}
		catch (RemoteException e) {
			throw AbstractRemotePreparedBase.remoteError(e);
		}
	}

	private ResultSet out(int parameterIndex) throws SQLException {
		Object value;
		try {
			value = remoteStatement.getOutParameter(parameterIndex);
		}
		catch (RemoteException e) {
			throw AbstractRemotePreparedBase.remoteError(e);
		}
		ObjectList row = new ObjectList(1);
		row.add(new Object[] { value });
		last = new ListResultSet(new ColumnInfo[] { new ColumnInfo(null, 1, "OUT", Types.JAVA_OBJECT, 1, 0, 0, 0, null) },
				row, null);
		last.next();
		return last;
	}

	public void registerOutParameter(int parameterIndex, int x) throws SQLException {
		try {
			remoteStatement.registerOutParameter(parameterIndex, x);
		}
		catch (RemoteException e) {
			throw AbstractRemotePreparedBase.remoteError(e);
		}
	}

	public void registerOutParameter(int parameterIndex, int x, int y) throws SQLException {
		registerOutParameter(parameterIndex, x);
	}

	public boolean wasNull() throws SQLException {
		return last != null && last.wasNull();
	}

	public String getString(int parameterIndex) throws SQLException {
		return out(parameterIndex).getString(1);
	}

	public boolean getBoolean(int parameterIndex) throws SQLException {
		return out(parameterIndex).getBoolean(1);
	}

	public byte getByte(int parameterIndex) throws SQLException {
		return out(parameterIndex).getByte(1);
	}

	public short getShort(int parameterIndex) throws SQLException {
		return out(parameterIndex).getShort(1);
	}

	public int getInt(int parameterIndex) throws SQLException {
		return out(parameterIndex).getInt(1);
	}

	public long getLong(int parameterIndex) throws SQLException {
		return out(parameterIndex).getLong(1);
	}

	public float getFloat(int parameterIndex) throws SQLException {
		return out(parameterIndex).getFloat(1);
	}

	public double getDouble(int parameterIndex) throws SQLException {
		return out(parameterIndex).getDouble(1);
	}

	public java.math.BigDecimal getBigDecimal(int parameterIndex, int x) throws SQLException {
		return out(parameterIndex).getBigDecimal(1, x);
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		return out(parameterIndex).getBytes(1);
	}

	public java.sql.Date getDate(int parameterIndex) throws SQLException {
		return out(parameterIndex).getDate(1);
	}

	public java.sql.Time getTime(int parameterIndex) throws SQLException {
		return out(parameterIndex).getTime(1);
	}

	public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return out(parameterIndex).getTimestamp(1);
	}

	public Object getObject(int parameterIndex) throws SQLException {
		return out(parameterIndex).getObject(1);
	}

	public java.math.BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		return out(parameterIndex).getBigDecimal(1);
	}

	public Object getObject(int parameterIndex, java.util.Map<String, Class<?>> x) throws SQLException {
		return out(parameterIndex).getObject(1, x);
	}

	public java.sql.Ref getRef(int parameterIndex) throws SQLException {
		return out(parameterIndex).getRef(1);
	}

	public java.sql.Blob getBlob(int parameterIndex) throws SQLException {
		return out(parameterIndex).getBlob(1);
	}

	public java.sql.Clob getClob(int parameterIndex) throws SQLException {
		return out(parameterIndex).getClob(1);
	}

	public java.sql.Array getArray(int parameterIndex) throws SQLException {
		return out(parameterIndex).getArray(1);
	}

	public java.sql.Date getDate(int parameterIndex, java.util.Calendar x) throws SQLException {
		return out(parameterIndex).getDate(1, x);
	}

	public java.sql.Time getTime(int parameterIndex, java.util.Calendar x) throws SQLException {
		return out(parameterIndex).getTime(1, x);
	}

	public java.sql.Timestamp getTimestamp(int parameterIndex, java.util.Calendar x) throws SQLException {
		return out(parameterIndex).getTimestamp(1, x);
	}

	public void registerOutParameter(int parameterIndex, int x, String y) throws SQLException {
		registerOutParameter(parameterIndex, x);
	}

	public void registerOutParameter(String parameterName, int x) throws SQLException {
		registerOutParameter(findParameter(parameterName), x);
	}

	public void registerOutParameter(String parameterName, int x, int y) throws SQLException {
		registerOutParameter(findParameter(parameterName), x);
	}

	public void registerOutParameter(String parameterName, int x, String y) throws SQLException {
		registerOutParameter(findParameter(parameterName), x);
	}

	public java.net.URL getURL(int parameterIndex) throws SQLException {
		return out(parameterIndex).getURL(1);
	}

	public void setURL(String parameterName, java.net.URL x) throws SQLException {
		setURL(findParameter(parameterName), x);
	}

	public void setNull(String parameterName, int x) throws SQLException {
		setNull(findParameter(parameterName), x);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		setBoolean(findParameter(parameterName), x);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		setByte(findParameter(parameterName), x);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		setShort(findParameter(parameterName), x);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		setInt(findParameter(parameterName), x);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		setLong(findParameter(parameterName), x);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		setFloat(findParameter(parameterName), x);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		setDouble(findParameter(parameterName), x);
	}

	public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws SQLException {
		setBigDecimal(findParameter(parameterName), x);
	}

	public void setString(String parameterName, String x) throws SQLException {
		setString(findParameter(parameterName), x);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		setBytes(findParameter(parameterName), x);
	}

	public void setDate(String parameterName, java.sql.Date x) throws SQLException {
		setDate(findParameter(parameterName), x);
	}

	public void setTime(String parameterName, java.sql.Time x) throws SQLException {
		setTime(findParameter(parameterName), x);
	}

	public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException {
		setTimestamp(findParameter(parameterName), x);
	}

	public void setAsciiStream(String parameterName, java.io.InputStream x, int y) throws SQLException {
		setAsciiStream(findParameter(parameterName), x, y);
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x, int y) throws SQLException {
		setBinaryStream(findParameter(parameterName), x, y);
	}

	public void setObject(String parameterName, Object x, int y, int z) throws SQLException {
		setObject(findParameter(parameterName), x, y, z);
	}

	public void setObject(String parameterName, Object x, int y) throws SQLException {
		setObject(findParameter(parameterName), x, y);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		setObject(findParameter(parameterName), x);
	}

	public void setCharacterStream(String parameterName, java.io.Reader x, int y) throws SQLException {
		setCharacterStream(findParameter(parameterName), x, y);
	}

	public void setDate(String parameterName, java.sql.Date x, java.util.Calendar y) throws SQLException {
		setDate(findParameter(parameterName), x, y);
	}

	public void setTime(String parameterName, java.sql.Time x, java.util.Calendar y) throws SQLException {
		setTime(findParameter(parameterName), x, y);
	}

	public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar y) throws SQLException {
		setTimestamp(findParameter(parameterName), x, y);
	}

	public void setNull(String parameterName, int x, String y) throws SQLException {
		setNull(findParameter(parameterName), x, y);
	}

	public String getString(String parameterName) throws SQLException {
		return getString(findParameter(parameterName));
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		return getBoolean(findParameter(parameterName));
	}

	public byte getByte(String parameterName) throws SQLException {
		return getByte(findParameter(parameterName));
	}

	public short getShort(String parameterName) throws SQLException {
		return getShort(findParameter(parameterName));
	}

	public int getInt(String parameterName) throws SQLException {
		return getInt(findParameter(parameterName));
	}

	public long getLong(String parameterName) throws SQLException {
		return getLong(findParameter(parameterName));
	}

	public float getFloat(String parameterName) throws SQLException {
		return getFloat(findParameter(parameterName));
	}

	public double getDouble(String parameterName) throws SQLException {
		return getDouble(findParameter(parameterName));
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		return getBytes(findParameter(parameterName));
	}

	public java.sql.Date getDate(String parameterName) throws SQLException {
		return getDate(findParameter(parameterName));
	}

	public java.sql.Time getTime(String parameterName) throws SQLException {
		return getTime(findParameter(parameterName));
	}

	public java.sql.Timestamp getTimestamp(String parameterName) throws SQLException {
		return getTimestamp(findParameter(parameterName));
	}

	public Object getObject(String parameterName) throws SQLException {
		return getObject(findParameter(parameterName));
	}

	public java.math.BigDecimal getBigDecimal(String parameterName) throws SQLException {
		return getBigDecimal(findParameter(parameterName));
	}

	public Object getObject(String parameterName, java.util.Map<String, Class<?>> x) throws SQLException {
		return getObject(findParameter(parameterName), x);
	}

	public java.sql.Ref getRef(String parameterName) throws SQLException {
		return getRef(findParameter(parameterName));
	}

	public java.sql.Blob getBlob(String parameterName) throws SQLException {
		return getBlob(findParameter(parameterName));
	}

	public java.sql.Clob getClob(String parameterName) throws SQLException {
		return getClob(findParameter(parameterName));
	}

	public java.sql.Array getArray(String parameterName) throws SQLException {
		return getArray(findParameter(parameterName));
	}

	public java.sql.Date getDate(String parameterName, java.util.Calendar x) throws SQLException {
		return getDate(findParameter(parameterName), x);
	}

	public java.sql.Time getTime(String parameterName, java.util.Calendar x) throws SQLException {
		return getTime(findParameter(parameterName), x);
	}

	public java.sql.Timestamp getTimestamp(String parameterName, java.util.Calendar x) throws SQLException {
		return getTimestamp(findParameter(parameterName), x);
	}

	public java.net.URL getURL(String parameterName) throws SQLException {
		return getURL(findParameter(parameterName));
	}

	public java.sql.RowId getRowId(int parameterIndex) throws SQLException {
		return out(parameterIndex).getRowId(1);
	}

	public java.sql.RowId getRowId(String parameterName) throws SQLException {
		return getRowId(findParameter(parameterName));
	}

	public void setRowId(String parameterName, java.sql.RowId x) throws SQLException {
		setRowId(findParameter(parameterName), x);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		setNString(findParameter(parameterName), x);
	}

	public void setNCharacterStream(String parameterName, java.io.Reader x, long y) throws SQLException {
		setNCharacterStream(findParameter(parameterName), x, y);
	}

	public void setNClob(String parameterName, java.sql.NClob x) throws SQLException {
		setNClob(findParameter(parameterName), x);
	}

	public void setClob(String parameterName, java.io.Reader x, long y) throws SQLException {
		setClob(findParameter(parameterName), x, y);
	}

	public void setBlob(String parameterName, java.io.InputStream x, long y) throws SQLException {
		setBlob(findParameter(parameterName), x, y);
	}

	public void setNClob(String parameterName, java.io.Reader x, long y) throws SQLException {
		setNClob(findParameter(parameterName), x, y);
	}

	public java.sql.NClob getNClob(int parameterIndex) throws SQLException {
		return out(parameterIndex).getNClob(1);
	}

	public java.sql.NClob getNClob(String parameterName) throws SQLException {
		return getNClob(findParameter(parameterName));
	}

	public void setSQLXML(String parameterName, java.sql.SQLXML x) throws SQLException {
		setSQLXML(findParameter(parameterName), x);
	}

	public java.sql.SQLXML getSQLXML(int parameterIndex) throws SQLException {
		return out(parameterIndex).getSQLXML(1);
	}

	public java.sql.SQLXML getSQLXML(String parameterName) throws SQLException {
		return getSQLXML(findParameter(parameterName));
	}

	public String getNString(int parameterIndex) throws SQLException {
		return out(parameterIndex).getNString(1);
	}

	public String getNString(String parameterName) throws SQLException {
		return getNString(findParameter(parameterName));
	}

	public java.io.Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return out(parameterIndex).getNCharacterStream(1);
	}

	public java.io.Reader getNCharacterStream(String parameterName) throws SQLException {
		return getNCharacterStream(findParameter(parameterName));
	}

	public java.io.Reader getCharacterStream(int parameterIndex) throws SQLException {
		return out(parameterIndex).getCharacterStream(1);
	}

	public java.io.Reader getCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(findParameter(parameterName));
	}

	public void setBlob(String parameterName, java.sql.Blob x) throws SQLException {
		setBlob(findParameter(parameterName), x);
	}

	public void setClob(String parameterName, java.sql.Clob x) throws SQLException {
		setClob(findParameter(parameterName), x);
	}

	public void setAsciiStream(String parameterName, java.io.InputStream x, long y) throws SQLException {
		setAsciiStream(findParameter(parameterName), x, y);
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x, long y) throws SQLException {
		setBinaryStream(findParameter(parameterName), x, y);
	}

	public void setCharacterStream(String parameterName, java.io.Reader x, long y) throws SQLException {
		setCharacterStream(findParameter(parameterName), x, y);
	}

	public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException {
		setAsciiStream(findParameter(parameterName), x);
	}

	public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException {
		setBinaryStream(findParameter(parameterName), x);
	}

	public void setCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
		setCharacterStream(findParameter(parameterName), x);
	}

	public void setNCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
		setNCharacterStream(findParameter(parameterName), x);
	}

	public void setClob(String parameterName, java.io.Reader x) throws SQLException {
		setClob(findParameter(parameterName), x);
	}

	public void setBlob(String parameterName, java.io.InputStream x) throws SQLException {
		setBlob(findParameter(parameterName), x);
	}

	public void setNClob(String parameterName, java.io.Reader x) throws SQLException {
		setNClob(findParameter(parameterName), x);
	}

	public <T> T getObject(int parameterIndex, Class<T> x) throws SQLException {
		return out(parameterIndex).getObject(1, x);
	}

	public <T> T getObject(String parameterName, Class<T> x) throws SQLException {
		return getObject(findParameter(parameterName), x);
	}
}
