/*
 * Positions a row locator within a scrollable result set and forwards reads, moves, updates,
 * inserts and deletes to that result set. The locator buffer doubles as the session, and its
 * position in the result set serves as the current row id, encoded to bytes with ByteConverter
 * where a byte form is needed. Ids in byte form are decoded back to ints before moving, updating
 * or deleting, and the byte-keyed update and delete paths reset the locator's state to zero
 * whatever their outcome.
 */
package com.valsalia.sql;

import com.valsalia.codec.ColumnRef;
import com.valsalia.global.ByteConverter;
import com.valsalia.io.BlockWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LobStream extends ResultSetBase {
	protected transient FixedRecordBuffer locator=null;

	protected LobStream(ScrollableResultSet resultSet,String columnName){
		super(resultSet,columnName);
	}

	protected RowData getSession(){
		return locator;
	}

	protected void writeBytes(BlockWriter out, byte[] data,int len)throws SQLException{
		out.writeBlock(getRowNumber(),data,len);
	}
	public byte[] getRowBytes() throws SQLException{
		return ByteConverter.toBytes(getRowNumber());
	}
	/**
	 * The locator's current row position in the owning result set, also used as the current row
	 * id.
	 */
	public int getRowNumber() throws SQLException{
		return ((ScrollableResultSet)statement).getRowPosition(locator);
	}
	protected void moveBeforeFirst(){
		((ScrollableResultSet)statement).resetRow(locator);
	}
	protected void moveAfterLast() throws SQLException{
		((ScrollableResultSet)statement).positionAfterLast(locator);
	}

	protected boolean moveRelative(int offset) throws SQLException{
		return ((ScrollableResultSet)statement).moveRelative(locator,offset);
	}
	/**
	 * Decodes the byte id and moves the locator there with mode 1; setClob reads the id from a
	 * column reference and does the same.
	 */
	protected boolean moveToRow(byte[] data)throws SQLException{
		return writeData(ByteConverter.toInt(data),1);
	}
	public boolean setClob(ColumnRef clob)throws SQLException{
	  return writeData(clob.readInt(),1);
	}
	protected boolean writeData(int lobId,int mode)throws SQLException{
		return ((ScrollableResultSet)statement).moveToRow(lobId,locator,mode);
	}
	protected byte[] transform(byte[] value,int[] columns,Object[] val,Object[] old,int[] op,boolean autoCorrect) throws SQLException{
		// Returns the input bytes when the update reports success, and null otherwise.
		return executeLocator(ByteConverter.toInt(value),columns,val,old,op,autoCorrect)?value:null;
	}
	protected boolean matchAll(int[] columns,Object[] val,Object[] old,int[] op,boolean autoCorrect)throws SQLException{
		return executeLocator(getRowNumber(),columns,val,old,op,autoCorrect);
	}
	private boolean executeLocator(int id,int[] columns,Object[] val,Object[] old,int[] op,boolean autoCorrect)throws SQLException{
		try{
			return ((ScrollableResultSet)statement).updateValues(locator,id,columns,val,old,op,autoCorrect);
		}
		finally{
			// Runs in finally, so the locator's state is reset even when updateValues throws.
			locator.state=0;
		}
	}
	protected int readKey(int[] columns,ResultSet data)throws SQLException{
		return ((ScrollableResultSet)statement).loadFrom(columns,data);
	}
	protected byte[] encodeRecord(int[] columns,Object[] val,Object[] old) throws SQLException{
		// The int that insertRow returns for the new row is converted to bytes; writeRecord below
		// discards it.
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
			locator.state=0;
		}
	}
	protected boolean testAll(boolean b)throws SQLException{
		return applyFlag(getRowNumber(),b);
	}
	private boolean applyFlag(int id,boolean b)throws SQLException{
	  return ((ScrollableResultSet)statement).deleteRowAt(id,b);
	}
	public Object resolveValue(FieldDescriptor field,int columnIndex,String columnName) throws SQLException{
		return ((ScrollableResultSet)statement).getColumnValue(locator,(IndexedFieldDescriptor)field,columnIndex,columnName);
	}
	protected boolean isLocked() throws SQLException{
		return ((ScrollableResultSet)statement).isRowAvailable(getRowNumber());
	}
}
