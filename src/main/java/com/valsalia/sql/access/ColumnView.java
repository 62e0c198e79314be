package com.valsalia.sql.access;

import com.valsalia.sql.ExprOptimizer;

class ColumnView extends ExprOptimizer
{
	ColumnInfo	columnInfo;

	protected ColumnView(final Table tc, final int index)
	{
		super(tc.owner);
		columnInfo = tc.valueStore.columns[index];
	}

	protected int mapSlot(final int slot)
	{
		return columnInfo.slots[slot];
	}

	public int nextSlot(final int slot)
	{
		// Returns what ArrayUtil.find gives for slot in the slot table; mapSlot looks up the other
		// way.
		return com.valsalia.global.ArrayUtil.indexOfInt(columnInfo.slots, slot);
	}

	protected String describe()
	{
		return columnInfo.name;
	}

	protected int capacity()
	{
		return columnInfo.size;
	}
}
