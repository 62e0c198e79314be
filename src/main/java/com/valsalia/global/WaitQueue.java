package com.valsalia.global;

/**
 * A list of waiting objects (observers, handlers, pending requests, pooled parsers) that is
 * walked by index and drained from the front.
 * <P>
 * Each method locks the queue; callers also lock it around compound steps (walk and re-add).
 */
public class WaitQueue {

	private Object[] elements = new Object[10];

	private int count;

	public synchronized void add(Object o) {
		if (count == elements.length) {
			elements = ArrayUtil.copyObjectsRange(elements, 0, count, count * 3 / 2 + 1);
		}
		elements[count++] = o;
	}

	public synchronized Object get(int index) {
		checkIndex(index);
		return elements[index];
	}

	/** Same as get: the element stays in the queue. */
	public synchronized Object peek(int index) {
		return get(index);
	}

	/**
	 * @return the removed element; the elements after it move one place forward
	 */
	public synchronized Object removeAt(int index) {
		checkIndex(index);
		Object old = elements[index];
		System.arraycopy(elements, index + 1, elements, index, count - index - 1);
		elements[--count] = null;
		return old;
	}

	/**
	 * Removes the first element that is o or equals it.
	 * @return true when o was found
	 */
	public synchronized boolean removeElement(Object o) {
		for (int i = 0; i < count; i++) {
			if (elements[i] == o || (o != null && o.equals(elements[i]))) {
				removeAt(i);
				return true;
			}
		}
		return false;
	}

	/** Same as removeElement. */
	public synchronized boolean remove(Object o) {
		return removeElement(o);
	}

	/**
	 * @return the first element, which is removed, or null when the queue is empty
	 */
	public synchronized Object poll() {
		return count == 0 ? null : removeAt(0);
	}

	public synchronized int size() {
		return count;
	}

	/** Same as size. */
	public synchronized int elements() {
		return count;
	}

	public synchronized void clear() {
		for (int i = 0; i < count; i++) {
			elements[i] = null;
		}
		count = 0;
	}

	private void checkIndex(int index) {
		if (index >= count || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
		}
	}
}
