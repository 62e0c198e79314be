package com.valsalia.sql;

import com.valsalia.codec.ColumnRef;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BlobRowCursor extends ResultSetBase
{
   /**
    * The current row buffer; null until it is set, so the row methods below need it to be present.
    */
   protected transient BlobRowBuffer buffer = null;

   protected BlobRowCursor(BlobStatement command, String aTableName)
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

   public byte[] getCurrentBytes()
   {
      return buffer.records[buffer.currentIndex];
   }

   public int getRowKey()
   throws SQLException
   {
      return((BlobStatement)statement).getKey(getCurrentBytes());
   }

   public void deleteCurrent()
   throws SQLException
   {
      ((BlobStatement)statement).delete(buffer);
   }

   public void flushCurrent()
   throws SQLException
   {
      ((BlobStatement)statement).flush(buffer);
   }

   public boolean tryMoveTo(int tmpRow)
   throws SQLException
   {
      return((BlobStatement)statement).moveTo(buffer, tmpRow);
   }

   public boolean insertBytes(byte[] tmpUpdate)
   throws SQLException
   {
      // Mode 1 is passed to locate for both the byte form and the cell form.
      return insertOrFind(tmpUpdate, 1);
   }

   public boolean insertCell(ColumnRef aRow)
   throws SQLException
   {
      return insertOrFind(aRow.toBytes(), 1);
   }

   private boolean insertOrFind(byte[] tmpRef, int type)
   throws SQLException
   {
      return((BlobStatement)statement).locate(tmpRef, buffer, type);
   }

   protected int readKey(int[] tmpUpdate, ResultSet tmpUpdates)
   throws SQLException
   {
      return((BlobStatement)statement).readKey(tmpUpdate, tmpUpdates);
   }

   protected byte[] encodeRecord(int[] tmpIDs, Object[] tmpColumnNames, Object[] tmpData)
   throws SQLException
   {
      return((BlobStatement)statement).encodeRecord(tmpIDs, tmpColumnNames, tmpData);
   }

   protected byte[] transform(byte[] tmpUpdate, int[] tmpIDs, Object[] tmpColumnNames
   , Object[] tmpStreamNames, int[] aSourceIndexes, boolean aSetNulls)
   throws SQLException
   {
      try
      {
         return((BlobStatement)statement).transform(buffer, tmpUpdate, tmpIDs, tmpColumnNames
            , tmpStreamNames, aSourceIndexes, aSetNulls);
      }
      finally
      {
         // The buffered rows are discarded even when the transform fails, because the statement
         // may have reused the buffer.
         buffer.bufferedCount = 0;
      }
   }

   public boolean isNullRow()
   throws SQLException
   {
      return Table.isNullMarker(buffer.flags[buffer.currentIndex]);
   }

   protected boolean applyFilter(byte[] aRowId, boolean aExpr)
   throws SQLException
   {
      try
      {
         return ((BlobStatement)statement).applyFilter(aRowId, aExpr);
      }
      finally
      {
         // As in transform, the buffered rows are always invalidated.
         buffer.bufferedCount = 0;
      }
   }

   public Object getValue(FieldDescriptor aField, int newMode
   , String aMode)
   throws SQLException
   {
      return((BlobStatement)statement).getValue(buffer, (IndexedFieldDescriptor) aField, newMode, aMode);
   }

   public boolean isDeleted()
   throws SQLException
   {
      return ((BlobStatement) statement).isDeleted(getCurrentBytes());
   }

}
