/*
 * Concrete connections extend this class for shared connection handling. It stores the
 * constructor's Properties and keeps a closed flag, which checkOpen turns into an SQLException. It
 * also keeps client info in a Properties object of its own. Subclasses decide when the connection
 * closes and implement isClosed, which isValid relies on. The JDBC 4 factory methods all refuse,
 * and unwrap only ever returns this object.
 */
package com.valsalia.sql.common;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.SQLState;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;

/**
 * The base infrastructure for a connection.<br/>
 */
public abstract class BaseConnection extends ConnectionContext {
	
	/**
	 * The settings and ConnectionProperties go to ConnectionContext. The Properties reference is
	 * stored as is, so later changes by the caller show through getProperties.
	 */
	protected BaseConnection(CacheSettings conn,Properties prop,
						ConnectionProperties cp){
		super(conn,cp);
		properties = prop;
	}
	
	/**
	 * Protected so subclasses can mark the connection closed; checkOpen reads it, while isValid
	 * goes through isClosed instead.
	 */
	protected boolean closed = false;
	
	/**
	 * Call at the start of any operation that needs a live connection; once closed is true it
	 * throws the SQLState error with code 32771.
	 */
	public void checkOpen()throws SQLException{
		if(closed){
			throw SQLState.SQLException("This connection is already closed.",
				32771);
		}
	}
	
	protected Properties getProperties(){return properties;}
	
	private Properties properties = null;

	// JDBC 4, as far as the connections of the remote client have it

	public Clob createClob() throws SQLException {
		// Each of the six factory methods throws SQLFeatureNotSupportedException carrying its own
		// name as the message.
		throw new SQLFeatureNotSupportedException("createClob");
	}

	public Blob createBlob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createBlob");
	}

	public NClob createNClob() throws SQLException {
		throw new SQLFeatureNotSupportedException("createNClob");
	}

	public SQLXML createSQLXML() throws SQLException {
		throw new SQLFeatureNotSupportedException("createSQLXML");
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw new SQLFeatureNotSupportedException("createArrayOf");
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw new SQLFeatureNotSupportedException("createStruct");
	}

	/**
	 * @return false once the connection is closed
	 */
	public boolean isValid(int timeout) throws SQLException {
		// The timeout is ignored; an SQLException from isClosed is reported as invalid instead of
		// being thrown.
		try {
			return !isClosed();
		}
		catch (SQLException e) {
			return false;
		}
	}

	public abstract boolean isClosed() throws SQLException;

	private final Properties clientInfo = new Properties();

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// Properties extends Hashtable, which rejects null values, so a null value removes the
		// entry instead.
		if (value == null) {
			clientInfo.remove(name);
		} else {
			clientInfo.setProperty(name, value);
		}
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		clientInfo.clear();
		clientInfo.putAll(properties);
	}

	public String getClientInfo(String name) throws SQLException {
		return clientInfo.getProperty(name);
	}

	public Properties getClientInfo() throws SQLException {
		// A copy is returned so callers cannot change the stored client info through the result.
		return (Properties) clientInfo.clone();
	}

	/**
	 * File databases have no schemas: the schema is ignored.
	 */
	public void setSchema(String schema) throws SQLException {
	}

	public String getSchema() throws SQLException {
		return null;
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
