/*
 * Exposes one row of values, set through setRow, as a Lob whose row number and key are both the
 * row index.
 */
package com.valsalia.sql;

import java.sql.SQLException;

public class SingleRowAccessor implements Lob
{
   transient private IndexedQuery source;

   public transient int rowIndex;
   transient private Object[] rowValues;

   private IndexedQuery getSource() throws SQLException{ return source; }

   public int getRowNumber() { return rowIndex; }

   public int getRowKey() { return rowIndex; }

   public SingleRowAccessor(IndexedQuery base) { source = base; }

   public void setRow(int newRowIndex, Object[] row) { rowIndex = newRowIndex; rowValues = row; }

   public boolean isNull() throws SQLException { return rowValues == null; }

   public Object resolveValue(FieldDescriptor aField, int newMode, String aMode)
   throws SQLException
   {
      Object value = null;
      // Returns null when no row is set or the field's ordinal is past the row's end; a
      // three-value row gives null for ordinal 3.
      if(rowValues != null && rowValues.length > aField.getOrdinal())
         value = rowValues[aField.getOrdinal()];
      return value;
   }

}
