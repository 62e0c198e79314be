package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

class TransactionOptions
{
   Boolean readOnly = null;
   /**
    * Sentinel meaning no isolation level was given; readOptions keeps it when the map has no entry
    * for the requested type.
    */
   int isolationLevel = -80298029;

   /**
    * Each option may be set only once per SET TRANSACTION; a second occurrence is a syntax error,
    * not an overwrite.
    */
   protected static void setOption(IntObjectMap map, int opCode, Object value)
   throws SQLException
   {
      if(map.containsKey(opCode))
         throw SQLState.SQLException("Syntax Error: SET TRANSACTION " + describeOption(opCode) + "properity more than one time."
   , 270336);

      map.put(opCode, value);
   }

   private static String describeOption(int intCode)
   {
      // Code 173 describes the isolation level, and 180 describes the access mode.
      switch(intCode)
      {
         case 173:
            return "isolation level";
         case 180:
            return "transaction access mode";
         default:
            return "UNKNOWN OPTION " + intCode;
      }
   }

   /**
    * Reads the access mode from key 180 and the isolation level from key 173, where the level
    * rules store it whatever the statement type; a missing key leaves the default.
    */
   protected static TransactionOptions readOptions(int type, IntObjectMap set)
   throws SQLException
   {
      TransactionOptions options = new TransactionOptions();
      if(set.containsKey(180))
         options.readOnly = (Boolean)set.get(180);

      if(set.containsKey(173))
         options.isolationLevel =
            ((Number)set.get(173)).intValue();

      return options;
   }

}
