package com.valsalia.sql;

import com.valsalia.codec.RowBuffer;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Provides an entity to transport rowids within table and process it with rows from
 * table.
 */
public class RowidScope extends CacheEntry
{

	private static final int[] singleBuf = new int[1];

	private static final int[] pairBuf = new int[2];

	protected RowidSet scope;

	/** The table of the rows, when known: countRows counts only its rows. */
	protected RowSource owner;

	/** Creates a rowid list for the ranges in the set. */
	public static final CacheEntry createRowidList(String name, RowBuffer set)
	{
		// The iteration state is reset before ranges are read, and empty ranges where start > end
		// add nothing.
		set.reset(new int[]
		{ 0 }, new boolean[]
		{ false });
		int segments = 0;
		for (int i = 0; i < set.getCount(); ++i)
		{
			if (set.getRange(i)[0] <= set.getRange(i)[1])
				segments += set.getRange(i)[1] - set.getRange(i)[0] + 1;
		}

		// determines the cache depending on segments
		if (segments < 5)
		{
			// for small size cache, flat to ordinary list
			IntList simple = new IntList(segments);
			if (segments > 0)
			{
				for (int i = 0; i < set.getCount(); ++i)
				{
					for (int k = set.getRange(i)[0]; k <= set.getRange(i)[1]; ++k)
						simple.add(k);
				}
			}
			return new ByteEntry(name, simple, 0);
		}
		else
		{
			return new RowidScope(name, new RowidSet(set, segments), 94);
		}
	}

	/**
	 * Scopes rowids to calculate depending on specific associate entities.
	 * 
	 * @param minId is minimum value of rowid.
	 * @param maxId is maximum value of rowid.
	 * @param type must be one of LT, LE, EQ, GE, GT, NE.
	 * @param rowid specifies rowid to scope.
	 * @return a valid range set for most constraints.
	 */
	public static final RowBuffer scopeRowids(int minId, int maxId, int type, int rowid)
			throws SQLException
	{
		// The shared static buffer is locked so that concurrent callers do not overwrite each
		// other's operands.
		synchronized (singleBuf)
		{
			singleBuf[0] = rowid;
			return calcScope(minId, maxId, type, singleBuf);
		}
	}

	/**
	 * Scopes rowids to calculate depending on specific associate entities.
	 * 
	 * @param minId is minimum value of rowid.
	 * @param maxId is maximum value of rowid.
	 * @param type only must be one of LT, LE, EQ, GE, GT, NE, INTERSECT or UNION.
	 * @param rowid1 specifies first rowid to scope.
	 * @param rowid2 specifies second change to scope.
	 * @return a valid range set for most constraints.
	 */
	protected static final RowBuffer scopeRowidsPair(int minId, int maxId, int type, int rowid1,
			int rowid2) throws SQLException
	{
		synchronized (pairBuf)
		{
			pairBuf[0] = rowid1;
			pairBuf[1] = rowid2;
			return calcScope(minId, maxId, type, pairBuf);
		}
	}

	// calculates rowid constrained scope by specified rowids.
	protected static final RowBuffer calcScope(int minId, int maxId, int type, int[] vars)
			throws SQLException
	{
		RowBuffer deter = new RowBuffer(5);
		switch (type)
		{
			case 33:
				maxId = vars[0] - 1;
				break;
			case 32:
				minId = vars[0] + 1;
				break;
			case 35:
				maxId = vars[0];
				break;
			case 34:
				minId = vars[0];
				break;
			case 30:
			case 37:
				minId = maxId = vars[0];
				break;
			case 36:
			{
				// Excluding one rowid splits [min,max] into two ranges; for example, rowid 5 in
				// [1,10] gives [1,4] and [6,10].
				int minRow = vars[0] - 1, maxRow = vars[0] + 1;
				if (maxRow > minId && minRow < maxId)
				{
					if (minRow < minId)
					{
						if (maxRow > minId)
							minId = maxRow;
						break;
					}

					if (maxRow > maxId)
					{
						if (maxId > minRow)
							maxId = minRow;
						break;
					}

					deter.addRange(minId, minRow);
					deter.addRange(maxRow, maxId);
					return deter;
				}
				break;
			}
			case 40:
			{
				// Each operand becomes a range of a single rowid.
				for (int i = 0; i < vars.length; i++)
					deter.addRange(vars[i], vars[i]);
				return deter;
			}
			case 41:
			{
				// The two bounds are narrowed to the overlap with [vars[0], vars[1]].
				if (vars[0] > minId)
					minId = vars[0];
				if (vars[1] < maxId)
					maxId = vars[1];
				break;
			}
			default:
				throw SQLState.SQLException(
						"IntScopeRowidList can't support calculate type " + type,
						270337);
		}
		// Other cases end with one range, which can be inverted when min > max; such a range is
		// not counted as rows.
		deter.addRange(minId, maxId);
		return deter;
	}

	public RowidScope(String name, RowidSet scope, int flags)
	{
		super(name, flags);
		this.scope = scope;
	}

	/** Tests the size of this container. */
	public int size()
	{
		return scope.count();
	}

	/** Tests maximum rowid in this scope. */
	public int maxRowid()
	{
		return scope.max();
	}

	/**
	 * Counts rows in the owner table.
	 */
	protected int countRows() throws SQLException
	{
		return scope.countIn(owner);
	}

	public int memorySize()
	{
		return scope.memorySize();
	}

	public int next()
	{
		return scope.get(position);
	}

	public byte[] current()
	{
		return ByteConverter.toBytes(next());
	}

	/** Creates a cursor for the contents. */
	public Result forOperator(int seek)
	{
		return new ByteWriter(scope, true, seek);
	}

	/** Intersects two scopes into one. */
	protected final static CacheEntry intersect(String name, RowidScope small, RowidScope large)
	{
		Object node = RowidSet.intersectSets(small.scope, large.scope);
		if (node instanceof IntList)
			return new ByteEntry(name, (IntList) node, small.mode);
		return new RowidScope(name, (RowidSet) node, small.mode);
	}

	/** Filter a scope by value filter. */
	protected final static CacheEntry filterBy(String name, RowidScope small, ValueFilter filter)
	{
		return new ByteEntry(name, IntList.retainAll(small.scope, filter.values.toArray()),
				small.mode);
	}
}
