package com.valsalia.sql.remote;

import com.valsalia.sql.common.ColumnInfo;

/**
 * What the server tells of a result set that stays on the server: its columns, the table it
 * reads, and its concurrency.
 */
class RowBase {

	ColumnInfo[] columns;

	/** The name of the table the rows come from, or null. */
	String sql;

	int concurrency;

	String cursorName;
}
