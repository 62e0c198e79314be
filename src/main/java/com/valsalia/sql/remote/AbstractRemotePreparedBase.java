package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A statement of the RMI form: every call goes to the statement in the server
 * (RemoteStatementInterface); result sets are read through RemoteResultSet.
 */
public class AbstractRemotePreparedBase implements Statement {

	protected final RemoteConnectionHandle connection;

	protected RemoteStatementInterface remoteStatement;

	private boolean closed = false;

	public AbstractRemotePreparedBase(RemoteConnectionHandle connection, RemoteStatementInterface remoteStatement) {
		this.connection = connection;
		this.remoteStatement = remoteStatement;
	}

	/**
	 * @return the SQLException that stands for a failed remote call
	 */
	static SQLException remoteError(RemoteException e) {
		return SQLState.SQLException(e.toString(), 655616);
	}

	static ResultSet wrap(RemoteResultSet3 rs) throws SQLException {
		return rs == null ? null : new RemoteResultSet(rs);
	}

	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			try {
				remoteStatement.close();
			}
			catch (RemoteException e) {
				throw remoteError(e);
			}
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			return wrap(remoteStatement.executeQuery(sql));
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int executeUpdate(String sql) throws SQLException {
		try {
			return remoteStatement.executeUpdate(sql);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public boolean execute(String sql) throws SQLException {
		try {
			return remoteStatement.execute(sql);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public ResultSet getResultSet() throws SQLException {
		try {
			return wrap(remoteStatement.getResultSet());
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getUpdateCount() throws SQLException {
		try {
			return remoteStatement.getUpdateCount();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public boolean getMoreResults() throws SQLException {
		try {
			return remoteStatement.getMoreResults();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		try {
			return wrap(remoteStatement.getGeneratedKeys());
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void addBatch(String sql) throws SQLException {
		try {
			remoteStatement.addBatch(sql);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void clearBatch() throws SQLException {
		try {
			remoteStatement.clearBatch();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int[] executeBatch() throws SQLException {
		try {
			return remoteStatement.executeBatch();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void cancel() throws SQLException {
		try {
			remoteStatement.cancel();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getMaxRows() throws SQLException {
		try {
			return remoteStatement.getMaxRows();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void setMaxRows(int max) throws SQLException {
		try {
			remoteStatement.setMaxRows(max);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getMaxFieldSize() throws SQLException {
		try {
			return remoteStatement.getMaxFieldSize();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void setMaxFieldSize(int max) throws SQLException {
		try {
			remoteStatement.setMaxFieldSize(max);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getQueryTimeout() throws SQLException {
		try {
			return remoteStatement.getQueryTimeout();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			remoteStatement.setQueryTimeout(seconds);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getFetchSize() throws SQLException {
		try {
			return remoteStatement.getFetchSize();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void setFetchSize(int rows) throws SQLException {
		try {
			remoteStatement.setFetchSize(rows);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getFetchDirection() throws SQLException {
		try {
			return remoteStatement.getFetchDirection();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void setFetchDirection(int direction) throws SQLException {
		try {
			remoteStatement.setFetchDirection(direction);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return remoteStatement.getWarnings();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			remoteStatement.clearWarnings();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			remoteStatement.setEscapeProcessing(enable);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public void setCursorName(String name) throws SQLException {
		try {
			remoteStatement.setCursorName(name);
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getResultSetConcurrency() throws SQLException {
		try {
			return remoteStatement.getResultSetConcurrency();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getResultSetType() throws SQLException {
		try {
			return remoteStatement.getResultSetType();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public int getResultSetHoldability() throws SQLException {
		try {
			return remoteStatement.getResultSetHoldability();
		}
		catch (RemoteException e) {
			throw remoteError(e);
		}
	}

	public boolean getMoreResults(int current) throws SQLException {
		return getMoreResults();
	}

	/**
	 * The keys come with the statement's generated keys; the columns are not sent.
	 */
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		return executeUpdate(sql);
	}

	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return executeUpdate(sql);
	}

	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return executeUpdate(sql);
	}

	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		return execute(sql);
	}

	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return execute(sql);
	}

	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return execute(sql);
	}

	public void setPoolable(boolean poolable) throws SQLException {
	}

	public boolean isPoolable() throws SQLException {
		return false;
	}

	public void closeOnCompletion() throws SQLException {
		throw new SQLFeatureNotSupportedException("closeOnCompletion");
	}

	public boolean isCloseOnCompletion() throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SQLState.SQLException("Not a wrapper for " + iface.getName(), 139299);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
