/*
 * Holds a set of record numbers in an IntBitSet sized to the row count, seeded from an ItemLink's
 * flags or from one flag. The static helpers combine either kind of CountTarget into a caller's
 * bit set. Any target that is not an IntBatch is cast to ItemLink.
 */
package com.valsalia.sql;

import com.valsalia.global.IntBitSet;
import com.valsalia.global.IntList;
import com.valsalia.global.IntProcedure;

public class IntBatch extends CountTarget {
	IntBitSet counts;

	public IntBatch(ItemLink r, int rows) {
		super(r.owner);
		this.counts = new IntBitSet(rows);
		IntList rf = r.flags;
		// The bit set ignores order, so walking the list backwards gives the same result as
		// walking forwards.
		for (int i = rf.size() - 1; i >= 0; i--) {
			counts.set(rf.get(i));
		}
	}

	public IntBatch(Object statement, int flag, int rows) {
		super(statement);
		this.counts = new IntBitSet(rows);
		counts.set(flag);
	}

	public void addCount(int rec) {
		counts.set(rec);
	}

	public void removeCount(int rec) {
		counts.clear(rec);
	}

	public static final void mergeCountsFrom(IntBitSet bs, CountTarget t) {
		if (t instanceof IntBatch) {
			bs.or(((IntBatch) t).counts);
		} else { // ItemLink
			bs.addAll(((ItemLink) t).flags);
		}
	}

	public static final void mergeCountsTo(IntBitSet bs, CountTarget t) {
		if (t instanceof IntBatch) {
			((IntBatch) t).counts.forEach((IntProcedure) bs);
		} else { // ItemLink
			bs.setAll(((ItemLink) t).flags);
		}
	}
}
