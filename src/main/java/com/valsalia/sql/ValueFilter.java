package com.valsalia.sql;

import com.valsalia.global.IntList;

/**
 * The row ids a condition left over, which a row-id scope is narrowed to (RowidScope.filterBy).
 */
class ValueFilter {

	protected IntList values;

	protected ValueFilter(IntList values) {
		this.values = values;
	}
}
