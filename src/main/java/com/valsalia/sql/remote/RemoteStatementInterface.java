package com.valsalia.sql.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A statement in the server of the RMI form (sql.server.RMIStatementServer): the methods of
 * java.sql.Statement, the parameters of a prepared statement as the type codes of
 * RemotePreparedStatement2 (flags, types, values), and the out parameters of a call.
 */
public interface RemoteStatementInterface extends Remote {

	RemoteResultSet3 executeQuery(String sql) throws RemoteException, SQLException;

	int executeUpdate(String sql) throws RemoteException, SQLException;

	boolean execute(String sql) throws RemoteException, SQLException;

	RemoteResultSet3 getResultSet() throws RemoteException, SQLException;

	int getUpdateCount() throws RemoteException, SQLException;

	boolean getMoreResults() throws RemoteException, SQLException;

	RemoteResultSet3 getGeneratedKeys() throws RemoteException, SQLException;

	void addBatch(String sql) throws RemoteException, SQLException;

	void clearBatch() throws RemoteException, SQLException;

	int[] executeBatch() throws RemoteException, SQLException;

	void cancel() throws RemoteException, SQLException;

	void close() throws RemoteException, SQLException;

	int getMaxRows() throws RemoteException, SQLException;

	void setMaxRows(int max) throws RemoteException, SQLException;

	int getMaxFieldSize() throws RemoteException, SQLException;

	void setMaxFieldSize(int max) throws RemoteException, SQLException;

	int getQueryTimeout() throws RemoteException, SQLException;

	void setQueryTimeout(int seconds) throws RemoteException, SQLException;

	int getFetchSize() throws RemoteException, SQLException;

	void setFetchSize(int rows) throws RemoteException, SQLException;

	int getFetchDirection() throws RemoteException, SQLException;

	void setFetchDirection(int direction) throws RemoteException, SQLException;

	SQLWarning getWarnings() throws RemoteException, SQLException;

	void clearWarnings() throws RemoteException, SQLException;

	void setEscapeProcessing(boolean enable) throws RemoteException, SQLException;

	void setCursorName(String name) throws RemoteException, SQLException;

	int getResultSetConcurrency() throws RemoteException, SQLException;

	int getResultSetType() throws RemoteException, SQLException;

	int getResultSetHoldability() throws RemoteException, SQLException;

	void setParameters(byte[] flags, byte[] types, Object[] values) throws RemoteException, SQLException;

	RemoteResultSet3 executeQuery(byte[] flags, byte[] types, Object[] values) throws RemoteException, SQLException;

	int executeUpdate(byte[] flags, byte[] types, Object[] values) throws RemoteException, SQLException;

	boolean execute(byte[] flags, byte[] types, Object[] values) throws RemoteException, SQLException;

	void clearParameters() throws RemoteException, SQLException;

	void addBatch() throws RemoteException, SQLException;

	RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException;

	java.sql.ParameterMetaData getParameterMetaData() throws RemoteException, SQLException;

	void registerOutParameter(int parameterIndex, int sqlType) throws RemoteException, SQLException;

	Object getOutParameter(int parameterIndex) throws RemoteException, SQLException;

	int findParameter(String parameterName) throws RemoteException, SQLException;
}
