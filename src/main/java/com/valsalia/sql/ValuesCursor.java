/*
 * Turns a VALUES list into a derived table. The constructor normalizes the values into rows,
 * checks each row against the column list, derives column metadata from the first row and wraps
 * the rows in a list-backed result set. getResultSet returns that result set, and release closes
 * it after the base release.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ListResultSet;
import com.valsalia.sql.common.SqlTypeUtil;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

class ValuesCursor extends DerivedTable
{
   private ListResultSet resultSet;

   protected ValuesCursor(String ownerName
      , ObjectList tmpColumns
      , ObjectList tmpValues
      , CacheSettings cacheSettings
      , String defaultOwner)
   throws SQLException
   {
      super(ownerName, cacheSettings);

      // a single column with several values means one value per row
      if(tmpColumns.elements() == 1 && tmpValues.elements() > 1
         && !(tmpValues.get(0) instanceof Object[]) )
      {
         // For example, column x with values 1, 2, 3 becomes three one-element rows; a list whose
         // first entry is already an array is left alone.
         ObjectList newValue = new ObjectList(tmpValues.elements());
         for(int i = 0; i < tmpValues.elements(); ++i)
            newValue.add(new Object[]{tmpValues.get(i)});
         tmpValues = newValue;
      }

      ObjectList newValue = new ObjectList(tmpValues.elements());
      // When the first entry is an array, every entry must be an Object[] whose length equals the
      // column count, or error 270337 is thrown.
      if(tmpValues.elements() > 0 && tmpValues.get(0) instanceof Object[])
      {
         for(int i = 0; i < tmpValues.elements(); ++i)
         {
            if(!(tmpValues.get(i) instanceof Object[]))
               throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list."
                  ,270337);

            Object[] newValue2 = (Object[])tmpValues.get(i);
            if(newValue2.length != tmpColumns.elements())
               throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list."
                  , 270337);

            newValue.add(newValue2);
         }
      }
      else
      {
         // Otherwise the flat list is one row and must hold exactly one value per column; an empty
         // list fails here unless there are no columns.
         if(tmpValues.elements() != tmpColumns.elements())
            throw SQLState.SQLException("Values Grammar Error: column list must correspond to value list."
               , 270337);
         newValue.add(tmpValues.toArray());
      }

      Object[] columns = null;
      if(newValue.elements() > 0)
      {
         // Types come from the first row only. A non-null value yields a new nullable ColumnInfo
         // with its SQL type and data length, while a null value keeps the given column entry.
         columns = new Object[tmpColumns.elements()];
         Object[] newObject = (Object[])newValue.get(0);
         for(int i = 0; i < tmpColumns.elements(); ++i)
         {
            if(newObject[i] == null)
               columns[i] = tmpColumns.get(i);
            else
            {
               columns[i] = new ColumnInfo(null, 0, (String)tmpColumns.get(i)
                  , SqlTypeUtil.getSqlTypeOf(newObject[i]), ResultSetMetaData.columnNullable
                  , ExpressionUtil.dataLength(newObject[i], 32), 0, 0, defaultOwner);
            }
         }
      }
      else
         columns = tmpColumns.toArray();

      super.initColumns(columns, false, defaultOwner);

      // The result set is built over the normalized rows, with descriptors made from the same
      // column array.
      resultSet = new ListResultSet(FieldDescriptor.fromObjects(columns, defaultOwner)
         , newValue, defaultOwner);
   }

   protected ResultSet getResultSet()
   throws SQLException
   {
      return resultSet;
   }

   protected void release(int srcIndex)
   throws SQLException
   {
      // The base release runs first. A failed close is swallowed, and the finally still clears the
      // reference, so a later release does not close it again.
      super.release(srcIndex);

      if(resultSet != null)
      {
         try
         {
            resultSet.close();
         }
         catch(SQLException ex)
         {
            return;
         }
         finally
         {
            resultSet = null;
         }
      }
   }

}
