/*
 * Cursor over a ResultTable that keeps its place in a QueryResult buffer of records and flags.
 * Navigation, lookups, record encoding and value reads are all delegated to the ResultTable held
 * in statement, most of them with this buffer passed along. A row is identified by the byte record
 * at the buffer's current position. transform and applyFilter zero the buffer's count even when
 * they throw.
 */
package com.valsalia.sql;

import com.valsalia.codec.ColumnRef;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobRowCursor extends ResultSetBase
{
   /**
    * Every navigation, lookup and read method dereferences this buffer directly, so it has to be
    * set before any of them runs.
    */
   protected transient QueryResult buffer = null;

   protected BlobRowCursor(ResultTable command, String aTableName)
   {
      super(command, aTableName);
   }

   protected RowData getSession()
   {
      return buffer;
   }

   protected int getStatusCode()
   {
      return -2;
   }

   public byte[] getRowBytes()
   {
      // The row number, deleted and locked checks all key off these bytes at the current position.
      return buffer.records[buffer.position];
   }

   public int getRowNumber()
   throws SQLException
   {
      return((ResultTable)statement).rowNumberOf(getRowBytes());
   }

   protected void moveBeforeFirst()
   throws SQLException
   {
      ((ResultTable)statement).moveBeforeFirst(buffer);
   }

   protected void moveAfterLast()
   throws SQLException
   {
      ((ResultTable)statement).moveToEnd(buffer);
   }

   protected boolean moveRelative(int rows)
   throws SQLException
   {
      // A new buffer holds no key yet: it starts before the first row.
      if(buffer.count == 0 && buffer.records[0] == null)
         moveBeforeFirst();
      return((ResultTable)statement).moveRelative(buffer, rows);
   }

   protected boolean moveToRow(byte[] rowKey)
   throws SQLException
   {
      // Seeking a row and inserting a cell share one lookup with type 1; insertCell first reads
      // its key bytes from the ColumnRef.
      return insertOrFind(rowKey, 1);
   }

   public boolean insertCell(ColumnRef aRow)
   throws SQLException
   {
      return insertOrFind(aRow.readBytes(), 1);
   }

   private boolean insertOrFind(byte[] key, int type)
   throws SQLException
   {
      return((ResultTable)statement).moveToRecord(key, buffer, type);
   }

   protected int readKey(int[] columns, ResultSet rows)
   throws SQLException
   {
      return((ResultTable)statement).readKey(columns, rows);
   }

   protected byte[] encodeRecord(int[] columns, Object[] values, Object[] generated)
   throws SQLException
   {
      return((ResultTable)statement).encodeRecord(columns, values, generated);
   }

   protected byte[] transform(byte[] rowKey, int[] columns, Object[] values
   , Object[] oldValues, int[] aSourceIndexes, boolean aSetNulls)
   throws SQLException
   {
      try
      {
         return((ResultTable)statement).transform(buffer, rowKey, columns, values
            , oldValues, aSourceIndexes, aSetNulls);
      }
      finally
      {
         // Zeroing count in finally empties the buffer's row count whether transform returns or
         // throws.
         buffer.count = 0;
      }
   }

   public boolean isNull()
   throws SQLException
   {
      // The null test reads the flag stored for the current position, not the record bytes.
      return Table.isNullMarker(buffer.flags[buffer.position]);
   }

   protected boolean applyFilter(byte[] aRowId, boolean aExpr)
   throws SQLException
   {
      try
      {
         return ((ResultTable)statement).applyFilter(aRowId, aExpr);
      }
      finally
      {
         buffer.count = 0;
      }
   }

   public Object resolveValue(FieldDescriptor aField, int newMode
   , String aMode)
   throws SQLException
   {
      return((ResultTable)statement).getValue(buffer, (IndexedFieldDescriptor) aField, newMode, aMode);
   }

   protected boolean isRowDeleted()
   throws SQLException
   {
      return ((ResultTable) statement).isDeleted(getRowBytes());
   }

   protected boolean isLocked()
   throws SQLException
   {
      return ((ResultTable) statement).getHandle().isLocked(getRowBytes());
   }

}
