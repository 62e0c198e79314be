package com.valsalia.sql.server;

import com.valsalia.sql.ResultStatement;
import com.valsalia.sql.remote.RemoteResultSet3;
import com.valsalia.sql.remote.RemoteResultSetMetaData;
import com.valsalia.sql.remote.RemoteStatementInterface;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Calendar;

/**
 * Exports a statement of the server to a client of the RMI form; its result sets are exported as
 * RMIResultSetServer. The parameters come as the type codes of RemotePreparedStatement2.
 */
public class RMIStatementServer extends UnicastRemoteObject implements RemoteStatementInterface {

	private static final long serialVersionUID = 1L;

	private final transient Statement statement;

	public RMIStatementServer(Statement statement) throws RemoteException {
		this.statement = statement;
	}

	private static RemoteResultSet3 export(ResultSet rs) throws RemoteException, SQLException {
		return rs == null ? null : new RMIResultSetServer(rs);
	}

	private PreparedStatement prepared() {
		return (PreparedStatement) statement;
	}

	public RemoteResultSet3 executeQuery(String sql) throws RemoteException, SQLException {
		return export(statement.executeQuery(sql));
	}

	public RemoteResultSet3 getResultSet() throws RemoteException, SQLException {
		return export(statement.getResultSet());
	}

	public RemoteResultSet3 getGeneratedKeys() throws RemoteException, SQLException {
		return export(statement.getGeneratedKeys());
	}

	public int executeUpdate(String sql) throws SQLException {
		return statement.executeUpdate(sql);
	}

	public boolean execute(String sql) throws SQLException {
		return statement.execute(sql);
	}

	public void addBatch(String sql) throws SQLException {
		statement.addBatch(sql);
	}

	public int getUpdateCount() throws SQLException {
		return statement.getUpdateCount();
	}

	public boolean getMoreResults() throws SQLException {
		return statement.getMoreResults();
	}

	public void clearBatch() throws SQLException {
		statement.clearBatch();
	}

	public int[] executeBatch() throws SQLException {
		return statement.executeBatch();
	}

	public void cancel() throws SQLException {
		statement.cancel();
	}

	public void close() throws SQLException {
		statement.close();
	}

	public int getMaxRows() throws SQLException {
		return statement.getMaxRows();
	}

	public void setMaxRows(int max) throws SQLException {
		statement.setMaxRows(max);
	}

	public int getMaxFieldSize() throws SQLException {
		return statement.getMaxFieldSize();
	}

	public void setMaxFieldSize(int max) throws SQLException {
		statement.setMaxFieldSize(max);
	}

	public int getQueryTimeout() throws SQLException {
		return statement.getQueryTimeout();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		statement.setQueryTimeout(seconds);
	}

	public int getFetchSize() throws SQLException {
		return statement.getFetchSize();
	}

	public void setFetchSize(int rows) throws SQLException {
		statement.setFetchSize(rows);
	}

	public int getFetchDirection() throws SQLException {
		return statement.getFetchDirection();
	}

	public void setFetchDirection(int direction) throws SQLException {
		statement.setFetchDirection(direction);
	}

	public SQLWarning getWarnings() throws SQLException {
		return statement.getWarnings();
	}

	public void clearWarnings() throws SQLException {
		statement.clearWarnings();
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		statement.setEscapeProcessing(enable);
	}

	public void setCursorName(String name) throws SQLException {
		statement.setCursorName(name);
	}

	public int getResultSetConcurrency() throws SQLException {
		return statement.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException {
		return statement.getResultSetType();
	}

	public int getResultSetHoldability() throws SQLException {
		return statement.getResultSetHoldability();
	}

	/**
	 * Sets the parameters that are marked in flags. Type codes: 0 null ({sqlType} or
	 * {sqlType, typeName}), 1 to 10 and 14 the values of setBoolean ... setBytes and
	 * setTimestamp, 11, 12 and 14 with a calendar as {value, Calendar}, 13 ASCII and 15 binary
	 * stream bytes, 16 setObject {x[, sqlType[, scale]]}, 20 a Clob as text, 21 a Blob as bytes,
	 * 27 characters, others setObject.
	 */
	public void setParameters(byte[] flags, byte[] types, Object[] values) throws SQLException {
		PreparedStatement ps = prepared();
		for (int i = 0; flags != null && i < flags.length; i++) {
			if (flags[i] == 0) {
				continue;
			}
			int index = i + 1;
			Object v = values[i];
			Object[] pair = v instanceof Object[] ? (Object[]) v : null;
			switch (types[i]) {
				case 0:
					if (pair != null) {
						ps.setNull(index, ((Number) pair[0]).intValue(), (String) pair[1]);
					}
					else {
						ps.setNull(index, ((Number) v).intValue());
					}
					break;
				case 11:
					if (pair != null) {
						ps.setDate(index, (java.sql.Date) pair[0], (Calendar) pair[1]);
					}
					else {
						ps.setDate(index, (java.sql.Date) v);
					}
					break;
				case 12:
					if (pair != null) {
						ps.setTime(index, (java.sql.Time) pair[0], (Calendar) pair[1]);
					}
					else {
						ps.setTime(index, (java.sql.Time) v);
					}
					break;
				case 14:
					if (pair != null) {
						ps.setTimestamp(index, (java.sql.Timestamp) pair[0], (Calendar) pair[1]);
					}
					else {
						ps.setTimestamp(index, (java.sql.Timestamp) v);
					}
					break;
				case 13:
					ps.setAsciiStream(index, v == null ? null : new ByteArrayInputStream((byte[]) v), v == null ? 0 : ((byte[]) v).length);
					break;
				case 15:
					ps.setBinaryStream(index, v == null ? null : new ByteArrayInputStream((byte[]) v), v == null ? 0 : ((byte[]) v).length);
					break;
				case 16:
					if (pair.length > 2) {
						ps.setObject(index, pair[0], ((Number) pair[1]).intValue(), ((Number) pair[2]).intValue());
					}
					else if (pair.length > 1) {
						ps.setObject(index, pair[0], ((Number) pair[1]).intValue());
					}
					else {
						ps.setObject(index, pair[0]);
					}
					break;
				case 27:
					ps.setCharacterStream(index, v == null ? null : new CharArrayReader((char[]) v), v == null ? 0 : ((char[]) v).length);
					break;
				case 8:
					ps.setBigDecimal(index, (BigDecimal) v);
					break;
				default:
					ps.setObject(index, v);
					break;
			}
		}
	}

	public RemoteResultSet3 executeQuery(byte[] flags, byte[] types, Object[] values) throws RemoteException, SQLException {
		setParameters(flags, types, values);
		return export(prepared().executeQuery());
	}

	public int executeUpdate(byte[] flags, byte[] types, Object[] values) throws SQLException {
		setParameters(flags, types, values);
		return prepared().executeUpdate();
	}

	public boolean execute(byte[] flags, byte[] types, Object[] values) throws SQLException {
		setParameters(flags, types, values);
		return prepared().execute();
	}

	public void clearParameters() throws SQLException {
		prepared().clearParameters();
	}

	public void addBatch() throws SQLException {
		prepared().addBatch();
	}

	public RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException {
		return new RMIResultSetMetaDataServer(prepared().getMetaData());
	}

	public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
		return prepared().getParameterMetaData();
	}

	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		((CallableStatement) statement).registerOutParameter(parameterIndex, sqlType);
	}

	public Object getOutParameter(int parameterIndex) throws SQLException {
		return ((CallableStatement) statement).getObject(parameterIndex);
	}

	public int findParameter(String parameterName) throws SQLException {
		return ((Number) RMIMetaDataServer.call(28674, parameterName, (ResultStatement) statement)).intValue();
	}
}
