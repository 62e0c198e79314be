/*
 * Describes the result columns and parameters of a callable SQL statement as procedure-column
 * metadata rows. The first describeColumns call prepares the statement on the given connection,
 * keeps its result and parameter metadata, and closes it. Later calls reuse that metadata once the
 * result metadata is non-null. Each result column and parameter whose name matches the pattern
 * becomes a 13-slot row added to the caller's buffer. getParameterCount uses the constructor's
 * count until parameter metadata has been loaded.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.global.ValueConverter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class CallStatementInfo
{
   public String sqlText;
   private ResultSetMetaData resultMeta;
   private ParameterMetaData paramMeta;
   private int paramCount;
   private boolean procedureFlag;

   /**
    * Once parameter metadata is loaded, its count takes over from the count given to the
    * constructor.
    */
   public int getParameterCount() throws SQLException { return paramMeta != null ? paramMeta.getParameterCount() : paramCount; }

   public boolean isProcedure() { return procedureFlag; }

   public CallStatementInfo(String sql, int count, boolean iInPropedure)
   {
      sqlText = sql;
      paramCount = count;
      procedureFlag = iInPropedure;
   }

   public void describeColumns(Connection c, ObjectList resultParamBuffer
      , String aCategory, String aSchema, String aProcedureName, String aPattern)
   throws SQLException
   {
      String columnName = null;

      // Metadata is fetched only while resultMeta is null, so a statement whose getMetaData
      // returns null is prepared again on each call.
      if(resultMeta == null)
      {
         CallableStatement prepared = c.prepareCall(sqlText);
         try
         {
            resultMeta = prepared.getMetaData();
            paramMeta = prepared.getParameterMetaData();
         }
         finally
         {
            // Closing in finally releases the statement even when a metadata call throws; the
            // metadata objects obtained before the close stay in the fields.
            prepared.close();
         }
      }

      if(resultMeta != null)
      {
         for(int i = 1; i <= resultMeta.getColumnCount(); ++i)
         {
            columnName = resultMeta.getColumnLabel(i);
            if(AbstractConnection.matchesPattern(columnName, aPattern))
            {
               // Slots run catalog, schema, procedure, column name, column kind, SQL type, type
               // name, precision, length, scale, radix and nullability. Display size fills both
               // the precision and length slots, and the radix is always 10. Slot 12 holds the
               // underlying column name, while slot 3 holds the label.
               Object[] parameters = new Object[13];

               parameters[0] = aCategory;
               parameters[1] = aSchema;
               parameters[2] = aProcedureName;
               parameters[3] = columnName;
               parameters[4] = ValueConverter.intObject(DatabaseMetaData.procedureColumnResult);
               parameters[5] = ValueConverter.intObject(resultMeta.getColumnType(i));
               parameters[6] = resultMeta.getColumnTypeName(i);
               parameters[7] = ValueConverter.intObject(resultMeta.getColumnDisplaySize(i));
               parameters[8] = ValueConverter.intObject(resultMeta.getColumnDisplaySize(i));
               parameters[9] = ValueConverter.intObject(resultMeta.getScale(i));
               parameters[10] = ValueConverter.intObject(10);
               parameters[11] = ValueConverter.intObject(DatabaseMetaData.procedureNullable);
               parameters[12] = resultMeta.getColumnName(i);
               resultParamBuffer.add((Object)parameters);
            }
         }
      }

      if(paramMeta != null)
      {
         for(int i = 1; i <= paramMeta.getParameterCount(); ++i)
         {
            // Parameter names are read through the driver's own metadata type, so paramMeta has to
            // be of that class or this cast throws ClassCastException.
            String paramName = ((HxttParameterMetaData)paramMeta).getParameterName(i);
            if(AbstractConnection.matchesPattern(paramName, aPattern))
            {
               // Parameters use the same layout, but every one is reported as an IN column with
               // unknown nullability. The precision fills both size slots and slot 12 is left
               // null.
               Object[] parameters = new Object[13];

               parameters[0] = aCategory;
               parameters[1] = aSchema;
               parameters[2] = aProcedureName;
               parameters[3] = paramName;
               parameters[4] = ValueConverter.intObject(DatabaseMetaData.procedureColumnIn);
               parameters[5] = ValueConverter.intObject(paramMeta.getParameterType(i));
               parameters[6] = paramMeta.getParameterTypeName(i);
               parameters[7] = ValueConverter.intObject(paramMeta.getPrecision(i));
               parameters[8] = ValueConverter.intObject(paramMeta.getPrecision(i));
               parameters[9] = ValueConverter.intObject(paramMeta.getScale(i));
               parameters[10] = ValueConverter.intObject(10);
               parameters[11] = ValueConverter.intObject(DatabaseMetaData.procedureNullableUnknown);
               resultParamBuffer.add((Object)parameters);
            }
         }
      }
   }

}
