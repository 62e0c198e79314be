package com.valsalia.sql;

import com.valsalia.expr.ColumnRef2;

class CachedRowData extends StatementResult
{
   protected transient int[] columnIndexes;
   protected transient Object[][] cachedRows;
   protected transient InnerStatement parent;
   protected transient ColumnRef2 lobStore;
   /** The parameter markers of the VALUES rows. */
   protected transient com.valsalia.global.ObjectList parameters;

   protected CachedRowData(StatementSource tmpCursor, int[] tmpColumns, Object[][] rowData, InnerStatement tmpParent, ColumnRef2 tmpLobStore)
   {
      statementSource = tmpCursor;

      columnIndexes = tmpColumns;
      cachedRows = rowData;
      parent = tmpParent;
      lobStore = tmpLobStore;
   }

   /**
    * Releases the chain too: the parent gets the same depth before the link is dropped, so the
    * parent is released only once.
    */
   protected void release(int depth)
   {
      super.release(depth);

      columnIndexes = null;
      cachedRows = null;
      if(parent != null)
      {
         parent.release(depth);
         parent = null;
      }
      lobStore = null;
   }

}
