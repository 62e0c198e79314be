/*
 * Row data that pairs a statement source with a privilege checker, and drops the checker's
 * reference after the base release.
 */
package com.valsalia.sql;

class BlobBackedRowData extends StatementResult
{
   protected transient PrivilegeChecker blobSource = null;

   protected BlobBackedRowData(StatementSource tmpCursor, PrivilegeChecker tmpSource)
   {
      statementSource = tmpCursor;
      blobSource = tmpSource;
   }

   protected void release(int depth)
   {
      super.release(depth);
      blobSource = null;
   }

}
