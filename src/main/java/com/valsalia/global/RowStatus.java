package com.valsalia.global;

/**
 * Status codes of rows read into a work area.
 */
public final class RowStatus {

	private RowStatus() {
	}

	/** The row was read and accepted by the row filter. */
	public static final int MATCHED = 1;
}
