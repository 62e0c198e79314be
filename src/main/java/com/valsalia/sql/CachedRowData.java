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
   protected transient RowDescriptor descriptor=null;
   protected transient Object key=null;
   protected transient int[] indexes;
   protected transient Object[] values=null;
   protected transient int[] types=null;
   protected transient int[] scales=null;
   /**
    * Unlike the other fields, complete is not transient.
    */
   protected boolean complete=false;

   protected CachedRowData(StatementSource tmpCursor, int[] tmpColumns, Object[][] rowData, InnerStatement tmpParent, ColumnRef2 tmpLobStore)
   {
      statementSource = tmpCursor;

      columnIndexes = tmpColumns;
      cachedRows = rowData;
      parent = tmpParent;
      lobStore = tmpLobStore;
   }

   protected CachedRowData(StatementSource statementSource,RowDescriptor descriptor,Object key,int[] indexes,Object[] values,int[] types,int[] scales,boolean complete){
      this.statementSource=statementSource;
      this.descriptor=descriptor;
      this.key=key;
      this.indexes=indexes;
      this.values=values;
      this.types=types;
      this.scales=scales;
      this.complete=complete;
   }

   /**
    * Releases the chain too: the parent gets the same depth before the link is dropped, so the
    * parent is released only once. Drops references to the row data and metadata; the key, the
    * scales and the completeness flag are kept.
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
      descriptor=null;
      indexes=null;
      values=null;
      types=null;
   }

}
