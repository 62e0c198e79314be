/*
 * Exposes one row as a Lob, delegating the null check and value evaluation to its table, which
 * must still be open.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public class TableRowAccessor implements Lob
{
   transient private AbstractLockingTable table;

   transient private int rowIndex;
   transient private Object[] rowValues;

   private AbstractLockingTable openTable()
      throws SQLException
   {
      // Every null check and value read passes through this guard, which throws code 393216 once
      // the table is closed, naming the table in the message.
      if(table.isClosed())
      {
         throw SQLState.SQLException("Failed to access table " + table.getTableName() + " for it has been closed."
            , 393216);
      }
      return table;
   }

   public int getRowNumber() { return rowIndex; }

   public int getRowKey() { return rowIndex; }

   public TableRowAccessor(AbstractLockingTable tmpTable){ table = tmpTable; }

   public void setRow(int rowKey, Object[] tmpRow){ rowIndex = rowKey; rowValues = tmpRow; }

   public boolean isNull()throws SQLException { return openTable().checkNullRow(rowValues); }

   public Object resolveValue(FieldDescriptor aField, int newMode, String aMode)
   throws SQLException
   {
      return openTable().evaluate(rowValues, aField, newMode, aMode);
   }

}
