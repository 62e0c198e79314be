package com.valsalia.sql;

import com.valsalia.codec.RowList;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * Provides a base entry the table that rowids were controlled by an entity of
 * type {@link RowFilter}.
 * 
 */
public class FilteredTable extends CachedTable
{
	private RowFilter filter;

	public FilteredTable(Transaction trans, String location, Column header, int cap,
			CacheSettings cfg)
	{
		super(trans, location, header, cap, cfg);
	}

	/** Binds to the handle and attaches this table to it. */
	public void bindHandle(TableHandle handle)
	{
		super.bindHandle(handle);
		((Table) handle).addObserver(this);
	}

	/** Sets a rowid filter to this table. */
	protected void setFilter(RowFilter filter)
	{
		this.filter = filter;
	}

	/** Counts rows in this table. */
	public int getRowCount(boolean resizing) throws SQLException
	{
		if (this.filter == null)
			return super.getRowCount(resizing);
		else
			return this.filter.count();
	}

	/** Tests if it is ready simply. */
	protected boolean isReady()
	{
		return super.isReady() && (this.filter == null || this.filter.isComplete());
	}

	/**
	 * Filters the entire data within an internal rowid bit entry.
	 */
	protected CacheEntry filterRows(CacheEntry bits, QueryResult fb, ComparisonExpr expr,
			int op, String fmt) throws SQLException
	{
		// The pending changes are merged only while the filter is incomplete; after that, the base
		// rows are already current.
		if (this.filter != null && !this.filter.isComplete())
		{
			RowList newSet = new RowList(bits.size());
			boolean applyDefs = true; // stays true while no row is skipped or added.
			bits.rewind(); // resets the position for iterating over all rows.
			while (bits.hasNext())
			{
				byte[] key = bits.current();
				// Keys the filter holds are removed, and keys with a changed value are dropped
				// here and added again below only if the new value passes.
				if (filter.containsKey(key))
				{
					applyDefs = false;
					continue;
				}

				FilterEntry entry = (FilterEntry) filter.keyMap.get(key);
				if (entry != null)
				{
					applyDefs = false;
					continue;
				}
				else
				{ // no change, use original row.
					newSet.addRow(key);
				}
			}

			// Changed rows are tested against the expression using their new values, and changes
			// with a null value are skipped.
			for (int i = 0; i < filter.entries.elements(); ++i)
			{
				FilterEntry change = (FilterEntry) filter.entries.get2(i);
				if (Table.isNull(change.value))
					continue;

				applyEntry(fb, change);
				if (ExpressionUtil.resolveBoolean(expr, 32, fmt))
				{
					applyDefs = false;
					// select according to filter.
					newSet.addRow(change.key);
				}
			}
			
			// The rowid entry is rebuilt only when some row was dropped or added; otherwise the
			// original bits go on unchanged.
			if (!applyDefs)
				bits = new BitEntry(bits.name, newSet, bits.mode);
		}

		return super.filterRows(bits, fb, expr, op, fmt);
	}

	/**
	 * Applies the changes of the filter to the buffered values.
	 */
	protected void filterColumns(QueryResult fb) throws SQLException
	{
		if (this.filter != null && !this.filter.isComplete())
		{
			boolean[] skips = null;
			// The changed value is applied before the removal check, so a row can get a new value
			// and still be removed.
			for (int i = 0; i < fb.count; ++i)
			{
				FilterEntry entry = (FilterEntry) this.filter.keyMap.get(fb.records[i]);
				if (entry != null)
					fb.setRecordAt(i, entry.value);
				if (filter.containsKey(fb.records[i]))
				{
					if (skips == null)
						skips = new boolean[fb.count];
					skips[i] = true; // filter row off.
				}
			}

			if (skips != null) // removes the skipped rows.
			{
				int index = 0;
				// Kept rows are packed to the front in their original order, and count is cut to
				// the number kept.
				for (int i = 0; i < fb.count; ++i)
				{
					if (skips[i] == false)
					{
						if (index != i)
							fb.copyRow(i, index);
						++index;
					}
				}
				fb.count = index;
			}
		}

		super.filterColumns(fb);
	}

	/**
	 * Maps the value of a key to its changed value if the filter has one.
	 */
	public byte[] mapValue(byte[] key, byte[] value) throws SQLException
	{
		if (this.filter != null && !filter.isComplete())
		{
			FilterEntry mapped = (FilterEntry) this.filter.keyMap.get(key);
			if (mapped != null)
				value = ArrayUtil.copyOf(mapped.value);
		}

		return super.mapValue(key, value);
	}

	/** Detaches the filter from this table. */
	public void bindDetach()
	{
		super.bindDetach();
		if (this.filter != null)
		{
			// The filter is detached and cleared before unbinding, so a second call does nothing;
			// a failed unbind is ignored.
			this.filter.detach(this);
			this.filter = null;
			try
			{
				getHandle().removeObserver(this);
			}
			catch (SQLException ignored)
			{
			}
		}
	}

	/** Overrides this method simply. */
	public void detachFilterOnClose()
	{
		super.detachFilterOnClose();
		if (this.filter != null)
		{
			this.filter.detach(this);
			this.filter = null;
			try
			{
				getHandle().removeObserver(this);
			}
			catch (SQLException ignored)
			{
			}
		}
	}
}
