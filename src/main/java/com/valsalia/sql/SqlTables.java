/*
 * Holds two short tables, each decoded by ByteConverter when the class loads.
 */
package com.valsalia.sql;

import com.valsalia.global.ByteConverter;

class SqlTables {
	/**
	 * Uses row zero of its own decodeTable call, not of rows.
	 */
	protected static final short[] defaultRow = ByteConverter.decodeTable("")[0];

	protected static final short[][] rows = ByteConverter
			.decodeTable("");
}
