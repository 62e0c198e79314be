package com.valsalia.sql;

import com.valsalia.codec.ColumnRef;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobRowCursor extends ResultSetBase
{
   /**
    * The current row buffer; null until it is set, so the row methods below need it to be present.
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
      // A fixed status code that marks this cursor kind.
      return -2;
   }

   public byte[] getRowBytes()
   {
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

   protected boolean moveRelative(int tmpRow)
   throws SQLException
   {
      // A new buffer holds no key yet: it starts before the first row.
      if(buffer.count == 0 && buffer.records[0] == null)
         moveBeforeFirst();
      return((ResultTable)statement).moveRelative(buffer, tmpRow);
   }

   protected boolean moveToRow(byte[] tmpUpdate)
   throws SQLException
   {
      // Mode 1 is passed to locate for both the byte form and the cell form.
      return insertOrFind(tmpUpdate, 1);
   }

   public boolean insertCell(ColumnRef aRow)
   throws SQLException
   {
      return insertOrFind(aRow.readBytes(), 1);
   }

   private boolean insertOrFind(byte[] tmpRef, int type)
   throws SQLException
   {
      return((ResultTable)statement).moveToRecord(tmpRef, buffer, type);
   }

   protected int readKey(int[] tmpUpdate, ResultSet tmpUpdates)
   throws SQLException
   {
      return((ResultTable)statement).readKey(tmpUpdate, tmpUpdates);
   }

   protected byte[] encodeRecord(int[] tmpIDs, Object[] tmpColumnNames, Object[] tmpData)
   throws SQLException
   {
      return((ResultTable)statement).encodeRecord(tmpIDs, tmpColumnNames, tmpData);
   }

   protected byte[] transform(byte[] tmpUpdate, int[] tmpIDs, Object[] tmpColumnNames
   , Object[] tmpStreamNames, int[] aSourceIndexes, boolean aSetNulls)
   throws SQLException
   {
      try
      {
         return((ResultTable)statement).transform(buffer, tmpUpdate, tmpIDs, tmpColumnNames
            , tmpStreamNames, aSourceIndexes, aSetNulls);
      }
      finally
      {
         // The buffered rows are discarded even when the transform fails, because the statement
         // may have reused the buffer.
         buffer.count = 0;
      }
   }

   public boolean isNull()
   throws SQLException
   {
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
         // As in transform, the buffered rows are always invalidated.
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
