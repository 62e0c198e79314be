/*
 * Implements JDBC callable statements on top of the prepared statement: OUT parameters are read
 * back from the parameter values array, and each stored-procedure call node in the parsed command
 * gets its own helper statement. When the shared handle has no parameter table yet, the
 * constructor checks each FunctionNode against the procedure's declared parameter count and maps
 * it to a CallableStatementHolder. runCall later copies the call's argument slots from the working
 * row into the holder's statement, executes it, copies the slots back and stores the return value
 * in the target column. Getters go through getColumnValue, which records the value that wasNull
 * reports; name-based setters and getters translate names to indexes and delegate to the
 * index-based forms.
 */
package com.valsalia.sql;

import com.valsalia.global.HashTable;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class CallableStatementImpl extends PreparedStatementImpl implements CallableStatement {
	public CallableStatementImpl(AbstractConnection connection,String command,int concurrency,int resultSetType,int holdability)throws SQLException{
	  super(connection,command,concurrency,resultSetType,holdability,null);
	  // Procedures are registered only when sqlHandle.parameters is still null, so a handle that
	  // already carries a parameter table skips every procedure lookup.
	  if(sqlHandle.parameters==null){
	    sqlHandle.parameters=new HashTable(32,true);
	    // Only statements of type FunctionNode are registered; any other statement kind in the
	    // array is left alone.
	    for(int i=0;i<sqlHandle.statements.length;i++){
	      if(sqlHandle.statements[i] instanceof FunctionNode){
	        registerProcedure((FunctionNode)sqlHandle.statements[i]);
	      }
	    }
	  }
	}
	/**
	 * Names are resolved by the shared statement handle; every String-keyed setter and getter
	 * below funnels through here before delegating to its index form.
	 */
	protected int getParameterIndex(String parameterName)throws SQLException{
	  return sqlHandle.getParameterIndex(parameterName);
	}

	/**
	 * Looks the procedure up in the connection's current catalog with a null schema and rejects
	 * the call when the declared parameter count differs from the number of arguments written in
	 * the command; for example, a procedure with 3 parameters called with 2 arguments fails with
	 * code 270337.
	 */
	private void registerProcedure(FunctionNode function)throws SQLException{
	  CallStatementInfo proc=connection.getProcedure(connection.getCatalog(),null,function.name);
	  if(proc.getParameterCount()!=function.argCount()){
		  throw SQLState.SQLException("Call Stored procedure with wrong parameter count.", 270337);
	  }
	  // we use the real procedure name
	  CallableStatementHolder holder=new CallableStatementHolder(connection,this,function.name);
	  // The holder is keyed by the FunctionNode itself, which is how runCall finds it again at
	  // execution time.
	  sqlHandle.parameters.put(function,holder);
	}

	/**
	 * Executes one registered call in the given mode. The argument columns form a contiguous block
	 * that starts at the first argument's column index, and the block is as wide as the holder
	 * statement's first row of flags. For example, a first argument at column 4 and a holder row
	 * of 3 slots move columns 4, 5 and 6 of the row at index rowCount into slots 0 to 2, and back
	 * again after execution.
	 */
	protected Object runCall(FunctionNode function,int mode)throws SQLException{
	  CallableStatementHolder holder=(CallableStatementHolder)sqlHandle.parameters.get(function);
	  if(function.args!=null){
	    int index=function.args[0].getColumnIndex();
	    // clear it's content
	    holder.statement.setObject(1,null);
	    // we create a place for target value
	    for(int j=0;j<holder.statement.sqlHandle.cursors.rowFlags[0].length;j++){
	      // Flags and values are both copied, so the holder's row mirrors the caller's row slot
	      // for slot before the call runs.
	      holder.statement.sqlHandle.cursors.rowFlags[0][j]=sqlHandle.cursors.rowFlags[sqlHandle.cursors.rowCount][index+j];
	      holder.statement.sqlHandle.cursors.rowValues[0][j]=sqlHandle.cursors.rowValues[sqlHandle.cursors.rowCount][index+j];
	    }
	  }
	  // The result of this execute call is stored in the target column below and also returned to
	  // the caller.
	  Object ret=connection.execute(holder.statement,mode,holder.statement.sqlHandle,null,null);
	  if(function.args!=null){
	    int index=function.args[0].getColumnIndex();
	    // Only values are copied back, not flags, so whatever the call left in the holder's slots
	    // becomes visible in this statement's row.
	    for(int j=0;j<holder.statement.sqlHandle.cursors.rowFlags[0].length;j++){
	      sqlHandle.cursors.rowValues[sqlHandle.cursors.rowCount][index+j]
	      	=holder.statement.sqlHandle.cursors.rowValues[0][j];
	    }
	  }
	  // A null target means the result is not assigned to any column and is only returned.
	  if(function.target!=null){
	    int index=function.target.getColumnIndex();
	    sqlHandle.cursors.rowValues[sqlHandle.cursors.rowCount][index]=ret;
	  }
	  return ret;
	}
	/**
	 * Clearing lastValue after the parent closes makes wasNull return true from then on.
	 */
	public void close()throws SQLException{
	  super.close();
	  // only retained for valid resultset
	  lastValue=null;
	}

	/**
	 * Holds the value from the most recent successful getColumnValue call; a getter that throws
	 * leaves the previous value in place.
	 */
	private Object lastValue=null; // last get value
	/**
	 * Parameter positions are 1-based, so column 1 maps to element 0. A null parameter array
	 * surfaces as a NullPointerException and is reported with code 139264. A column of 0, or one
	 * beyond the array length, hits the array bounds and is reported as an invalid index with code
	 * 139299.
	 */
	protected Object getColumnValue(int col)throws SQLException{
		try{
			lastValue=getParameterValues()[col-1];
			return lastValue;
		}
		catch(NullPointerException sqla){
			throw SQLState.SQLException("Please move the cursor to a data row first!",139264);
		}
		catch(ArrayIndexOutOfBoundsException sqlb){
			throw SQLState.SQLException("Invalid column index: "+col,139299);
		}
	}

	/**
	 * The SQL type is not recorded; registering only marks the position as set, so the value read
	 * back later is whatever sits in the parameter array.
	 */
	public void registerOutParameter(int arg0, int arg1) throws SQLException {
	  markParameterSet(arg0);
	}
	/**
	 * The scale is ignored as well; this simply forwards to the two-argument form.
	 */
	public void registerOutParameter(int arg0, int arg1, int arg2) throws SQLException {
	  registerOutParameter(arg0,arg1);
	}
  /**
   * Reports on the last value fetched by any getter, since all of them go through getColumnValue;
   * it is also true before any getter has run and after close.
   */
  public boolean wasNull() throws SQLException {
    return lastValue==null;
  }
	/**
	 * Each typed getter fetches the raw parameter value and hands it to ValueConverter together
	 * with the statement's SQL string.
	 */
	public String getString(int arg0) throws SQLException {
		return ValueConverter.toStr(getColumnValue(arg0),getSqlString());
	}

	public boolean getBoolean(int arg0) throws SQLException {
		return ValueConverter.toBoolean(getColumnValue(arg0));
	}

	public byte getByte(int arg0) throws SQLException {
		return ValueConverter.toByte(getColumnValue(arg0),getSqlString());
	}

	public short getShort(int arg0) throws SQLException {
		return ValueConverter.toShort(getColumnValue(arg0),getSqlString());
	}

	public int getInt(int arg0) throws SQLException {
		return ValueConverter.toInt(getColumnValue(arg0),getSqlString());
	}

	public long getLong(int arg0) throws SQLException {
		return ValueConverter.toLong(getColumnValue(arg0),getSqlString());
	}

	public float getFloat(int arg0) throws SQLException {
		return ValueConverter.toFloat(getColumnValue(arg0),getSqlString());
	}

	public double getDouble(int arg0) throws SQLException {
		return ValueConverter.toDouble(getColumnValue(arg0),getSqlString(),null);
	}

	/**
	 * arg1 is the scale handed to the converter for the resulting BigDecimal.
	 */
	public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException {
		return ValueConverter.toScaledBigDecimal(getColumnValue(arg0), arg1,getSqlString());
	}

	public byte[] getBytes(int arg0) throws SQLException {
		return ValueConverter.toByteArray(getColumnValue(arg0),getSqlString());
	}

	/**
	 * The date, time and timestamp getters without a calendar use the statement's own calendar
	 * from getCalendar() and delegate to the calendar forms below.
	 */
	public Date getDate(int arg0) throws SQLException {
		return getDate(arg0,getCalendar());
	}

	public Time getTime(int arg0) throws SQLException {
		return getTime(arg0,getCalendar());
	}

	public Timestamp getTimestamp(int arg0) throws SQLException {
		return getTimestamp(arg0,getCalendar());
	}

	public Object getObject(int arg0) throws SQLException {
		return getColumnValue(arg0);
	}
  public Timestamp getTimestamp(int arg0, Calendar arg1)throws SQLException {
    return ValueConverter.toTimestampWithCalendar(getColumnValue(arg0),arg1,getSqlString(),null,true);
  }
  public Date getDate(int arg0, Calendar arg1)throws SQLException {
    return ValueConverter.toDateWithCalendar(getColumnValue(arg0),arg1,getSqlString(),null,true);
  }

  public Time getTime(int arg0, Calendar arg1)throws SQLException {
    return ValueConverter.toTimeWithCalendar(getColumnValue(arg0),arg1,getSqlString(),null,true);
  }
	/**
	 * The type name is ignored; like the other overloads, this only marks the position as set.
	 */
	public void registerOutParameter(int arg0, int arg1, String arg2)throws SQLException{
		markParameterSet(arg0);
	}
	/**
	 * No conversion is attempted: a null value yields null, an Array is returned as is, and
	 * anything else fails with code 139264 naming the value's class.
	 */
	public Array getArray(int arg0)throws SQLException{
		Object value=getColumnValue(arg0);
	  if(value==null)
	    return null;
	  if(value instanceof Array)
	    return (Array)value;
	  throw SQLState.SQLException("Failed to get a java.sql.Array object from "+value.getClass().getName()+": "+value,139264);
	}

  public Clob getClob(int colIndex)throws SQLException{
    return ValueConverter.toClob(getColumnValue(colIndex),getSqlString());
  }
  public Blob getBlob(int colIndex)throws SQLException{
    return ValueConverter.toBlob(getColumnValue(colIndex),getSqlString());
  }
  /**
   * Follows the same rule as getArray: null passes through, a Ref is cast, and any other value is
   * rejected.
   */
  public Ref getRef(int colIndex)throws SQLException{
    Object value=getColumnValue(colIndex);
    if(value==null)
      return null;
    if(value instanceof Ref)
      return (Ref)value;
    throw SQLState.SQLException("Failed to get a java.sql.Ref value  from "+value.getClass().getName()+": "+value,139264);
  }
	/**
	 * The type map is ignored and the raw value is returned.
	 */
	public Object getObject(int arg0, Map arg1) throws SQLException {
		return getColumnValue(arg0);
	}
	public BigDecimal getBigDecimal(int arg0) throws SQLException {
		return ValueConverter.toBigDecimal(getColumnValue(arg0),getSqlString());
	}

	/**
	 * The name-based registrations resolve the index first and then take the same path as the
	 * index-based forms.
	 */
	public void registerOutParameter(String arg0, int arg1) throws SQLException {
		registerOutParameter(getParameterIndex(arg0), arg1);
	}
	public void registerOutParameter(String arg0, int arg1, int arg2) throws SQLException {
		registerOutParameter(getParameterIndex(arg0), arg1, arg2);
	}
	public void registerOutParameter(String arg0, int arg1, String arg2) throws SQLException {
		registerOutParameter(getParameterIndex(arg0), arg1, arg2);
	}
  public URL getURL(int arg0)throws SQLException{
    return ValueConverter.toURL(getColumnValue(arg0),getSqlString());
  }

  /**
   * Name-based setters resolve the position once and reuse the inherited index-based setters, so
   * the prepared statement's conversion rules apply.
   */
  public void setURL(String arg0,URL arg1)throws SQLException{
    setURL(getParameterIndex(arg0),arg1);
  }
	public void setNull(String arg0, int arg1) throws SQLException {
		setNull(getParameterIndex(arg0), arg1);
	}
	public void setBoolean(String arg0, boolean arg1) throws SQLException {
		setBoolean(getParameterIndex(arg0), arg1);
	}
	public void setByte(String arg0, byte arg1) throws SQLException {
		setByte(getParameterIndex(arg0), arg1);
	}
	public void setShort(String arg0, short arg1) throws SQLException {
		setShort(getParameterIndex(arg0), arg1);
	}
	public void setInt(String arg0, int arg1) throws SQLException {
		setInt(getParameterIndex(arg0), arg1);
	}
	public void setLong(String arg0, long arg1) throws SQLException {
		setLong(getParameterIndex(arg0), arg1);
	}
	public void setFloat(String arg0, float arg1) throws SQLException {
		setFloat(getParameterIndex(arg0), arg1);
	}
	public void setDouble(String arg0, double arg1) throws SQLException {
		setDouble(getParameterIndex(arg0),arg1);
	}
	public void setBigDecimal(String arg0, BigDecimal arg1) throws SQLException {
		setBigDecimal(getParameterIndex(arg0), arg1);
	}
	public void setString(String arg0, String arg1) throws SQLException {
		setString(getParameterIndex(arg0), arg1);
	}
	public void setBytes(String arg0, byte[] arg1) throws SQLException {
		setBytes(getParameterIndex(arg0), arg1);
	}
	/**
	 * Unlike its neighbours, this delegates to the String-and-Calendar overload and adds the
	 * statement's calendar; the name is resolved there.
	 */
	public void setDate(String arg0, Date arg1) throws SQLException {
		setDate(arg0, arg1,getCalendar());
	}
	public void setTime(String arg0, Time arg1) throws SQLException {
		setTime(arg0, arg1,getCalendar());
	}
	public void setTimestamp(String arg0, Timestamp arg1) throws SQLException {
		setTimestamp(arg0, arg1,getCalendar());
	}
	public void setAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException {
		setAsciiStream(getParameterIndex(arg0), arg1, arg2);
	}
	public void setBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException {
		setBinaryStream(getParameterIndex(arg0), arg1, arg2);
	}
	public void setObject(String arg0, Object arg1, int arg2, int arg3) throws SQLException {
		setObject(getParameterIndex(arg0), arg1, arg2, arg3);
	}
	public void setObject(String arg0, Object arg1, int arg2) throws SQLException {
		setObject(getParameterIndex(arg0), arg1, arg2);
	}
	public void setObject(String arg0, Object arg1) throws SQLException {
		setObject(getParameterIndex(arg0), arg1);
	}
	public void setCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException {
		setCharacterStream(getParameterIndex(arg0), arg1, arg2);
	}
  public void setDate(String arg0, Date arg1, Calendar arg2)throws SQLException{
    setDate(getParameterIndex(arg0),arg1,arg2);
  }
  public void setTime(String arg0, Time arg1, Calendar arg2)throws SQLException{
    setTime(getParameterIndex(arg0),arg1,arg2);
  }
  public void setTimestamp(String arg0, Timestamp arg1, Calendar arg2)throws SQLException{
    setTimestamp(getParameterIndex(arg0),arg1,arg2);
  }
  public void setNull(String arg0, int arg1, String arg2)throws SQLException{
    setNull(getParameterIndex(arg0),arg1,arg2);
  }
	/**
	 * Name-based getters resolve the index and reuse the index-based getters, so they also update
	 * lastValue for wasNull.
	 */
	public String getString(String arg0) throws SQLException {
		return getString(getParameterIndex(arg0));
	}
	public boolean getBoolean(String arg0) throws SQLException {
		return getBoolean(getParameterIndex(arg0));
	}
	public byte getByte(String arg0) throws SQLException {
		return getByte(getParameterIndex(arg0));
	}
	public short getShort(String arg0) throws SQLException {
		return getShort(getParameterIndex(arg0));
	}
	public int getInt(String arg0) throws SQLException {
		return getInt(getParameterIndex(arg0));
	}
	public long getLong(String arg0) throws SQLException {
		return getLong(getParameterIndex(arg0));
	}
	public float getFloat(String arg0) throws SQLException {
		return getFloat(getParameterIndex(arg0));
	}
	public double getDouble(String arg0) throws SQLException {
		return getDouble(getParameterIndex(arg0));
	}
	public byte[] getBytes(String arg0) throws SQLException {
		return getBytes(getParameterIndex(arg0));
	}
	public Date getDate(String arg0) throws SQLException {
		return getDate(getParameterIndex(arg0));
	}
	public Time getTime(String arg0) throws SQLException {
		return getTime(getParameterIndex(arg0));
	}
	public Timestamp getTimestamp(String arg0) throws SQLException {
		return getTimestamp(getParameterIndex(arg0));
	}
	public Object getObject(String arg0) throws SQLException {
		return getObject(getParameterIndex(arg0));
	}
	public BigDecimal getBigDecimal(String arg0) throws SQLException {
		return getBigDecimal(getParameterIndex(arg0));
	}
	/**
	 * The map is passed on but ignored by the index form.
	 */
	public Object getObject(String arg0, Map arg1) throws SQLException {
		return getObject(getParameterIndex(arg0), arg1);
	}
	public Ref getRef(String arg0) throws SQLException {
		return getRef(getParameterIndex(arg0));
	}
	public Blob getBlob(String arg0) throws SQLException {
		return getBlob(getParameterIndex(arg0));
	}
	public Clob getClob(String arg0) throws SQLException {
		return getClob(getParameterIndex(arg0));
	}
	public Array getArray(String arg0) throws SQLException {
		return getArray(getParameterIndex(arg0));
	}
  public Date getDate(String arg0, Calendar arg1)throws SQLException {
    return getDate(getParameterIndex(arg0),arg1);
  }
  public Time getTime(String arg0, Calendar arg1)throws SQLException {
    return getTime(getParameterIndex(arg0),arg1);
  }
  public Timestamp getTimestamp(String arg0, Calendar arg1)throws SQLException {
    return getTimestamp(getParameterIndex(arg0),arg1);
  }
  public URL getURL(String arg0)throws SQLException{
    return getURL(getParameterIndex(arg0));
  }

  // JDBC 4

  private static SQLFeatureNotSupportedException notSupported(String method){
    // Builds the exception without throwing it; callers throw the result, so the method name
    // appears in the message.
    return new SQLFeatureNotSupportedException(method+" is not supported.");
  }
  /**
   * Typed getObject and RowId, NClob and SQLXML retrieval are refused with
   * SQLFeatureNotSupportedException.
   */
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    throw notSupported("getObject(int, Class)");
  }
  public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
    throw notSupported("getObject(String, Class)");
  }
  public RowId getRowId(int parameterIndex) throws SQLException {
    throw notSupported("getRowId");
  }
  public RowId getRowId(String parameterName) throws SQLException {
    throw notSupported("getRowId");
  }
  public NClob getNClob(int parameterIndex) throws SQLException {
    throw notSupported("getNClob");
  }
  public NClob getNClob(String parameterName) throws SQLException {
    throw notSupported("getNClob");
  }
  public SQLXML getSQLXML(int parameterIndex) throws SQLException {
    throw notSupported("getSQLXML");
  }
  public SQLXML getSQLXML(String parameterName) throws SQLException {
    throw notSupported("getSQLXML");
  }
  /**
   * The national-character getters reuse the ordinary string path with no separate handling.
   */
  public String getNString(int parameterIndex) throws SQLException {
    return getString(parameterIndex);
  }
  public String getNString(String parameterName) throws SQLException {
    return getString(parameterName);
  }
  /**
   * The whole value is converted to a String first and wrapped in a StringReader; a null parameter
   * gives a null reader rather than an empty one.
   */
  public Reader getCharacterStream(int parameterIndex) throws SQLException {
    String value=getString(parameterIndex);
    return value==null?null:new StringReader(value);
  }
  /**
   * Resolves the name here and calls the index form directly, instead of going through
   * getString(String).
   */
  public Reader getCharacterStream(String parameterName) throws SQLException {
    return getCharacterStream(getParameterIndex(parameterName));
  }
  public Reader getNCharacterStream(int parameterIndex) throws SQLException {
    return getCharacterStream(parameterIndex);
  }
  public Reader getNCharacterStream(String parameterName) throws SQLException {
    return getCharacterStream(parameterName);
  }
  /**
   * The JDBC 4 name-based setters follow the same pattern: resolve the position, then call the
   * inherited index-based setter with the same arguments.
   */
  public void setRowId(String parameterName, RowId x) throws SQLException {
    setRowId(getParameterIndex(parameterName), x);
  }
  public void setNString(String parameterName, String value) throws SQLException {
    setNString(getParameterIndex(parameterName), value);
  }
  public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
    setNCharacterStream(getParameterIndex(parameterName), value, length);
  }
  public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
    setNCharacterStream(getParameterIndex(parameterName), value);
  }
  public void setNClob(String parameterName, NClob value) throws SQLException {
    setNClob(getParameterIndex(parameterName), value);
  }
  public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
    setNClob(getParameterIndex(parameterName), reader, length);
  }
  public void setNClob(String parameterName, Reader reader) throws SQLException {
    setNClob(getParameterIndex(parameterName), reader);
  }
  public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
    setSQLXML(getParameterIndex(parameterName), xmlObject);
  }
  public void setClob(String parameterName, Clob x) throws SQLException {
    setClob(getParameterIndex(parameterName), x);
  }
  public void setClob(String parameterName, Reader reader, long length) throws SQLException {
    setClob(getParameterIndex(parameterName), reader, length);
  }
  public void setClob(String parameterName, Reader reader) throws SQLException {
    setClob(getParameterIndex(parameterName), reader);
  }
  public void setBlob(String parameterName, Blob x) throws SQLException {
    setBlob(getParameterIndex(parameterName), x);
  }
  public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
    setBlob(getParameterIndex(parameterName), inputStream, length);
  }
  public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
    setBlob(getParameterIndex(parameterName), inputStream);
  }
  public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
    setAsciiStream(getParameterIndex(parameterName), x, length);
  }
  public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
    setAsciiStream(getParameterIndex(parameterName), x);
  }
  public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
    setBinaryStream(getParameterIndex(parameterName), x, length);
  }
  public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
    setBinaryStream(getParameterIndex(parameterName), x);
  }
  public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
    setCharacterStream(getParameterIndex(parameterName), reader, length);
  }
  /**
   * Last of the name-based forwards; like the rest, it adds no checks of its own beyond the name
   * lookup.
   */
  public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
    setCharacterStream(getParameterIndex(parameterName), reader);
  }
}
