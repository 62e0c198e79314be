/*
 * Implements a JDBC Connection whose operations are forwarded through a RemoteProtocol to a
 * server. It keeps local copies of auto-commit, read-only, catalog, isolation and holdability, and
 * their setters send a request only when the value changes. The protocol creates each statement,
 * and the statement is then tracked in a list of weak references so close can shut down those
 * still reachable without keeping the others alive. The protected fetch methods serve metadata
 * lookups by passing their arguments straight to the protocol and returning its ObjectList
 * unchanged. RemoteProtocol.connect builds an instance once its handshake is done.
 */
package com.valsalia.sql.remote;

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
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.sql.common.BaseConnection;
import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.common.SavepointFactory;

import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RemoteConnection extends BaseConnection implements Connection
{
	/**
	 * Carries connection-level requests; each statement created through it gets its own protocol
	 * instance, attached to the same underlying connection.
	 */
	protected RemoteProtocol remote;
	protected int queryTimeout = 1000;
	private boolean autoCommit = true;
	/**
	 * Built on the first getMetaData call and reused after that; transient, so it is left out when
	 * the connection is serialized.
	 */
	private transient DatabaseMetaData metaData = null;
	private boolean readOnly = false;
	private String catalog = null;
	/**
	 * Local mirror of the server setting; setTransactionIsolation sends a request only when the
	 * new level differs from this cached value.
	 */
	private int transactionIsolation = TRANSACTION_READ_UNCOMMITTED;
	private Map typeMap = null;
	private static final int defaultStatementCache = 32;
	/**
	 * Holds WeakReference wrappers rather than statements; register, unregister and close all lock
	 * on this list.
	 */
	private ObjectList statements = new ObjectList(10);
	private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT; //默认结果集关闭游标
	protected CacheSettings getDescriptor()
	{
		return props;
	}
	
	  public void handleVector(Vector v) {
	  }
	
	private void applyTimeout(int timeout){
	      props.timeout = timeout;
		  queryTimeout =timeout+200;
	}
	/**
	 * No server call happens here; the case option comes from the descriptor and goes to the base
	 * class with the properties.
	 */
	public RemoteConnection (RemoteProtocol protocol, CacheSettings descriptor, ConnectionProperties connProperties) throws SQLException
	{
		super(descriptor, descriptor.caseOption, connProperties);
		remote = protocol;
	}

	public CallableStatement prepareCall (String sql) throws SQLException
	{
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY,
           ResultSet.CONCUR_READ_ONLY);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
                    int resultSetConcurrency) throws SQLException
	{
		return prepareCall(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * The shorter overloads all end here with forward-only, read-only and close-at-commit
	 * defaults; the statement is registered so close can reach it later.
	 */
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		checkOpen();
		CallableStatement st = remote
				.prepareCall(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		registerStatement(st);
		return st;
	}

	public String nativeSQL (String sql) throws SQLException
	{
		return sql;
	}

	/**
	 * checkOpen runs only when the value changes, so repeating the current value on a closed
	 * connection returns quietly; the field is set before the remote call, so a failing call
	 * leaves the new value cached.
	 */
	public void setAutoCommit (boolean autoCommit) throws SQLException
	{
		if (this.autoCommit != autoCommit)
		{
			checkOpen();
			this.autoCommit = autoCommit;
			remote.setAutoCommit(autoCommit);
		}
	}
	
	public boolean getAutoCommit () throws SQLException
	{
		return autoCommit;
	}

	public void commit () throws SQLException
	{
		remote.commit();
	}

	
	public void rollback () throws SQLException
	{
		remote.rollback();
	}

	
	public void close () throws SQLException
	{
		// The flag is set first, so a second call, whether nested or after failures, does nothing.
		if (!closed )
		{
			closed = true;
			SQLException deferred = null;
			synchronized (statements)
			{
				// Walking backwards lets removeElementAt(i) shrink the list without skipping
				// entries, so statements close newest first.
				for (int i=statements.size()-1; i>=0; i--)
				{
					Statement st = (Statement)((WeakReference)statements.elementAt(i)).get();
					// The entry is removed before st.close(), so a statement that unregisters
					// itself while closing finds nothing; the monitor is re-entrant, so that
					// nested call does not block. A null referent means the statement was already
					// collected, and its entry is just dropped.
					statements.removeElementAt(i);
					if (st != null)
					{
						try
						{
							st.close();
						}
						catch (SQLException ex)
						{
							// Each failure links the earlier one behind it: if statements C then A
							// fail, the thrown exception is A's, with C's chained as its next
							// exception.
							ex.setNextException(deferred);
							deferred = ex;
						}
					}
				}
			}
			// The remote side is closed and the listener notified even when statements failed; the
			// collected exception is thrown only afterwards.
			remote.close();
			if (transactionListener != null) doTransaction(201, this);
			if (deferred != null) 
				throw deferred;
		}
	}
	protected void finalize()
	{
		// Any SQLException from close is swallowed, and the references are dropped either way.
		try
		{
			close();
		}
		catch (SQLException e)
		{
		}
		metaData = null;
		statements = null;
		remote = null;
	}

	
	public boolean isClosed () throws SQLException
	{
		// The server is asked only while the local flag is false; once closed, later calls return
		// true without a round trip and without notifying the listener again.
		if (!closed)
		{
			closed = remote.fetchClosed();
			if (closed && transactionListener != null) transactionListener.doTransaction(201, this);
		} 
		return closed;
	}

	public DatabaseMetaData getMetaData () throws SQLException
	{
		checkOpen();
		// Lazily created once per connection with the descriptor's database name.
		if (metaData == null)
		{ //it should not be serialize
			metaData = new RemoteDatabaseMetaData(this, props.databaseName);
		}
		return metaData;
	}

	public void setReadOnly (boolean readOnly) throws SQLException
	{
		if (this.readOnly != readOnly)
		{
		  this.readOnly = readOnly;
		  remote.setReadOnly(readOnly);
		}
	}

	public boolean isReadOnly () throws SQLException
	{
		return readOnly;
	}

	public void setCatalog (String catalog) throws SQLException
	{
		if (this.catalog != catalog)
		{
			checkOpen();
			this.catalog = catalog;
			remote.setCatalog(catalog);
		}
	}

	public String getCatalog () throws SQLException
	{
		return catalog;
	}

	public void setTransactionIsolation (int level) throws SQLException
	{
	   if (transactionIsolation !=level)
		{
		   transactionIsolation =level;
		   remote.setTransactionIsolation(level);
		}
	}

	public int getTransactionIsolation () throws SQLException
	{
		return transactionIsolation;
	}

	public SQLWarning getWarnings () throws SQLException
	{
		return remote.fetchWarnings();
	}

	public void clearWarnings () throws SQLException
	{
		remote.clearRemoteWarnings();
	}

	public Statement createStatement() throws SQLException
	{
		return createStatement(ResultSet.TYPE_FORWARD_ONLY,
						 ResultSet.CONCUR_READ_ONLY);
	}

	
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException
	{
		return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public Statement createStatement(int resultSetType,
													int resultSetConcurrency, int resultSetHoldability)
												throws SQLException{
		checkOpen();
		Statement st = remote.createStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
		registerStatement(st);
		return st;
	}
	

	
	public PreparedStatement prepareStatement (String sql) throws SQLException
	{
		return prepareStatement(sql, 
														 ResultSet.TYPE_FORWARD_ONLY,
														 ResultSet.CONCUR_READ_ONLY);
	}

	
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException
	{
		return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException
	{
		checkOpen();
		PreparedStatement st = remote
				.prepareStatement(this, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		registerStatement(st);
		return st;
	}

	public Map getTypeMap () throws SQLException
	{
		// A null map, whether never set or passed to setTypeMap, is replaced by a new empty
		// HashMap on the next call; a map given to setTypeMap is stored and returned as the same
		// object.
		if (typeMap == null)
		{
			typeMap = new HashMap(0);
		} 
		return typeMap;
	}
	
	public void setTypeMap (Map map) throws SQLException
	{
		typeMap = map;
	}
	
	/**
	 * Cloned so that changes made through this connection do not touch the calendar SqlDateUtil
	 * hands out.
	 */
	private final Calendar calendar = (Calendar) SqlDateUtil.getCalendar().clone();

	/**
	 * @return the calendar of the connection, used for dates without a calendar of their own
	 */
	protected Calendar getCalendarInstance() {
		return calendar;
	}

	protected String getDatabaseName() {
		return props.databaseName;
	}
	
	
	private void registerStatement(Statement st)
	{
		synchronized (statements)
		{
		   // A weak reference does not keep the statement alive, so one the caller drops can be
		   // collected before close.
		   WeakReference wr = new WeakReference(st);
		   statements.add(wr);
		}
	}
	/**
	 * List holds WeakReference wrappers, so the wrapper whose referent is the statement is the one
	 * removed.
	 */
	protected void unregisterStatement(Statement st)
	{
		synchronized (statements)
		{
			// Matches by identity on the referent and removes only the first hit from the end of
			// the list.
			for (int i=statements.size()-1; i>=0; i--)
			{
				if (((WeakReference)statements.elementAt(i)).get() == st)
				{
					statements.removeElementAt(i);
					break;
				}
			}
		}
	}

	
	public void setHoldability(int holdability) throws SQLException
	{
		  // Any value other than the two ResultSet constants is rejected before the cached value
		  // or the server changes.
		  if (holdability!= ResultSet.HOLD_CURSORS_OVER_COMMIT && holdability!=ResultSet.CLOSE_CURSORS_AT_COMMIT)
			  throw SQLState.SQLException("Connection.setHoldability(int holdability) only accept ResultSet.HOLD_CURSORS_OVER_COMMIT, or ResultSet.CLOSE_CURSORS_AT_COMMIT",139299);
   	      if (this.holdability != holdability) {
   	    	  this.holdability=holdability;
   	    	  //告诉服务器保持或关闭游标标志
   	    	  remote.setHoldability(holdability);
   	      }
	}

	
	public int getHoldability() throws SQLException
	{
		return holdability;
	}

	
	public Savepoint setSavepoint() throws SQLException
	{
		// The reply is an Object array with an int array at index 0, whose first element is the
		// id, and the name String at index 1.
		Object[] ret=remote.setSavepoint();
		return SavepointFactory.create(((int[])ret[0])[0], (String)ret[1]);
	}

	
	public Savepoint setSavepoint(String name) throws SQLException
	{
		Object[] ret=remote.setSavepoint(name);
		return SavepointFactory.create(((int[])ret[0])[0], (String)ret[1]);
	}

	
	public void rollback(Savepoint savepoint) throws SQLException
	{
		// Both the id and the name are sent, so a savepoint from SavepointFactory carries what the
		// server needs.
		if (savepoint == null)
			throw SQLState.SQLException("savepoint is null",139299);
		remote.rollbackSavepoint(savepoint.getSavepointId(),savepoint.getSavepointName());
	}

	
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		if (savepoint == null)
			throw SQLState.SQLException("savepoint is null",139299);
		remote.releaseSavepoint(savepoint.getSavepointId(),savepoint.getSavepointName());
	}

	
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException
	{
		// Uses the forward-only, read-only defaults, and the cast requires the prepared statement
		// to be a RemoteStatement, otherwise it throws ClassCastException.
		PreparedStatement tmpPreparedStatement= prepareStatement(sql);
		((RemoteStatement)tmpPreparedStatement).setAutoGeneratedKeys(autoGeneratedKeys);
		return  tmpPreparedStatement;
	}

	
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException
	{
		// The column indexes are not forwarded; only RETURN_GENERATED_KEYS is applied to the
		// statement.
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException
	{
		// The column names are not forwarded; only RETURN_GENERATED_KEYS is applied to the
		// statement.
		return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}
	protected String getProductName() {
		// A failing server call is not propagated; a fixed string is returned instead.
		try {
			return remote.fetchProductName();
		} catch (SQLException e) {
			return "HXTT Remote JDBC package";
		}
	}
	/**
	 * @return the server's description of its driver
	 */
	protected String getProductVersion() {
		try {
			// As with getProductName, a failure yields the same fixed string.
			return remote.fetchVersion();
		} catch (SQLException e) {
			return "HXTT Remote JDBC package";
		}
	}
	
	protected ObjectList fetchTables(String catalog,
			String schemaPattern, String tableNamePattern,
			String[] types,String columnNamePattern)
			throws SQLException
	{
		// The metadata fetches below all pass their arguments unchanged, in the same order, and
		// return the protocol's ObjectList.
		return remote.fetchTables(catalog, schemaPattern, tableNamePattern, types,columnNamePattern);
	}
	
	protected ObjectList fetchColumns(String catalog, String schema, String table, String columnNamePattern)
			throws SQLException
	{
		return remote.fetchColumns(catalog, schema,table, columnNamePattern);
	}

	protected ObjectList fetchColumnPrivileges(String catalog, String schemaPattern, String tableNamePattern,  String type)throws SQLException{
		return remote.fetchColumnPrivileges(catalog,schemaPattern,tableNamePattern,type);
	}
	
	protected ObjectList fetchSchemas(String catalog, String schema)throws SQLException{
		return remote.fetchSchemas(catalog, schema);
	}

	protected ObjectList fetchCatalogs()throws SQLException{
		return remote.fetchCatalogs();
	}
	
	protected ObjectList fetchTableTypes() throws SQLException{
		return remote.fetchTableTypes();
	}

	protected ObjectList fetchSchemaRows()throws SQLException{
		return remote.fetchSchemaRows();
	}
	
	
	protected ObjectList fetchIndexInfo(String catalog, String schemaPattern, String tableName,   boolean nullable, boolean transaction) throws SQLException{
		return remote.fetchIndexInfo(catalog,schemaPattern,tableName,nullable,transaction);
	}
	
	protected ObjectList fetchProcedures(String catalog, String scheme,String table)throws SQLException{
		return remote.fetchProcedures(catalog,scheme,table);
	}
	protected ObjectList fetchBestRowIdentifier(String catalog, String schema, String tableName,   int type,  boolean calcStatistics) throws SQLException{
		// Values go positionally, so type lands in the protocol's scope parameter and
		// calcStatistics in nullable.
		return remote.fetchBestRowIdentifier(catalog,schema,tableName,type,calcStatistics);
	}
	
	
	protected ObjectList fetchTablePrivileges(String catalog, String schemaPattern, String tableName)throws SQLException{
		return remote.fetchTablePrivileges(catalog,schemaPattern,tableName);
	}
	protected ObjectList fetchVersionColumns(String catalog, String schemaPattern, String tableName)throws SQLException{
		return remote.fetchVersionColumns(catalog,schemaPattern,tableName);
	}
	protected ObjectList fetchImportedKeys(String catalog, String schemaPattern, String typeNamePattern)throws SQLException{
		return remote.fetchImportedKeys(catalog,schemaPattern,typeNamePattern);
	}
	protected ObjectList fetchExportedKeys(String catalog, String schemaPattern, String columnNamePattern)throws SQLException{
		return remote.fetchExportedKeys(catalog,schemaPattern,columnNamePattern);
	}
	protected ObjectList fetchCrossReference( String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable)throws SQLException{
		return remote.fetchCrossReference(primaryCatalog,primarySchema,primaryTable,foreignCatalog,foreignSchema,foreignTable);
	}
	protected ObjectList fetchUDTs(String catalog, String schema, String table,  int scope[])throws SQLException{
		return remote.fetchUDTs(catalog,schema,table,scope);
	}
    protected ObjectList fetchPrimaryKeys(String catalog,String schemaPattern,String functionNamePattern) throws SQLException{
		return remote.fetchPrimaryKeys(catalog,schemaPattern,functionNamePattern);
	}
    protected ObjectList fetchProcedureColumns(String catalog,String schemaPattern,String typeNamePattern,String attributeNamePattern)throws SQLException{
		return remote.fetchProcedureColumns(catalog,schemaPattern,typeNamePattern,attributeNamePattern);
	}

	// JDBC 4

	public void abort(Executor executor) throws SQLException {
		// The executor is ignored; close runs in the calling thread and throws any statement-close
		// failures.
		close();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		// Sets the timeout on the connection object held by the protocol; statement protocols are
		// attached to that same connection.
		remote.connection.socketTimeout = milliseconds;
	}

	public int getNetworkTimeout() throws SQLException {
		return remote.connection.socketTimeout;
	}

}
