/*
 * Parse node of type 81 pairing a column group with a Boolean flag, both stored as given.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.Column;

class FlagClause extends ParseNode
{
   protected Column columns;
   protected Boolean flag;

   protected FlagClause(Column colGroup, Boolean flag)
   {
      nodeType = 81;
      columns = colGroup;
      this.flag = flag;
   }

}
