/*
 * Exposes one index relation of a table, picked by position in the checker's relations, to the
 * optimizer: mapSlot turns a key position into a column index and nextSlot searches the reverse
 * way.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.ExprOptimizer;

class ColumnView extends ExprOptimizer
{
	ColumnInfo	columnInfo;

	protected ColumnView(final Table tc, final int index)
	{
		super(tc.columnCount);
		columnInfo = tc.checker.relations[index];
	}

	protected int mapSlot(final int slot)
	{
		return columnInfo.columnIndexes[slot];
	}

	public int nextSlot(final int slot)
	{
		return com.valsalia.global.ArrayUtil.indexOfInt(columnInfo.columnIndexes, slot);
	}

	protected String describe()
	{
		return columnInfo.getStringValue(null);
	}

	protected int capacity()
	{
		return columnInfo.keySize;
	}
}
