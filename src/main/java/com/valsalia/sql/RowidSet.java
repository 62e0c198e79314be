package com.valsalia.sql;

import com.valsalia.codec.RowBuffer;
import com.valsalia.global.IntList;
import com.valsalia.global.IntSequence;

import java.sql.SQLException;

/**
 * Row ids held as ranges {first, last}, in rising order and without overlaps: the rows of a
 * condition on the row number (RowidScope).
 */
class RowidSet implements IntSequence {

	/** The ranges; first and last are both in the range. */
	private final int[][] ranges;

	/** The number of ids. */
	private final int count;

	/**
	 * @param set ranges sorted by their first id; empty ranges (first above last) are left out and
	 *        overlapping ones joined
	 * @param segments the number of ids the ranges hold, overlaps counted twice
	 */
	RowidSet(RowBuffer set, int segments) {
		IntList bounds = new IntList(set.getCount() * 2);
		for (int i = 0; i < set.getCount(); i++) {
			int first = set.getRange(i)[0], last = set.getRange(i)[1];
			if (first > last) {
				continue;
			}
			int n = bounds.size();
			if (n > 0 && first <= bounds.get(n - 1) + 1) {
				if (last > bounds.get(n - 1)) {
					bounds.set(n - 1, last);
				}
			} else {
				bounds.add(first);
				bounds.add(last);
			}
		}
		this.ranges = new int[bounds.size() / 2][];
		int total = 0;
		for (int i = 0; i < ranges.length; i++) {
			ranges[i] = new int[] { bounds.get(2 * i), bounds.get(2 * i + 1) };
			total += ranges[i][1] - ranges[i][0] + 1;
		}
		this.count = total;
	}

	/** @return the number of ids */
	public int count() {
		return count;
	}

	public int size() {
		return count;
	}

	/** @return the id at index, counted from 0 in rising order */
	public int get(int index) {
		for (int i = 0; i < ranges.length; i++) {
			int length = ranges[i][1] - ranges[i][0] + 1;
			if (index < length) {
				return ranges[i][0] + index;
			}
			index -= length;
		}
		throw new IndexOutOfBoundsException("Index: " + index);
	}

	/** @return the highest id, 0 without ids */
	public int max() {
		return ranges.length == 0 ? 0 : ranges[ranges.length - 1][1];
	}

	/** @return an estimate of the memory the ranges take, in bytes */
	int memorySize() {
		return 16 + ranges.length * 24;
	}

	/**
	 * @return the number of ids that are rows of owner (up to its row count); all ids without an
	 *         owner
	 */
	int countIn(RowSource owner) throws SQLException {
		if (owner == null) {
			return count;
		}
		int rows = owner.countRows(false), n = 0;
		for (int i = 0; i < ranges.length && ranges[i][0] <= rows; i++) {
			n += Math.min(ranges[i][1], rows) - ranges[i][0] + 1;
		}
		return n;
	}

	/**
	 * The ids of both sets: an IntList when they are fewer than 5, else a RowidSet.
	 */
	static Object intersectSets(RowidSet a, RowidSet b) {
		RowBuffer common = new RowBuffer(Math.max(4, a.ranges.length + b.ranges.length));
		int total = 0;
		for (int i = 0, j = 0; i < a.ranges.length && j < b.ranges.length;) {
			int first = Math.max(a.ranges[i][0], b.ranges[j][0]);
			int last = Math.min(a.ranges[i][1], b.ranges[j][1]);
			if (first <= last) {
				common.addRange(first, last);
				total += last - first + 1;
			}
			if (a.ranges[i][1] < b.ranges[j][1]) {
				i++;
			} else {
				j++;
			}
		}
		if (total < 5) {
			IntList ids = new IntList(total);
			for (int i = 0; i < common.getCount(); i++) {
				for (int k = common.getRange(i)[0]; k <= common.getRange(i)[1]; k++) {
					ids.add(k);
				}
			}
			return ids;
		}
		return new RowidSet(common, total);
	}
}
