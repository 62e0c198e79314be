package com.valsalia.sql;

/**
 * The query a sort buffer (ColumnCursor2.source) is filled from: its condition and the values
 * written into each sort record.
 */
final class OwnerHandle {

	protected Object condition;

	protected Object[] columns;

	protected OwnerHandle(Object condition, Object[] columns) {
		this.condition = condition;
		this.columns = columns;
	}
}
