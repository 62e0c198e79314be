package com.valsalia.sql;

import com.valsalia.global.ObjectList;

/**
 * A SortedValueMap based on a sorted ObjectList of {@link CountTarget}
 */
public class SortedValueMap extends ObjectList {

	/**
	 * Inserts an element int the map.
	 *
	 * @param obj KEY
	 * @param val
	 *            recordId
	 */
	public void putValue(Object obj, int val) {
		// Elements stay sorted by CountTarget.compareTo. An existing key adds to its count;
		// otherwise a new entry goes in at -(k + 1), so k = -3 inserts at index 2.
		int k = binarySearch(elements, 0, size, obj);
		if (k >= 0) {
			((CountTarget) elements[k]).addCount(val);
		} else {
			insert((-(k + 1)),
					new ItemLink(obj, val));
		}
	}

	public void updateValue(Object obj, int val) {
		int k = binarySearch(elements, 0, size, obj);
		// An absent key is ignored, and the entry is kept in the list.
		if (k >= 0) {
			((CountTarget) elements[k]).removeCount(val);
		}
	}

	/**
	 * mask is used only when a new entry is created.
	 */
	public void putValueWithCount(Object fixedSizeKeyBitSet, int val, int mask) {
		int k = binarySearch(elements, 0, size, fixedSizeKeyBitSet);
		if (k >= 0) {
			((CountTarget) elements[k]).addCount(val);
		} else {
			insert((-(k + 1)),
					new IntBatch(fixedSizeKeyBitSet, val, mask));
		}
	}

	public int indexOfKey(Object key) {
		return binarySearch(elements, 0, size, key);
	}

	public int indexOfKeyFrom(int fromKey, Object compare) {
		// Only indexes fromKey through size - 1 are searched, but the result, including the
		// insertion point, is an absolute index.
		return binarySearch(elements, fromKey, size - fromKey, compare);
	}

	/**
	 * @param ds array to be searched
	 * @param fromIndex the leftmost (inclusivity) search index
	 * @param sz the number of elements to search
	 * @return index of the search key, if it is contained in the array; or
	 *         <code>-(index + 1)</code> where index is the insertion point: the
	 *         index of the first element greater than key. Note that this
	 *         guarantees that the return value will be <code>&gt;= 0</code> if
	 *         and only if the key is found.
	 */
	private static int binarySearch(Object[] ds, int fromIndex, int sz, Object cmp) {
		int min = fromIndex;
		int max = fromIndex + sz - 1;
		while (min <= max) {
			int mm = (min + max) / 2;
			int res = ((CountTarget) ds[mm]).compareTo(cmp);
			if (res < 0) {
				min = mm + 1;
			} else if (res > 0) {
				max = mm - 1;
			} else {
				return mm;
			}
		}
		// This is always negative, even when min is 0, which gives -1.
		return -(min + 1);
	}
}
