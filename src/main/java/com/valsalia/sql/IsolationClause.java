/*
 * Parse node of type 171 carrying the transaction options it was built with.
 */
package com.valsalia.sql;

class IsolationClause extends ParseNode
{
   TransactionOptions options;

   protected IsolationClause(TransactionOptions tmpOptions)
   {
      nodeType = 171;
      options = tmpOptions;
   }

}
