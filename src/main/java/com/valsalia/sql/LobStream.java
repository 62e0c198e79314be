package com.valsalia.sql;

import com.valsalia.codec.ColumnRef;
import com.valsalia.global.ByteConverter;
import com.valsalia.io.BlockWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LobStream extends ResultSetBase {
	/**
	 * The locator is the row session used in every call to the owning ScrollableResultSet. It must
	 * be set before most methods are used.
	 */
	protected transient LobState locator=null;

	protected LobStream(ScrollableResultSet resultSet,String columnName){
		super(resultSet,columnName);
	}

	protected RowData getSession(){
		return locator;
	}

	protected void writeBytes(BlockWriter out, byte[] data,int len)throws SQLException{
		out.writeBlock(getLength(),data,len);
	}
	public byte[] getBytesData() throws SQLException{
		return ByteConverter.toBytes(getLength());
	}
	/**
	 * Despite its name, this returns the locator's current row position in the owning result set,
	 * and callers use it as the current row id.
	 */
	public int getLength() throws SQLException{
		return ((ScrollableResultSet)statement).getRowPosition(locator);
	}
	public void open(){
		((ScrollableResultSet)statement).resetRow(locator);
	}
	public void release() throws SQLException{
		((ScrollableResultSet)statement).positionAfterLast(locator);
	}

	public boolean seekTo(int offset) throws SQLException{
		return ((ScrollableResultSet)statement).moveRelative(locator,offset);
	}
	public boolean setData(byte[] data)throws SQLException{
		// The bytes are decoded as an int row id, the reverse of getBytesData.
		return writeData(ByteConverter.toInt(data),1);
	}
	public boolean setClob(ColumnRef clob)throws SQLException{
	  return writeData(clob.getId(),1);
	}
	protected boolean writeData(int lobId,int mode)throws SQLException{
		return ((ScrollableResultSet)statement).moveToRow(lobId,locator,mode);
	}
	protected byte[] transform(byte[] value,int[] columns,Object[] val,Object[] old,int[] op,boolean autoCorrect) throws SQLException{
		// Returns the input bytes when the update applies and null otherwise.
		return executeLocator(ByteConverter.toInt(value),columns,val,old,op,autoCorrect)?value:null;
	}
	protected boolean matchAll(int[] columns,Object[] val,Object[] old,int[] op,boolean autoCorrect)throws SQLException{
		return executeLocator(getLength(),columns,val,old,op,autoCorrect);
	}
	private boolean executeLocator(int id,int[] columns,Object[] val,Object[] old,int[] op,boolean autoCorrect)throws SQLException{
		try{
			return ((ScrollableResultSet)statement).updateValues(locator,id,columns,val,old,op,autoCorrect);
		}
		finally{
			// The locator state is reset even when the update throws.
			locator.state=0;
		}
	}
	protected int readKey(int[] columns,ResultSet data)throws SQLException{
		return ((ScrollableResultSet)statement).loadFrom(columns,data);
	}
	protected byte[] encodeRecord(int[] columns,Object[] val,Object[] old) throws SQLException{
		return ByteConverter.toBytes(((ScrollableResultSet)statement).insertRow(columns,val,old));
	}
	protected void writeRecord(int[] columns,Object[] val,Object[] old) throws SQLException{
		((ScrollableResultSet)statement).insertRow(columns,val,old);
	}
	protected boolean applyFilter(byte[] value,boolean b)throws SQLException{
		try{
			return applyFlag(ByteConverter.toInt(value),b);
		}
		finally{
			// Same reset as in executeLocator, so a failed delete does not leave the locator in a
			// non-zero state.
			locator.state=0;
		}
	}
	protected boolean testAll(boolean b)throws SQLException{
		return applyFlag(getLength(),b);
	}
	private boolean applyFlag(int id,boolean b)throws SQLException{
	  return ((ScrollableResultSet)statement).deleteRowAt(id,b);
	}
	public Object getValue(FieldDescriptor field,int columnIndex,String columnName) throws SQLException{
		return ((ScrollableResultSet)statement).getColumnValue(locator,(IndexedFieldDescriptor)field,columnIndex,columnName);
	}
	public boolean isValid() throws SQLException{
		return ((ScrollableResultSet)statement).isRowAvailable(getLength());
	}
}
