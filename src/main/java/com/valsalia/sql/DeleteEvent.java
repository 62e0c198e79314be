package com.valsalia.sql;

/**
 * A pending removal of one row from the result sets built over its table.
 */
abstract class DeleteEvent extends PendingRequest {

	/** The id of the removed row. */
	protected int count;

	protected DeleteEvent(int count) {
		this.count = count;
	}
}
