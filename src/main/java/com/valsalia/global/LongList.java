package com.valsalia.global;

/**
 * A dynamic array of longs.
 */
public class LongList {

	private transient int count = 0;

	private transient long[] o;

	public LongList() {
		this(16);
	}

	public LongList(int initialSize) {
		o = new long[initialSize < 0 ? 0 : initialSize];
	}

	/**
	 * A copy of list holding exactly its size() values.
	 */
	public LongList(LongList list) {
		synchronized (list) {
			this.count = list.count;
			o = new long[count];
			System.arraycopy(list.o, 0, o, 0, count);
		}
	}

	/**
	 * @return The number of values in this list
	 */
	public int size() {
		return count;
	}

	public synchronized long get(int i) {
		checkIndex(i);
		return o[i];
	}

	/** Same as get. */
	public long toLong(int i) {
		return get(i);
	}

	private void checkIndex(int i) {
		if (i >= count || i < 0) {
			throw new IndexOutOfBoundsException("Index: " + i + ", Size: " + count);
		}
	}

	public synchronized void add(long value) {
		ensureCapacity(count + 1);
		o[count++] = value;
	}

	/**
	 * Adds value only when it is not in the list yet.
	 */
	public synchronized void addUnique(long value) {
		if (ArrayUtil.indexOfLongRange(o, 0, count, value) < 0) {
			add(value);
		}
	}

	public synchronized void set(int i, long value) {
		checkIndex(i);
		o[i] = value;
	}

	public synchronized void insert(int i, long value) {
		// An index equal to size() appends.
		if (i > count || i < 0) {
			throw new IndexOutOfBoundsException("Index: " + i + ", Size: " + count);
		}
		ensureCapacity(count + 1);
		System.arraycopy(o, i, o, i + 1, count - i);
		o[i] = value;
		count++;
	}

	/**
	 * Overwrites the values from index on with those of from, growing the list where from reaches
	 * past its end.
	 */
	public synchronized void copyFrom(int index, LongList from) {
		if (index > count || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
		}
		long[] src = from.toArray();
		ensureCapacity(index + src.length);
		System.arraycopy(src, 0, o, index, src.length);
		if (index + src.length > count) {
			count = index + src.length;
		}
	}

	/**
	 * @return The index of value within [from, to), or -1
	 */
	public synchronized int indexOf(long value, int from, int to) {
		if (to > count) {
			to = count;
		}
		if (from < 0) {
			from = 0;
		}
		if (to <= from) {
			return -1;
		}
		return ArrayUtil.indexOfLongRange(o, from, to - from, value);
	}

	public synchronized void sort() {
		ArrayUtil.sortLongRange(o, 0, count);
	}

	/**
	 * @return The live buffer, which may be longer than size()
	 */
	public long[] array() {
		return o;
	}

	/**
	 * @return The first size() values of the inner array
	 */
	public synchronized long[] toArray() {
		return ArrayUtil.subLongs(o, 0, count);
	}

	/** Same as toArray: a copy of exactly size() values. */
	public long[] words() {
		return toArray();
	}

	/**
	 * Not supported: ValueCache has no constructor that other classes can reach.
	 */
	public ValueCache createCache() {
		throw new UnsupportedOperationException("LongList.createCache: ValueCache cannot be constructed");
	}

	/**
	 * @return A new list with the values of a followed by those of b
	 */
	public static LongList concat(LongList a, LongList b) {
		long[] x = a.toArray();
		long[] y = b.toArray();
		LongList res = new LongList(x.length + y.length);
		System.arraycopy(x, 0, res.o, 0, x.length);
		System.arraycopy(y, 0, res.o, x.length, y.length);
		res.count = x.length + y.length;
		return res;
	}

	/**
	 * The values of the larger list that occur in the smaller one, in the larger list's order;
	 * duplicates in the larger list are all kept. Neither input is changed.
	 */
	public static LongList intersect(LongList f1, LongList f2) {
		LongList larger = f1.size() >= f2.size() ? f1 : f2;
		LongList smaller = larger == f1 ? f2 : f1;
		// Sorts a copy of the smaller list and probes it once per value of the larger.
		long[] probe = smaller.toArray();
		ArrayUtil.sortLongRange(probe, 0, probe.length);
		long[] values = larger.toArray();
		LongList res = new LongList(Math.min(probe.length, values.length));
		for (int i = 0; i < values.length; i++) {
			if (ArrayUtil.binarySearchLongRange(probe, 0, probe.length, values[i]) >= 0) {
				res.add(values[i]);
			}
		}
		return res;
	}

	/**
	 * Grows the buffer by half plus one, or to desiredCapacity if that is larger.
	 */
	private void ensureCapacity(int desiredCapacity) {
		if (desiredCapacity <= o.length) {
			return;
		}
		int growTo = o.length * 3 / 2 + 1;
		if (growTo < desiredCapacity) {
			growTo = desiredCapacity;
		}
		long[] n = new long[growTo];
		System.arraycopy(o, 0, n, 0, count);
		o = n;
	}
}
