package com.valsalia.sql;

/**
 * A pending change of one row for the result sets built over its table.
 */
abstract class UpdateEvent extends PendingRequest {

	/** The key of the changed row. */
	protected byte[] keyBytes;

	protected UpdateEvent(byte[] keyBytes) {
		this.keyBytes = keyBytes;
	}
}
