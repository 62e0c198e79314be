/*
 * Wraps a JDBC Connection so that the owning Database hears about its errors and can track its
 * lifetime. Most methods get the driver connection through getDelegate, forward the call, and on
 * SQLException first report it with handleError and then rethrow it to the caller. Statements,
 * prepared and callable statements, and metadata come back inside their own wrapper classes, which
 * receive this wrapper so they stay tied to it. Scalar values and JDBC 4 objects such as Blob,
 * Clob or Array are returned as the driver gives them. Closing rolls back open work when
 * auto-commit is off, then closes the driver connection and clears the delegate, so any later
 * forwarded call fails.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.Properties;
import java.sql.Struct;
import java.sql.SQLXML;
import java.sql.SQLClientInfoException;
import java.sql.NClob;
import java.sql.Clob;
import java.sql.Blob;
import java.sql.Array;

/**
 *<p>ConnectionWrapper.java : A connection delegator.</p>
 *
 */
class ConnectionWrapper implements Connection {
	
	/** Wrapped connection. */
	private Connection delegate = null ;
	
    /** Whether this connection has been closed. */
    protected boolean closed = false ;
	
    /** The owner of this connection. */
    private Database owner = null ; 
    
    /**
     * Let owner know the error that it incurred.
     * @param e
     */
    protected void handleError ( SQLException e ) {
        // A null owner is allowed; errors are then not reported anywhere and only reach the caller
        // through the rethrow. doClose also calls this with null, so a null argument is a normal
        // value here and is passed on to the owner as is.
        if ( owner != null )
            owner.handleError( e );
    }   
    
    /**
     * Get the wrapped connection.
     *@return is not null
	 * @exception SQLException
     */
    synchronized protected Connection getDelegate () throws SQLException {
        // delegate is null only after doClose has closed the driver connection, so this is the
        // single point where use after close is detected; every forwarding method goes through it
        // and fails with this exception. It synchronizes on this, the same monitor as close, so it
        // never sees a half-finished close.
        if ( delegate == null ) 
            throw SQLState.SQLException( "Try to use a closed connection.", 32768 );
        return delegate ;
    }    
    
	/** 
	 * Constructor. 
	 */
	public ConnectionWrapper ( Database owner, Connection delegate ) {
	    this.owner = owner ;
		this.delegate = delegate ;
	}
	
    /* (non-Javadoc).
     * @see java.sql.Connection#close()
     */
    synchronized public void close () throws SQLException {
        // The public close always passes true, so closing through this method also sends the null
        // notification to the owner once the driver connection is closed.
        doClose( true );
    }
    
    /**
     * Close this connection, rolling back uncommitted work first.
     */
    protected void doClose ( boolean closingThreadPool ) throws SQLException {
        // The closed flag, not the delegate, guards re-entry, so a second close or a close from
        // finalize returns at once without touching the driver.
        if ( closed ) return ;
        try {
            try {
                // Uncommitted work is rolled back before closing only when auto-commit is off. A
                // failure in getAutoCommit or rollback is reported and swallowed here so the
                // driver connection still gets closed. Both methods also call handleError
                // themselves before rethrowing, so the owner receives that exception twice.
                if ( ! getAutoCommit() ) rollback ();
            } 
            catch ( SQLException e ) { 
                handleError ( e );
            }
            // If the driver close throws, the exception leaves this method before the owner
            // notification and before the delegate is cleared. The finally block still marks the
            // wrapper closed, so a later close returns at once.
            getDelegate().close();
            // Notifies the owner with a null exception rather than an error, and only after the
            // driver close succeeded and only when closingThreadPool is true.
            if ( closingThreadPool ) handleError(  null );
            delegate = null ;
        } 
        finally {
            // Placed in finally so that isClosed reports true even when the driver close failed.
            closed = true ;
        }
    }   
    
    
    /** 
     * Finalize.
     */
    protected void finalize() {
        try {
            // Runs close on garbage collection, which also sends the owner notification; any
            // SQLException is dropped because finalize cannot usefully report it.
            close();
        } 
        catch (SQLException e) { }
    }

	/* (non-Javadoc).
	 * @see java.sql.Connection#clearWarnings()
	 */
	public void clearWarnings() throws SQLException {  
		try {
			getDelegate().clearWarnings();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}

	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#commit()
	 */
	public void commit() throws SQLException {
		try {
			getDelegate().commit();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#createStatement()
	 */
	public Statement createStatement() throws SQLException {
		try {
			Statement s = getDelegate().createStatement() ;
			// A null from the driver is passed on as null instead of being wrapped. A non-null
			// statement is wrapped with this wrapper so it can refer back to the connection that
			// created it.
			return s == null ? (Statement) null : new StatementWrapper( s, this );
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareStatement(java.lang.String)
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			PreparedStatement ps = getDelegate().prepareStatement(sql) ;
			// Same null handling as createStatement; the prepared statement is wrapped and bound
			// to this wrapper.
			return ( ps == null ? null : new PreparedStatementWrapper( ps, this ) );
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#getAutoCommit()
	 */
	public boolean getAutoCommit() throws SQLException {
		try {
			return getDelegate().getAutoCommit();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#getCatalog()
	 */
	public String getCatalog() throws SQLException {
		try {
			return getDelegate().getCatalog();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#getMetaData()
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			DatabaseMetaData md = getDelegate().getMetaData();
			// Metadata is wrapped with this wrapper too, so metadata objects stay linked to this
			// connection instead of the raw driver connection.
			return md == null ? null : new DatabaseMetaDataWrapper( md, this );
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#getTransactionIsolation()
	 */
	public int getTransactionIsolation() throws SQLException {
		try {
			return getDelegate().getTransactionIsolation();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#getWarnings()
	 */
	public SQLWarning getWarnings() throws SQLException {
		try {
			return getDelegate().getWarnings();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#isClosed()
	 */
	public boolean isClosed() throws SQLException {
		// Reports only the wrapper's own flag and never asks the driver, so it does not throw
		// after close. A driver connection that was closed some other way still reads as open
		// here.
		return closed ;
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#isReadOnly()
	 */
	public boolean isReadOnly() throws SQLException {
		try {
			return getDelegate().isReadOnly();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#nativeSQL(java.lang.String)
	 */
	public String nativeSQL(String sql) throws SQLException {
		try {
			return getDelegate().nativeSQL(sql);
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareCall(java.lang.String)
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			CallableStatement cs = getDelegate().prepareCall(sql);
			// Callable statements follow the same rule: null stays null, anything else is wrapped
			// and bound to this wrapper.
			return cs == null ? null : new CallableStatementWrapper( cs, this );
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#rollback()
	 */
	public void rollback() throws SQLException {
		try {
			getDelegate().rollback();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#setAutoCommit(boolean)
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			getDelegate().setAutoCommit(autoCommit);
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#setCatalog(java.lang.String)
	 */
	public void setCatalog(String catalog) throws SQLException {
		try {
			getDelegate().setCatalog(catalog);
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#setReadOnly(boolean)
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			getDelegate().setReadOnly(readOnly);
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#setTransactionIsolation(int)
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		try {
			getDelegate().setTransactionIsolation(level);
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#getTypeMap()
	 */
	public Map getTypeMap() throws SQLException {
		// Uses the raw Map type, as in the interface signature, and returns the driver's map
		// without wrapping or copying it here.
		try {
			return getDelegate().getTypeMap();
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#setTypeMap(Map map)
	 */
	public void setTypeMap(Map map) throws SQLException {
		try {
			getDelegate().setTypeMap(map);
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#createStatement(int, int)
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
	throws SQLException {
		try {
			Statement s = getDelegate().createStatement(resultSetType, resultSetConcurrency) ;
			return ( s == null ? null : new StatementWrapper( s, this ) );
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareCall(java.lang.String, int, int)
	 */
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			CallableStatement cs = getDelegate().prepareCall( sql, resultSetType, resultSetConcurrency );
			return cs == null ? null : new CallableStatementWrapper( cs, this );
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int, int)
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			PreparedStatement ps = getDelegate().prepareStatement(sql, resultSetType , resultSetConcurrency) ;
			return ( ps == null ? null : new PreparedStatementWrapper( ps, this ) );
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
    
	/* (non-Javadoc).
	 * @see java.sql.Connection#setHoldability(int holdability)
	 */
	public void setHoldability(int holdability) throws SQLException {
        try {
            getDelegate().setHoldability(holdability);
        } catch (SQLException e) {
            handleError(e);
            throw e ;
        }
	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#getHoldability()
	 */
	public int getHoldability() throws SQLException {
        try {
            return getDelegate().getHoldability();
        } catch (SQLException e) {
            handleError(e);
            throw e ;
        }
	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#setSavepoint()
	 */
	public Savepoint setSavepoint() throws SQLException {
        try {
            return getDelegate().setSavepoint();
        } catch (SQLException e) {
            handleError(e);
            throw e ;
        }
	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#setSavepoint(java.lang.String)
	 */
	public Savepoint setSavepoint(String name) throws SQLException {
        try {
            return getDelegate().setSavepoint(name);
        } catch (SQLException e) {
            handleError(e);
            throw e ;
        }
	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#rollback(java.sql.Savepoint)
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
        try {
            getDelegate().rollback(savepoint);
        } catch (SQLException e) {
            handleError(e);
            throw e ;
        }

	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        try {
            getDelegate().releaseSavepoint(savepoint);
        } catch (SQLException e) {
            handleError(e);
            throw e ;
        }
	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		try {
			Statement s = getDelegate().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability) ;
			return ( s == null ? null : new StatementWrapper( s, this) );
		} catch (SQLException e) {
			handleError(e);
			throw e ;
		}
	}
	
	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int paramInt3, int paramInt4, int paramInt5)
	 */
	public PreparedStatement prepareStatement(String paramString, int paramInt3, int paramInt4, int paramInt5) throws SQLException {
		try {
			PreparedStatement ps = getDelegate().prepareStatement(paramString, paramInt3, paramInt4, paramInt5) ;
			return ( ps == null ? null : new PreparedStatementWrapper( ps, this ) );
		} catch (SQLException e) {
			handleError( e );
			throw e ;
		}
	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareCall(java.lang.String, int paramInt3, int paramInt4, int paramInt5)
	 */
	public CallableStatement prepareCall(String paramString, int paramInt3, int paramInt4, int paramInt5) throws SQLException {
		try {
			CallableStatement cs = getDelegate().prepareCall(paramString, paramInt3, paramInt4, paramInt5);
			return cs == null ? null : new CallableStatementWrapper( cs, this );
		} catch (SQLException e) {
			handleError( e );
			throw e ;
		}
	 }

	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int paramInt)
	 */
	public PreparedStatement prepareStatement(String paramString, int paramInt) throws SQLException {
		try {
			PreparedStatement ps = getDelegate().prepareStatement( paramString, paramInt );
			return ps == null ? null : new PreparedStatementWrapper( ps, this );
		} catch (SQLException e ) {
			handleError( e );
			throw e ;
		}
	 }

	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareStatement(java.lang.String, int[] paramArrayOfint)
	 */
	public PreparedStatement prepareStatement(String paramString, int[] paramArrayOfint) throws SQLException {
		try {
			PreparedStatement ps = getDelegate().prepareStatement( paramString, paramArrayOfint );
			return ( ps == null ? null : new PreparedStatementWrapper( ps, this) );
		} catch (SQLException e ) {
			handleError( e );
			throw e ;
		}
	}

	/* (non-Javadoc).
	 * @see java.sql.Connection#prepareStatement(java.lang.String, java.lang.String[] paramArrayOfString)
	 */
	public PreparedStatement prepareStatement(String paramString, String[] paramArrayOfString) throws SQLException {
		try {
			PreparedStatement ps = getDelegate().prepareStatement( paramString, paramArrayOfString );
			return ( ps == null ? null : new PreparedStatementWrapper( ps, this ) );
		} catch (SQLException e ) {
			handleError( e );
			throw e ;
		}
	 }

	// JDBC 4

	public void abort(Executor x) throws SQLException {
		try {
			// The abort goes straight to the driver. Neither the closed flag nor the delegate
			// changes, so isClosed keeps returning false and later calls still reach the aborted
			// driver connection.
			getDelegate().abort(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Array createArrayOf(String x1, Object[] x2) throws SQLException {
		try {
			// The JDBC 4 factory methods from here on return driver objects unwrapped, unlike
			// statements and metadata.
			return getDelegate().createArrayOf(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Blob createBlob() throws SQLException {
		try {
			return getDelegate().createBlob();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Clob createClob() throws SQLException {
		try {
			return getDelegate().createClob();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public NClob createNClob() throws SQLException {
		try {
			return getDelegate().createNClob();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public SQLXML createSQLXML() throws SQLException {
		try {
			return getDelegate().createSQLXML();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Struct createStruct(String x1, Object[] x2) throws SQLException {
		try {
			return getDelegate().createStruct(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Properties getClientInfo() throws SQLException {
		try {
			return getDelegate().getClientInfo();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getClientInfo(String x) throws SQLException {
		try {
			return getDelegate().getClientInfo(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int getNetworkTimeout() throws SQLException {
		try {
			return getDelegate().getNetworkTimeout();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getSchema() throws SQLException {
		try {
			return getDelegate().getSchema();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * After close, getDelegate throws, so this reports the closed-connection exception to the
	 * owner and rethrows it instead of returning false.
	 */
	public boolean isValid(int x) throws SQLException {
		try {
			return getDelegate().isValid(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isWrapperFor(Class<?> x) throws SQLException {
		// Checks this wrapper's own type first. For example, isWrapperFor(Connection.class)
		// returns true without touching the driver, even after close. Only other types are
		// forwarded to the driver.
		if (x.isInstance(this)) {
			return true;
		}
		try {
			return getDelegate().isWrapperFor(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The signature allows only SQLClientInfoException, so a driver SQLClientInfoException is
	 * reported and rethrown as is. Any other SQLException, such as the one getDelegate throws
	 * after close, must be converted in the next catch.
	 */
	public void setClientInfo(String x1, String x2) throws SQLClientInfoException {
		try {
			getDelegate().setClientInfo(x1, x2);
		} catch (SQLClientInfoException e) {
			handleError(e);
			throw e;
		} catch (SQLException e) {
			// a closed connection
			handleError(e);
			// Keeps the message, SQL state, vendor code and cause, and passes a null map of failed
			// properties because the original exception carries none.
			throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
		}
	}

	/**
	 * Same exception handling as the two-argument setClientInfo, applied to a whole Properties
	 * object.
	 */
	public void setClientInfo(Properties x) throws SQLClientInfoException {
		try {
			getDelegate().setClientInfo(x);
		} catch (SQLClientInfoException e) {
			handleError(e);
			throw e;
		} catch (SQLException e) {
			// a closed connection
			handleError(e);
			throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
		}
	}

	/**
	 * The executor and timeout are passed to the driver unchanged. This wrapper adds no timeout
	 * handling of its own.
	 */
	public void setNetworkTimeout(Executor x1, int x2) throws SQLException {
		try {
			getDelegate().setNetworkTimeout(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setSchema(String x) throws SQLException {
		try {
			getDelegate().setSchema(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * If the requested type matches this wrapper, for example Connection.class, the wrapper itself
	 * is returned, not the raw driver connection. Only other types are unwrapped from the driver,
	 * and that path fails after close.
	 */
	public <T> T unwrap(Class<T> x) throws SQLException {
		if (x.isInstance(this)) {
			return x.cast(this);
		}
		try {
			return getDelegate().unwrap(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}
}
