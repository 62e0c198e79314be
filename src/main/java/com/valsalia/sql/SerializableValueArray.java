/*
 * Column ids, types and values held in parallel arrays and rendered into a StringBuffer as
 * '&'-separated fields.
 */
package com.valsalia.sql;

import com.valsalia.expr.ExpressionUtil;

import java.sql.SQLException;

public class SerializableValueArray extends TypedValueArray
{
   public int[] columnIds = null;

   public byte[][][] byteValues;

   public SerializableValueArray(int[] columnIds, int[] columnTypes, Object[] columnValues)
   {
      this.columnIds = columnIds;
      this.columnTypes = columnTypes;
      this.columnValues = columnValues;
      // One slot per column is allocated, but the inner byte arrays are left null here.
      byteValues = new byte[columnTypes.length][][];
   }

   /**
    * Each column appends '&', its id as one char, '&', its type as one char, '&' and then its
    * value. For example, id 3 and type 12 append the chars with codes 3 and 12. A value that
    * resolve rejects with SQLException is appended unresolved.
    */
   public StringBuffer appendTo(StringBuffer sb)
   {
      for(int i = 0; i < columnTypes.length; ++i)
      {
         sb.append('&');
         sb.append((char)columnIds[i]);
         sb.append('&');
         sb.append((char)columnTypes[i]);
         sb.append('&');
         try
         {
            Object converted = ExpressionUtil.resolve(columnValues[i], 1, null);
            ExpressionUtil.appendValue(sb, converted);
         }
         catch(SQLException ex)
         {
            ExpressionUtil.appendValue(sb, columnValues[i]);
         }
      }
      return sb;
   }

}
