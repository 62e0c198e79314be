/*
 * Gives JDBC callable-statement access on top of the remote prepared statement: output values are
 * fetched from the statement's session one at a time and converted when read, and input setters
 * reuse the parent's index-based setters. Every by-name method first turns the name into an index
 * through findParameterIndex and then calls the index overload, so both paths share one conversion
 * route. Each read stores the fetched value in outValue, which wasNull then checks, so wasNull
 * answers only for the most recent get call. Registering an output parameter keeps no SQL type;
 * the getter used decides the conversion.
 */
package com.valsalia.sql.remote;

import java.sql.SQLXML;
import java.sql.RowId;
import java.sql.NClob;
import java.sql.SQLFeatureNotSupportedException;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.CallableStatement;
import java.sql.Ref;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;

public class RemoteCallableStatement extends RemotePreparedStatement implements CallableStatement{
	/**
	 * Last value produced by getOutValue after wrapResult; it is null before any read and after
	 * close, so wasNull reports true in both states.
	 */
	private Object outValue=null;
	
	public RemoteCallableStatement(RemoteProtocol handle,RemoteConnection connection,
			int resultSetType,int resultSetConcurrency,int resultSetHoldability,
			int fetchDirection) throws SQLException{
		// All cursor settings go unchanged to the parent; outValue is the only state this class
		// adds.
		super(handle, connection, resultSetType, resultSetConcurrency,resultSetHoldability,fetchDirection);
	}
	
	public void close() throws SQLException{
		// The cached output value is dropped before the parent closes, so a later wasNull sees
		// null.
		outValue=null;
		super.close();
	}

	/**
	 * checkOpen runs first, so a closed statement fails here before the session is asked; what an
	 * unknown name yields is up to lookupParameterIndex.
	 */
	private int findParameterIndex(String parameterName) throws SQLException{
		checkOpen();
		return session.lookupParameterIndex(parameterName);
	}
	/**
	 * Fetches again on every call with no caching across reads: two getInt calls on one index make
	 * two getOutParameter calls. The result replaces outValue even when it is null, which is what
	 * wasNull relies on.
	 */
	private Object getOutValue(int parameterIndex) throws SQLException{
		checkOpen();
		outValue=wrapResult(session.getOutParameter(parameterIndex));
		return outValue;
	}

	/**
	 * sqlType is not kept; only markParameterSet is called for the index, and the Java type of the
	 * result is chosen later by whichever getter reads it.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException{
		markParameterSet(parameterIndex);
	}
	/**
	 * The scale is dropped and the two-argument overload does the work.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException{
		registerOutParameter(parameterIndex,sqlType);
	}

	/**
	 * Reflects the last getter call on any index, not a chosen parameter: after getString(1)
	 * returned null and then getInt(2) read a non-null value, this returns false.
	 */
	public boolean wasNull() throws SQLException{
		return outValue==null;
	}
	/**
	 * Most getters share one shape: fetch through getOutValue, then hand the value and getUrl() to
	 * a ValueConverter method that does the conversion.
	 */
	public String getString(int parameterIndex) throws SQLException{
		return ValueConverter.toStr(getOutValue(parameterIndex),getUrl());
	}
	public boolean getBoolean(int parameterIndex) throws SQLException{
		// Unlike the other converters, toBoolean is called without getUrl().
		return ValueConverter.toBoolean(getOutValue(parameterIndex));
	}
	public byte getByte(int parameterIndex) throws SQLException{
		return ValueConverter.toByte(getOutValue(parameterIndex),getUrl());
	}
	public short getShort(int parameterIndex) throws SQLException{
		return ValueConverter.toShort(getOutValue(parameterIndex),getUrl());
	}
	public int getInt(int parameterIndex) throws SQLException{
		return ValueConverter.toInt(getOutValue(parameterIndex),getUrl());
	}
	public long getLong(int parameterIndex) throws SQLException{
		return ValueConverter.toLong(getOutValue(parameterIndex),getUrl());
	}
	public float getFloat(int parameterIndex) throws SQLException{
		return ValueConverter.toFloat(getOutValue(parameterIndex),getUrl());
	}
	public double getDouble(int parameterIndex) throws SQLException{
		return ValueConverter.toDouble(getOutValue(parameterIndex),getUrl(),null);
	}
	/**
	 * The caller's scale goes to toScaledBigDecimal; the one-argument getBigDecimal further down
	 * uses toBigDecimal with no scale.
	 */
	public BigDecimal getBigDecimal(int parameterIndex,int scale)throws SQLException{
		return ValueConverter.toScaledBigDecimal(getOutValue(parameterIndex),scale,getUrl());
	}
	public byte[] getBytes(int parameterIndex) throws SQLException{
		return ValueConverter.toByteArray(getOutValue(parameterIndex),getUrl());
	}
	/**
	 * Without a Calendar the statement's getCalendar() is used, so these three run through the
	 * Calendar overloads below.
	 */
	public java.sql.Date getDate(int parameterIndex) throws SQLException{
		return getDate(parameterIndex,getCalendar());
	}
	public java.sql.Time getTime(int parameterIndex) throws SQLException{
		return getTime(parameterIndex,getCalendar());
	}
	public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException{
		return getTimestamp(parameterIndex,getCalendar());
	}
	/**
	 * Returns the value exactly as wrapResult produced it, with no ValueConverter step.
	 */
	public Object getObject(int parameterIndex) throws SQLException{
		return getOutValue(parameterIndex);
	}
	
	
	/**
	 * The caller's cal goes straight to ValueConverter; a null cal is passed on as is.
	 */
	public java.sql.Timestamp getTimestamp(int parameterIndex,java.util.Calendar cal)throws SQLException{
		return ValueConverter.toTimestampWithCalendar(getOutValue(parameterIndex),cal,getUrl(),null,true);
	}
	public java.sql.Date getDate(int parameterIndex,java.util.Calendar cal)throws SQLException{
		return ValueConverter.toDateWithCalendar(getOutValue(parameterIndex),cal,getUrl(),null,true);
	}
	public java.sql.Time getTime(int parameterIndex,java.util.Calendar cal)throws SQLException{
		return ValueConverter.toTimeWithCalendar(getOutValue(parameterIndex),cal,getUrl(),null,true);
	}

	/**
	 * As in the other overloads, typeName is not kept.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName)throws SQLException{
		markParameterSet(parameterIndex);
	}
	/**
	 * No conversion is tried: a null value gives null, an Array is returned as is, and anything
	 * else raises an SQLException naming the actual class and value.
	 */
	public java.sql.Array getArray(int parameterIndex)throws SQLException{
		Object ret=getOutValue(parameterIndex);
		if(ret==null)return null;
		if(ret instanceof Array)return (Array) ret;
		throw SQLState.SQLException("Failed to get a java.sql.Array object from "+ret.getClass().getName()+": "+ret,139264);
	}
	public java.sql.Clob getClob(int parameterIndex)throws SQLException{
		return ValueConverter.toClob(getOutValue(parameterIndex),getUrl());
	}
	public java.sql.Blob getBlob(int parameterIndex)throws SQLException{
		return ValueConverter.toBlob(getOutValue(parameterIndex),getUrl());
	}
	/**
	 * Same rule as getArray, applied to Ref.
	 */
	public java.sql.Ref getRef(int parameterIndex)throws SQLException{
		Object ret=getOutValue(parameterIndex);
		if(ret==null)return null;
		if(ret instanceof Ref)return (Ref) ret;
		throw SQLState.SQLException("Failed to get a java.sql.Ref value  from "+ret.getClass().getName()+": "+ret,139264);
	}
	/**
	 * The type map is ignored, so the result is the same as getObject(parameterIndex).
	 */
	public Object getObject(int parameterIndex,Map map)throws SQLException{
		return getOutValue(parameterIndex);
	}
	public BigDecimal getBigDecimal(int parameterIndex)throws SQLException{
		return ValueConverter.toBigDecimal(getOutValue(parameterIndex),getUrl());
	}

	/**
	 * Name-based registration resolves the index and then follows the index overload, so it too
	 * only marks the parameter set.
	 */
	public void registerOutParameter(String parameterName, int sqlType)throws SQLException{
		registerOutParameter(findParameterIndex(parameterName),sqlType);
	}
	public void registerOutParameter(String parameterName, int sqlType, int scale)throws SQLException{
		registerOutParameter(findParameterIndex(parameterName),sqlType,scale);
	}
	public void registerOutParameter(String parameterName, int sqlType, String typeName)throws SQLException{
		registerOutParameter(findParameterIndex(parameterName),sqlType,typeName);
	}
	public java.net.URL getURL(int parameterIndex)throws SQLException{
		return ValueConverter.toURL(this.getOutValue(parameterIndex),this.getUrl());
	}
	

	/**
	 * By-name setters resolve the name with findParameterIndex and call the inherited index
	 * setter; if the lookup throws, no value is set.
	 */
	public void setURL(String parameterName,java.net.URL x)throws SQLException{
		setURL(findParameterIndex(parameterName),x);
	}
	

	public void setNull(String parameterName, int sqlType)throws SQLException{
		setNull(findParameterIndex(parameterName),sqlType);
	}
	

	public void setBoolean(String parameterName, boolean x)throws SQLException{
		setBoolean(findParameterIndex(parameterName),x);
	}
	

	public void setByte(String parameterName, byte x)throws SQLException{
		setByte(findParameterIndex(parameterName),x);
	}
	

	public void setShort(String parameterName, short x)throws SQLException{
		setShort(findParameterIndex(parameterName),x);
	}
	

	public void setInt(String parameterName, int x)throws SQLException{
		setInt(findParameterIndex(parameterName),x);
	}
	

	public void setLong(String parameterName, long x)throws SQLException{
		setLong(findParameterIndex(parameterName),x);
	}
	

	public void setFloat(String parameterName, float x)throws SQLException{
		setFloat(findParameterIndex(parameterName),x);
	}
	

	public void setDouble(String parameterName, double x)throws SQLException{
		setDouble(findParameterIndex(parameterName),x);
	}
	

	public void setBigDecimal(String parameterName, BigDecimal x)throws SQLException{
		setBigDecimal(findParameterIndex(parameterName),x);
	}
	

	public void setString(String parameterName, String x)throws SQLException{
		setString(findParameterIndex(parameterName),x);
	}
	

	public void setBytes(String parameterName, byte x[])throws SQLException{
		setBytes(findParameterIndex(parameterName),x);
	}
	

	public void setDate(String parameterName, java.sql.Date x)throws SQLException{
		// Goes through the three-argument by-name overload with the statement calendar; that
		// overload does the single name lookup.
		setDate(parameterName,x,this.getCalendar());
	}
	

	public void setTime(String parameterName, java.sql.Time x)throws SQLException{
		setTime(parameterName,x,this.getCalendar());
	}
	

	public void setTimestamp(String parameterName, java.sql.Timestamp x)throws SQLException{
		setTimestamp(parameterName,x,this.getCalendar());
	}
	

	public void setAsciiStream(String parameterName, InputStream x, int length)throws SQLException{
		setAsciiStream(findParameterIndex(parameterName),x,length);
	}
	



	public void setBinaryStream(String parameterName, InputStream x, int length)throws SQLException{
		setBinaryStream(findParameterIndex(parameterName),x,length);
	}
	

	public void setObject(String parameterName, Object x, int targetSqlType, int scale)throws SQLException{
		setObject(findParameterIndex(parameterName),x,targetSqlType,scale);
	}
	

	public void setObject(String parameterName, Object x, int targetSqlType)throws SQLException{
		setObject(findParameterIndex(parameterName),x,targetSqlType);
	}
	

	public void setObject(String parameterName, Object x)throws SQLException{
		setObject(findParameterIndex(parameterName),x);
	}
	

	public void setCharacterStream(String parameterName, Reader reader, int length)throws SQLException{
		setCharacterStream(findParameterIndex(parameterName),reader,length);
	}
	

	public void setDate(String parameterName, java.sql.Date x, Calendar cal)throws SQLException{
		setDate(findParameterIndex(parameterName),x,cal);
	}
	

	public void setTime(String parameterName, java.sql.Time x, Calendar cal)throws SQLException{
		setTime(findParameterIndex(parameterName),x,cal);
	}
	

	public void setTimestamp(String parameterName, java.sql.Timestamp x, Calendar cal)throws SQLException{
		setTimestamp(findParameterIndex(parameterName),x,cal);
	}
	

	public void setNull(String parameterName, int sqlType, String typeName)throws SQLException{
		setNull(findParameterIndex(parameterName),sqlType,typeName);
	}
	

	public String getString(String parameterName)throws SQLException{
		// By-name getters mirror the setters: resolve, then call the index getter, which also
		// updates outValue for wasNull.
		return getString(findParameterIndex(parameterName));
	}
	

	public boolean getBoolean(String parameterName)throws SQLException{
		return getBoolean(findParameterIndex(parameterName));
	}
	

	public byte getByte(String parameterName)throws SQLException{
		return getByte(findParameterIndex(parameterName));
	}
	

	public short getShort(String parameterName)throws SQLException{
		return getShort(findParameterIndex(parameterName));
	}
	

	public int getInt(String parameterName)throws SQLException{
		return getInt(findParameterIndex(parameterName));
	}
	

	public long getLong(String parameterName)throws SQLException{
		return getLong(findParameterIndex(parameterName));
	}
	

	public float getFloat(String parameterName)throws SQLException{
		return getFloat(findParameterIndex(parameterName));
	}
	

	public double getDouble(String parameterName)throws SQLException{
		return getDouble(findParameterIndex(parameterName));
	}

	

	public byte[] getBytes(String parameterName)throws SQLException{
		return getBytes(findParameterIndex(parameterName));
	}

	

	public java.sql.Date getDate(String parameterName)throws SQLException{
		// Takes the default-calendar path of the index getDate, so the result matches
		// getDate(name, getCalendar()).
		return getDate(findParameterIndex(parameterName));
	}
	

	public java.sql.Time getTime(String parameterName)throws SQLException{
		return getTime(findParameterIndex(parameterName));
	}
	

	public java.sql.Timestamp getTimestamp(String parameterName)throws SQLException{
		return getTimestamp(findParameterIndex(parameterName));
	}
	

	public Object getObject(String parameterName)throws SQLException{
		return getObject(findParameterIndex(parameterName));
	}
	

	public BigDecimal getBigDecimal(String parameterName)throws SQLException{
		return getBigDecimal(findParameterIndex(parameterName));
	}
	

	public Object getObject(String parameterName, Map map)throws SQLException{
		// The map is still ignored on this path.
		return getObject(findParameterIndex(parameterName),map);
	}
	

	public java.sql.Ref getRef(String parameterName)throws SQLException{
		return getRef(findParameterIndex(parameterName));
	}
	

	public java.sql.Blob getBlob(String parameterName)throws SQLException{
		return getBlob(findParameterIndex(parameterName));
	}
	

	public java.sql.Clob getClob(String parameterName)throws SQLException{
		return getClob(findParameterIndex(parameterName));
	}
	

	public java.sql.Array getArray(String parameterName)throws SQLException{
		return getArray(findParameterIndex(parameterName));
	}
	

	public java.sql.Date getDate(String parameterName, Calendar cal)throws SQLException{
		return getDate(findParameterIndex(parameterName),cal);
	}
	

	public java.sql.Time getTime(String parameterName, Calendar cal)throws SQLException{
		return getTime(findParameterIndex(parameterName),cal);
	}
	

	public java.sql.Timestamp getTimestamp(String parameterName, Calendar cal)throws SQLException{
		return getTimestamp(findParameterIndex(parameterName),cal);
	}
	

	public java.net.URL getURL(String parameterName)throws SQLException{
		return getURL(findParameterIndex(parameterName));
	}

	// JDBC 4: named parameters go through their index

	public void setNString(String parameterName, String value) throws SQLException {
		setNString(findParameterIndex(parameterName), value);
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
		setNCharacterStream(findParameterIndex(parameterName), value, length);
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
		setNCharacterStream(findParameterIndex(parameterName), value);
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
		setNClob(findParameterIndex(parameterName), value);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		setNClob(findParameterIndex(parameterName), reader, length);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		setNClob(findParameterIndex(parameterName), reader);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		setClob(findParameterIndex(parameterName), reader, length);
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		setClob(findParameterIndex(parameterName), reader);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		setClob(findParameterIndex(parameterName), x);
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
		setBlob(findParameterIndex(parameterName), inputStream, length);
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
		setBlob(findParameterIndex(parameterName), inputStream);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		setBlob(findParameterIndex(parameterName), x);
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		setAsciiStream(findParameterIndex(parameterName), x, length);
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		setBinaryStream(findParameterIndex(parameterName), x, length);
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
		setCharacterStream(findParameterIndex(parameterName), reader, length);
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		setAsciiStream(findParameterIndex(parameterName), x);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		setBinaryStream(findParameterIndex(parameterName), x);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		setCharacterStream(findParameterIndex(parameterName), reader);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		setRowId(findParameterIndex(parameterName), x);
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
		setSQLXML(findParameterIndex(parameterName), xmlObject);
	}

	public String getNString(int parameterIndex) throws SQLException {
		// National-character reads use the same conversion as getString, with no separate
		// handling.
		return getString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException {
		return getString(findParameterIndex(parameterName));
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		// The whole value is converted to a String first and wrapped in a StringReader; a null
		// value yields null rather than an empty reader.
		String value = getString(parameterIndex);
		return value == null ? null : new java.io.StringReader(value);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(findParameterIndex(parameterName));
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		return getCharacterStream(parameterIndex);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		return getCharacterStream(findParameterIndex(parameterName));
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		// Class.cast converts nothing: null passes through as null, and a value of another type
		// throws ClassCastException rather than SQLException, e.g. asking for Integer.class when
		// the fetched value is a Long.
		return type.cast(getObject(parameterIndex));
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		return getObject(findParameterIndex(parameterName), type);
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		// RowId, NClob and SQLXML output values are refused in both the index and the name form,
		// and these methods throw before any name lookup or open check.
		throw new SQLFeatureNotSupportedException("getRowId");
	}

	public RowId getRowId(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException("getRowId");
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNClob");
	}

	public NClob getNClob(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException("getNClob");
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSQLXML");
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSQLXML");
	}
}
