/*
 * Collects prepared-statement parameters on the client in three parallel arrays and passes them to
 * a remote statement object on each execute call and on addBatch; every remote call turns a
 * java.rmi.RemoteException into an SQLException carrying its text. Each setter maps its Java value
 * to a one-byte type code and a value object through setParameter, which grows the arrays when
 * needed. Streams, readers, Clobs and Blobs are read fully into arrays at set time. Values persist
 * across executions and batch entries until clearParameters, clearBatch or close drops them.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.SQLState;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.GrowableByteArrayStream;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

public class RemotePreparedStatement2 extends AbstractRemotePreparedBase implements PreparedStatement{
	/**
	 * flags, types and values always share one length, equal to the highest index set so far, and
	 * slot i holds parameter i+1; all three are null until the first setter runs, and while null
	 * the execute calls pass them as null.
	 */
	private byte[] flags;
	private byte[] types;
	private Object[] values;
	private void setParameter(byte type,int parameterIndex,Object value)throws SQLException{
		// Grows the arrays to exactly parameterIndex slots and copies the old entries: setting
		// index 3 first gives length 3, then index 5 gives length 5 with the first three slots
		// kept and parameter 4 left with flag 0 and a null value. An index above 30000 is refused
		// before any allocation, and each parameter that is set gets flag 2.
		if(flags==null || flags.length<parameterIndex){
			if(parameterIndex>30000)throw SQLState.SQLException("forbidden attack: you have used parameterIndex "+parameterIndex,139299);
			byte[] b=new byte[parameterIndex];
			byte[] c=new byte[parameterIndex];
			Object[] v=new Object[parameterIndex];
			if(flags!=null){
				System.arraycopy(flags, 0, b, 0, flags.length);
				System.arraycopy(types, 0, c, 0, types.length);
				System.arraycopy(values, 0, v, 0, values.length);
			}
			flags=b;
			types=c;
			values=v;
		}
		// Index 0 ends here: whether the arrays exist or not, the decrement gives -1, and the
		// out-of-bounds exception becomes an SQLException quoting index 0.
		try{
			parameterIndex--;
			flags[parameterIndex]=2;
			types[parameterIndex]=type;
			values[parameterIndex]=value;
		}catch(ArrayIndexOutOfBoundsException e){
			throw SQLState.SQLException("ParameterIndex is from 1, but you have used "+(parameterIndex+1),139299);
		}
	}
	
	private void sendParameters() throws SQLException{
		// Sends nothing if no parameter was set; being private it is called only by addBatch,
		// while the execute methods pass the arrays themselves.
		if(flags!=null){
			try {
				remoteStatement.setParameters(flags, types, values);
			} catch (java.rmi.RemoteException e) {
				throw SQLState.SQLException(e.toString(), 655616);
			}
		}
	}
	
	private void clearParameterValues()throws SQLException{
		flags=null;
		types=null;
		values=null;
	}
	public void clearBatch() throws SQLException{
		// Local values are cleared before the parent's batch is cleared.
		clearParameterValues();
		super.clearBatch();
	}

	/**
	 * Deprecated JDBC method; the stream is passed on as a binary stream.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)throws SQLException{
		setBinaryStream(parameterIndex, x, length);
	}

	public RemotePreparedStatement2(RemoteConnectionHandle connectionHandle,RemoteStatementInterface statement){
		super(connectionHandle, statement);
	}

	public ResultSet executeQuery() throws SQLException{
		try {
			// Parameters remain set after this returns, so a second executeQuery sends the same
			// values again.
			return new RemoteResultSet(remoteStatement.executeQuery(flags,types,values));
		} catch (java.rmi.RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public int executeUpdate() throws SQLException{
		try {
			return remoteStatement.executeUpdate(flags,types,values);
		} catch (java.rmi.RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException{
		// Code 0 marks a null with the SQL type as its value; the three-argument setNull sends
		// Object[]{sqlType, typeName} under the same code instead.
		setParameter((byte)0, parameterIndex, new Integer(sqlType));
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException{
		setParameter((byte)1, parameterIndex, x?Boolean.TRUE:Boolean.FALSE);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException{
		setParameter((byte)2, parameterIndex, new Byte(x));
	}

	public void setShort(int parameterIndex, short x) throws SQLException{
		setParameter((byte)3, parameterIndex, new Short(x));
	}

	public void setInt(int parameterIndex, int x) throws SQLException{
		setParameter((byte)4, parameterIndex, new Integer(x));
	}

	public void setLong(int parameterIndex, long x) throws SQLException{
		setParameter((byte)6, parameterIndex, new Long(x));
	}

	public void setFloat(int parameterIndex, float x) throws SQLException{
		setParameter((byte)5, parameterIndex, new Float(x));
	}

	public void setDouble(int parameterIndex, double x)throws SQLException{
		setParameter((byte)7, parameterIndex, new Double(x));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)throws SQLException{
		setParameter((byte)8, parameterIndex, x);
	}

	public void setString(int parameterIndex, String x)throws SQLException{
		setParameter((byte)9, parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x)throws SQLException{
		setParameter((byte)10, parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x)throws SQLException{
		setParameter((byte)11, parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x)throws SQLException{
		setParameter((byte)12, parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x)throws SQLException{
		setParameter((byte)14, parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length)	throws SQLException{
		// The binary path stores the bytes under code 15 and creates the slot that the next line
		// changes to code 13.
		setBinaryStream(parameterIndex, x, length);
		// mark the stored bytes as an ASCII stream
		this.types[parameterIndex-1]=13;
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException{
		// A null stream is stored through setObject, so it goes out as code 16 holding {null}
		// rather than as code 15.
		if(x==null){
			setObject(parameterIndex,null);
			return;
		}
		// Reads until length bytes are read or the stream ends; the bytes past its end stay zero.
		if(length>=0){
			byte[] data=new byte[length];
			try{
				x.readNBytes(data, 0, length);
			}catch(java.io.IOException ex){
				throw SQLState.SQLException(ex.toString(), 393216);
			}
			setParameter((byte)15, parameterIndex, data);
		}else{
			// A negative length means read to the end: 1024-byte chunks are appended to a stream
			// that starts at 4096 bytes, e.g. 5000 bytes take at least five data reads before -1
			// ends the loop.
			byte[] b=new byte[1024];
			GrowableByteArrayStream gbas=new GrowableByteArrayStream(4096);
			int len;
			try{
				while((len=x.read(b))>=0){
					gbas.write(b, 0, len);
				}
			}catch(java.io.IOException ex){
				throw SQLState.SQLException(ex.toString(), 393216);
			}
			setParameter((byte)15, parameterIndex, gbas.toByteArray());
		}
	}

	public void clearParameters() throws SQLException{
		try {
			// Local arrays are dropped before the remote call, so they are gone even if that call
			// then fails.
			clearParameterValues();
			remoteStatement.clearParameters();
		} catch (java.rmi.RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,int scale) throws SQLException{
		// All three setObject forms use code 16 and differ only in the array sent: {x, type,
		// scale}, {x, type} or {x}.
		setParameter((byte)16, parameterIndex, new Object[]{x,new Integer(targetSqlType),new Integer(scale)});
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)throws SQLException{
		setParameter((byte)16, parameterIndex, new Object[]{x,new Integer(targetSqlType)});
	}

	public void setObject(int parameterIndex, Object x)throws SQLException{
		setParameter((byte)16, parameterIndex, new Object[]{x});
	}

	public boolean execute() throws SQLException{
		try {
			return remoteStatement.execute(flags,types,values);
		} catch (java.rmi.RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}	
	

	public void close()throws SQLException{
		try{
			clearParameterValues();
			remoteStatement.close();
		} catch (java.rmi.RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}
	
	public void setArray(int parameterIndex,Array x)throws SQLException{
		setParameter((byte)19, parameterIndex, x);
	}

	public void setClob(int parameterIndex,Clob x)throws SQLException{
		// The whole Clob is read into a String at set time with getSubString(1, length), since
		// JDBC positions start at 1; a null Clob stores a null value under the same code.
		if(x==null){
			setParameter((byte)20, parameterIndex, null);
		}else{
			setParameter((byte)20, parameterIndex, x.getSubString(1,(int)x.length()));
		}
	}

	public void setBlob(int parameterIndex,Blob x)throws SQLException{
		// Same as setClob, with the Blob read fully through getBytes into a byte array.
		if(x==null){
			setParameter((byte)21, parameterIndex, null);
		}else{
			setParameter((byte)21, parameterIndex, x.getBytes(1,(int)x.length()));
		}
	}

	public void setRef(int parameterIndex,Ref x)throws SQLException{
		setParameter((byte)22, parameterIndex, x);
	}
	public void setNull(int parameterIndex,int sqlType,String typeName)throws SQLException{
		setParameter((byte)0, parameterIndex, new Object[]{new Integer(sqlType),typeName});
	}


	public void setTimestamp(int parameterIndex,java.sql.Timestamp x,java.util.Calendar cal)throws SQLException{
		// The Calendar variants keep the plain setters' codes but send Object[]{value, calendar}
		// instead of the bare value.
		setParameter((byte)14, parameterIndex, new Object[]{x,cal});
	}
	
	public void setTime(int parameterIndex,java.sql.Time x,java.util.Calendar cal)throws SQLException{
		setParameter((byte)12, parameterIndex, new Object[]{x,cal});
	}
	
	public void setDate(int parameterIndex,java.sql.Date x,java.util.Calendar cal)throws SQLException{
		setParameter((byte)11, parameterIndex, new Object[]{x,cal});
	}
	
	
	public ResultSetMetaData getMetaData()throws SQLException{
		try {
			return RemoteResultSet.metaData(remoteStatement.getMetaData());
		} catch (java.rmi.RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}
	

	public void setCharacterStream(int parameterIndex,Reader reader,int length)throws SQLException{
		if(reader==null){
			setObject(parameterIndex,null);
			return;
		}
		char[] ch=null;
		// Loops because read may return fewer chars than asked; if the reader ends early the array
		// is trimmed, e.g. length 10 with 4 chars available yields a 4-char array rather than one
		// padded to 10.
		if(length>=0){
			ch=new char[length];
			try{
			int possition=0;
			int readed;
			while(possition<length){
				readed=reader.read(ch, possition, length-possition);
				if(readed<0)break;
				possition+=readed;
			}
			if(possition<length)ch=ArrayUtil.subChars(ch, 0, possition);
			}catch(java.io.IOException ex){
				throw SQLState.SQLException(ex.toString(), 393216);
			}
		}else{
			ch=new char[1024];
			CharArrayBuffer car=new CharArrayBuffer(ch.length);
			int len;
			try{
			while((len=reader.read(ch))!=-1)car.append(ch,0,len);
			}catch(java.io.IOException ex){
				throw SQLState.SQLException(ex.toString(), 393216);
			}
			ch=car.toCharArray();
		}
		setParameter((byte)27,parameterIndex,ch);
	}
	
	public void addBatch() throws SQLException{
		// The current arrays are sent before the remote addBatch and kept afterwards, so a
		// parameter not set again repeats its previous value in the next batch entry.
		try {
			sendParameters();
			remoteStatement.addBatch();
		} catch (java.rmi.RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	public void setURL(int parameterIndex,java.net.URL x)throws SQLException{
		setParameter((byte)28, parameterIndex, x);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException{
		try {
			return remoteStatement.getParameterMetaData();
		} catch (java.rmi.RemoteException e) {
			throw SQLState.SQLException(e.toString(), 655616);
		}
	}

	// JDBC 4: a stream without a length is read to its end (length -1), a long length is an int
	// one, national character values are plain ones

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		// This calls setBinaryStream directly, so the ASCII data keeps code 15; only the
		// int-length setAsciiStream switches the code to 13.
		setBinaryStream(parameterIndex, x, -1);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		setBinaryStream(parameterIndex, x, -1);
	}

	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		// A Blob stream is stored like a binary stream under code 15, not under the code 21 that
		// setBlob(int, Blob) uses.
		setBinaryStream(parameterIndex, x, -1);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader, -1);
	}

	public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader, -1);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader, -1);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		setCharacterStream(parameterIndex, reader, -1);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		setBinaryStream(parameterIndex, x, (int) length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		setBinaryStream(parameterIndex, x, (int) length);
	}

	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		setBinaryStream(parameterIndex, x, (int) length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		setCharacterStream(parameterIndex, reader, (int) length);
	}

	public void setNClob(int parameterIndex, java.sql.NClob x) throws SQLException {
		// An NClob is a Clob, so it is read through setClob and sent under the Clob code.
		setClob(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String x) throws SQLException {
		setString(parameterIndex, x);
	}

	public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException {
		// RowId and SQLXML parameters throw SQLFeatureNotSupportedException without touching the
		// arrays.
		throw new java.sql.SQLFeatureNotSupportedException("setRowId");
	}

	public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException {
		throw new java.sql.SQLFeatureNotSupportedException("setSQLXML");
	}
}
