/*
 * Wraps an RmiConnection as a JDBC Connection: each call is forwarded to the remote object, and
 * any RemoteException is rethrown as an SQLException that SQLState builds from the exception's
 * text and the code 655616. Calls that create statements or fetch metadata wrap the remote result
 * in a local wrapper class and pass this handle to its constructor. Scalar values, warnings, type
 * maps and savepoints come back exactly as the remote side returns them. The closed flag is shared
 * by close, isClosed, finalize and abort, and it decides whether the inherited transactionListener
 * is told about closing.
 */
package com.valsalia.sql.remote;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.BaseConnection;
import com.valsalia.sql.common.ConnectionProperties;

import java.rmi.RemoteException;
import java.util.concurrent.Executor;
import java.util.Properties;
import java.sql.SQLClientInfoException;
import java.sql.Struct;
import java.sql.Clob;
import java.sql.Blob;
import java.sql.Array;
import java.sql.SQLXML;
import java.sql.NClob;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;
import java.util.Vector;

/**
 * Connection that forwards every call to a remote connection and reports
 * remote failures as SQLExceptions.
 */
public class RemoteConnectionHandle extends BaseConnection implements
		Connection {

	/**
	 * The remote peer that receives every forwarded call. It is set by the constructor and cleared
	 * only in finalize, after close has had its chance to use it.
	 */
	private RmiConnection connection = null;
	/**
	 * Set to true by close, or by isClosed when the remote side reports closed. Nothing resets it,
	 * so once it is true the remote close state is no longer queried.
	 */
	private boolean closed = false;

	private int holdState = ResultSet.HOLD_CURSORS_OVER_COMMIT;

	public void doNothing(Vector commands) {
	}

	/**
	 * The caller supplies the remote connection, the settings and the properties. The settings go
	 * to BaseConnection both as the object itself and as its beyondMaximumFileSizeState field.
	 */
	public RemoteConnectionHandle(RmiConnection connection,
			CacheSettings connectionInfo,
			ConnectionProperties connectionProperties) {
		// This must stay the first statement, so the base class is built before the remote
		// reference is stored.
		super(connectionInfo, connectionInfo.beyondMaximumFileSizeState,
				connectionProperties);
		this.connection = connection;
	}

	/**
	 * Every createStatement overload wraps its result in AbstractRemotePreparedBase. The wrapper
	 * receives this handle along with the remote statement.
	 */
	public Statement createStatement() throws SQLException {
		try {
			return new AbstractRemotePreparedBase(this,
					connection.createStatement());
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * The remote statement is wrapped in RemotePreparedStatement2, as in every prepareStatement
	 * overload. prepareCall uses RemoteCallableStatement2 in the same way.
	 */
	public PreparedStatement prepareStatement(String string) throws SQLException {
		try {
			return new RemotePreparedStatement2(this, connection
					.prepareStatement(string));
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			return new RemoteCallableStatement2(this, connection
					.prepareCall(sql));
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public String nativeSQL(String sql) throws SQLException {
		try {
			return connection.nativeSQL(sql);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * There is no local copy of the auto-commit mode, so getAutoCommit always asks the remote side
	 * and sees any change made there.
	 */
	public void setAutoCommit(boolean autocommit) throws SQLException {
		try {
			connection.setAutoCommit(autocommit);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean getAutoCommit() throws SQLException {
		try {
			return connection.getAutoCommit();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void commit() throws SQLException {
		try {
			connection.commit();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void rollback() throws SQLException {
		try {
			connection.rollback();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * Idempotent: closed is set before the remote call, so a repeat call returns at once even when
	 * the first remote close threw. The finally block notifies transactionListener with code 201
	 * whether or not the remote close succeeded, and the handler already sees this handle as
	 * closed.
	 */
	public void close() throws SQLException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			connection.close();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		} finally {
			// The listener may be absent. With none set, close only sets the flag and calls the
			// remote close.
			if (transactionListener != null) {
				transactionListener.doTransaction(201, this);
			}
		}
	}

	/**
	 * close runs here, so a handle dropped without an explicit close still closes the remote
	 * connection and notifies the listener. Any SQLException is swallowed, because finalize has no
	 * caller to report it to. If close already ran, the flag makes that call return at once.
	 */
	protected void finalize() {
		try {
			close();
		} catch (SQLException ex) {
		}
		// The reference is cleared only after close, since close still needs it.
		this.connection = null;
	}

	/**
	 * Once closed is true, the remote side is never asked again. If the remote connection reports
	 * closed, the handle latches that and notifies transactionListener with 201, as close() does. A
	 * later close() then returns without calling the remote connection or notifying a second time.
	 */
	public boolean isClosed() throws SQLException {
		try {
			if (!closed) {
				closed = connection.isClosed();
				if (closed && transactionListener != null) {
					transactionListener.doTransaction(201, this);
				}
			}
			return closed;
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * Metadata is wrapped in RemoteDatabaseMetaData2 with this handle, like statements, rather
	 * than returned as the bare remote object.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			return new RemoteDatabaseMetaData2(this, connection.getMetaData());
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			connection.setReadOnly(readOnly);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public boolean isReadOnly() throws SQLException {
		try {
			return connection.isReadOnly();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		try {
			connection.setCatalog(catalog);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public String getCatalog() throws SQLException {
		try {
			return connection.getCatalog();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * The isolation level is forwarded unchanged and is not checked here. For example, an
	 * out-of-range value reaches the remote side as given.
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		try {
			connection.setTransactionIsolation(level);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public int getTransactionIsolation() throws SQLException {
		try {
			return connection.getTransactionIsolation();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return connection.getWarnings();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			connection.clearWarnings();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * The raw Map from the remote call is returned with no copy or wrapper made here.
	 */
	public Map getTypeMap() throws SQLException {
		try {
			return connection.getTypeMap();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void setTypeMap(Map map) throws SQLException {
		try {
			connection.setTypeMap(map);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * The result set type and concurrency pass through unchanged; no check is made on them here.
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			return new RemotePreparedStatement2(this, connection
					.prepareStatement(sql, resultSetType, resultSetConcurrency));
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		try {
			return new AbstractRemotePreparedBase(this, connection
					.createStatement(resultSetType, resultSetConcurrency));
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			return new RemoteCallableStatement2(this, connection
					.prepareCall(sql, resultSetType, resultSetConcurrency));
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		try {
			connection.setHoldability(holdability);
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public int getHoldability() throws SQLException {
		try {
			return connection.getHoldability();
		} catch (RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	/**
	 * The Savepoint object from the remote call is returned directly. rollback(Savepoint) and
	 * releaseSavepoint later send such an object back unchanged.
	 */
	public Savepoint setSavepoint() throws SQLException {
		try {
			return connection.setSavepoint();
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return connection.setSavepoint(name);
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		try {
			connection.rollback(savepoint);
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			connection.releaseSavepoint(savepoint);
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	/**
	 * This overload also forwards the holdability. The three-argument prepareStatement and
	 * prepareCall overloads below forward it in the same way.
	 */
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return new AbstractRemotePreparedBase(this, connection
					.createStatement(resultSetType, resultSetConcurrency,
							resultSetHoldability));
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return new RemotePreparedStatement2(this, connection
					.prepareStatement(sql, resultSetType, resultSetConcurrency,
							resultSetHoldability));
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			return new RemoteCallableStatement2(this, connection.prepareCall(
					sql, resultSetType, resultSetConcurrency,
					resultSetHoldability));
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		try {
			return new RemotePreparedStatement2(this, connection
					.prepareStatement(sql, autoGeneratedKeys));
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	/**
	 * The columnIndexes array is handed straight to the remote call, and so is columnNames in the
	 * next overload.
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		try {
			return new RemotePreparedStatement2(this, connection
					.prepareStatement(sql, columnIndexes));
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		try {
			return new RemotePreparedStatement2(this, connection
					.prepareStatement(sql, columnNames));
		} catch (RemoteException ex) {
			throw SQLState.SQLException(ex.toString(), 655616);
		}
	}

	/**
	 * @return the settings of the URL the connection was made with
	 */
	CacheSettings getDescriptor() {
		// The method is package-private, so only classes in this package can read the settings
		// that BaseConnection holds.
		return props;
	}

	// JDBC 4

	public void abort(Executor executor) throws SQLException {
		// The executor is ignored, so aborting is a synchronous close on the calling thread. It
		// shares close's flag check, remote call and listener notification, and a remote failure
		// surfaces here as an SQLException.
		close();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		// This always throws, whatever the executor or milliseconds are, so no timeout can be set
		// through this handle.
		throw new SQLFeatureNotSupportedException("setNetworkTimeout");
	}

	public int getNetworkTimeout() throws SQLException {
		// It returns 0, which JDBC defines as no network timeout. This matches setNetworkTimeout,
		// which never sets one.
		return 0;
	}

}
