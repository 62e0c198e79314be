/*
 * Contract for a deferred request that can be run against a row source, cancelled, or polled for
 * readiness.
 */
package com.valsalia.sql;

import java.sql.SQLException;

abstract class PendingRequest 
{
  protected abstract void execute(RowSource paramRowGroup) throws SQLException;

  protected abstract void cancel();

  protected abstract boolean isReady();
}
