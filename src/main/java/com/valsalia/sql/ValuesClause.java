/*
 * Parse node of type 146 holding a VALUES clause's column definitions and its list of values,
 * stored without checks.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

class ValuesClause extends ParseNode
{
   protected Column columnDefs;
   protected ObjectList values;

   protected ValuesClause(Column tmpColumns, ObjectList tmpValues)
   {
      nodeType = 146;
      columnDefs = tmpColumns;
      values = tmpValues;
   }

}
