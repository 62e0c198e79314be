package com.valsalia.sql;

/**
 * A repeatable-read table over a RecordTable (LockingScrollableResultSet): when another
 * transaction starts changing the records (RecordTable.onEvent), it is given the pool that keeps
 * what it saw.
 */
public interface ChangeHandler {

	void attachPool(RecordPool pool);
}
