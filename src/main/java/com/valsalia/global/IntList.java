/*
 * Stores ints in a growable buffer where only the first count slots hold values and the rest is
 * spare room. Most reads and writes lock on the list and touch only that prefix. Any write that
 * adds values first calls ensureCapacity so the buffer is large enough. Static helpers build
 * arrays of lists, turn lists into arrays, intersect two lists and filter a sequence.
 */
package com.valsalia.global;

/**
 * A dynamic array of ints.
 */
public class IntList implements IntSequence, IntCollection {

	/**
	 * Values live in o[0..count). Slots from count onward are spare capacity and may hold stale
	 * values.
	 */
	private transient int count = 0;

	private transient int[] o;
	
	/**
	 * @return The number of values in this list
	 */
	public int size() {
		return count;
	}

	/** Same as {@link #size()}. */
	public int elements() { return size(); }

	public int[] getData() {
		// Returns the live buffer, which can be longer than size(). Entries past size() are not
		// list values.
		return o;
	}

	public IntList() {
		this(16);
	}

	public IntList(int initialSize) {
		o = new int[initialSize];
	}

	public IntList(IntList list) {
		// Locking the source keeps count and o consistent while copying. The new buffer has
		// exactly count slots, so an empty copy has capacity 0 and its first add grows it to
		// 0*3/2+1 = 1.
		synchronized (list) {
			this.count = list.count;
			o = new int[count];
		    System.arraycopy(list.o, 0, o, 0, count);
		}
	}

	/**
	 * @return An array of fixed size filled with initialized lists
	 */
	public final static IntList[] newArray(int initialSize, int objectInitialSize) {
		IntList[] l = new IntList[initialSize];
		for (int i = 0; i < initialSize; i++) {
			l[i] = new IntList(objectInitialSize);
		}
		return l;
	}

	public final static int[][] toArrays(IntList[] lists) {
		int[][] res = new int[lists.length][];
		for (int i = 0; i < lists.length; i++) {
			// Null or empty lists leave a null entry in the result rather than an empty array.
			if (lists[i] != null && lists[i].size() > 0) {
				res[i] = lists[i].toArray();
			}
		}
		return res;
	}

	/**
	 * @return The first size() values of the inner array
	 */
	public synchronized int[] toArray() {
		return ArrayUtil.subInts(o, 0, count);
	}

	public synchronized int get(int i) {
		checkIndex(i);
		return o[i];
	}

	private void checkIndex(int i) {
		if (i >= count || i < 0) {
			throw new IndexOutOfBoundsException("Index: " + i + ", Size: "
					+ count);
		}
	}

	public synchronized void add(int obj) {
		ensureCapacity(count + 1);
		o[count++] = obj;
	}

	public synchronized void insert(int i, int obj) {
		ensureCapacity(count + 1);
		// Shifts the tail right by one to open slot i. When i equals count, nothing moves and the
		// value is appended.
		System.arraycopy(o, i, o, i + 1, count - i);
		o[i] = obj;
		count++;
	}

	public synchronized void set(int i, int obj) {
		o[i] = obj;
	}

	public void pushFirstTo(IntProcedure procedure) {
		if (size() > 0) {
			procedure.add(get(0));
		}
	}

	public void addFirstOf(IntList a) {
		if (a.size() > 0) {
			add(a.get(0));
		}
	}

	public synchronized void addAll(IntList c) {
		insertRange(count, c.o, 0, c.count);
	}

	public void insertAll(int i, IntList c) {
		insertRange(i, c.o, 0, c.count);
	}

	public synchronized void addAll(int[] c) {
		insertRange(count, c, 0, c.length);
	}

	public synchronized void insertRange(int i, int[] obj, int off, int len) {
		if (i > count || i < 0) {
			throw new IndexOutOfBoundsException("Index: " + i + ", Size: "
					+ count);
		}
		ensureCapacity(count + len);
		// The tail must move right by len before the copy. Copying first would overwrite values
		// that have not moved yet.
		System.arraycopy(o, i, o, i + len, count - i);
		System.arraycopy(obj, off, o, i, len);
		count += len;

	}

	public synchronized boolean removeValue(int obj) {
		for (int i = 0; i < count; i++) {
			if (obj == o[i]) {
				removeAt(i);
				return true;
			}
		}
		return false;
	}

	public synchronized void removeAt(int i) {
		checkIndex(i);
		// With count 5 and i 1, three values shift left. Removing the last value moves nothing.
		int numMoved = count - i - 1;
		if (numMoved > 0)
			System.arraycopy(o, i + 1, o, i, numMoved);
		count--;
	}

	public synchronized void clear() {
		// Values stay in the buffer and capacity is kept. Only the logical size resets.
		count = 0;
	}

	/**
	 * Resizes/copies the buffer if it is smaller than desiredCapacity, growing
	 * it by a factor of 3/2 plus one, or to desiredCapacity if that is larger.
	 */
	private void ensureCapacity(int desiredCapacity) {
		int currentCapacity = o.length;
		if (desiredCapacity <= currentCapacity) {
			return;
		}

		// A 16-slot buffer grows to 25. Adding 30 values to it gives 25, which is less than 30, so
		// it grows to 30 instead. Only the first count values are copied across.
		int growTo = currentCapacity * 3 / 2 + 1;
		if (growTo < desiredCapacity) {
			growTo = desiredCapacity;
		}
		o = ArrayUtil.copyIntsRange(o, 0, count, growTo);
	}

	public synchronized boolean contains(int obj) {
		return ArrayUtil.containsIntRange(o, 0, count, obj);
	}

	public synchronized int indexOf(int obj) {
		return ArrayUtil.indexOfIntRange(o, 0, count, obj);
	}

	public synchronized void reverse() {
		ArrayUtil.reverseInts(o, 0, count);
	}

	public synchronized void sort() {
		ArrayUtil.sortIntRange(o, 0, count);
	}

	public synchronized int binarySearch(int obj) {
		return ArrayUtil.binarySearchIntRange(o, 0, count, obj);
	}

	public synchronized int binarySearchRange(int obj, int i, int j) {
		return ArrayUtil.binarySearchIntRange(o, i, j, obj);
	}

	public synchronized void dedupe() {
		// Sorting puts equal values next to each other. The loop then compacts the buffer in
		// place, keeping one value per run. For example, [3,1,3,2] sorts to [1,2,3,3] and the
		// count becomes 3.
		ArrayUtil.sortIntRange(o, 0, count);
		if (count > 1) {
			int lastValue = o[0];
			int target = 1;
			for (int i = 1; i < count; i++) {
				if (o[i] != lastValue) {
					o[target++] = o[i];
					lastValue = o[i];
				}
			}
			count = target;
		}
	}

	public final static IntList intersection(IntList f1, IntList f2) {
		IntList res = new IntList((f1.size() + f2.size()) / 5);
		// Copies and sorts the smaller list, then binary-searches it for each value of the other
		// list. The result follows the unsorted list's order and keeps its repeats.
		if (f1.count > f2.size()) {
			IntList tmp = new IntList(f2);
			tmp.sort();
			for (int i = 0; i < f1.size(); i++) {
				if (tmp.binarySearch(f1.get(i)) >= 0) {
					res.add(f1.get(i));
				}
			}
		} else {
			IntList tmp = new IntList(f1);
			tmp.sort();
			for (int i = 0; i < f2.size(); i++) {
				if (tmp.binarySearch(f2.get(i)) >= 0) {
					res.add(f2.get(i));
				}
			}
		}
		return res;
	}

	/**
	 * @return The values of c for which IntSets.countOf(retain, value) is 1
	 */
	public final static IntList retainAll(IntSequence c, int[] retain) {
		IntList res = new IntList(c.size());
		for (int i = 0; i < c.size(); i++) {
			int val = c.get(i);
			if (IntSets.countOf(retain, val) == 1) {
				res.add(val);
			}
		}
		return res;

	}

	public IntIntMap toIntIntMap() {
		IntIntMap map = new IntIntMap(count);
		for (int i = 0; i < count; i++) {
			// Calls run in index order, so a repeated value's last put uses its last index.
			map.put(o[i], i);
		}
		return map;
	}
}
