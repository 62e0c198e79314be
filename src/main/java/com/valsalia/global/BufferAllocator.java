package com.valsalia.global;

/**
 * Base of the growable object lists: holds the element count and gives the list operations
 * under the names the callers use.
 */
public abstract class BufferAllocator {

	/**
	 * The number of elements in use.
	 */
	protected int size;

	public int size() {
		return size;
	}

	/**
	 * Same as size().
	 */
	public int elements() {
		return size;
	}

	public abstract Object get2(int index);

	public Object get(int index) {
		return get2(index);
	}

	public Object elementAt(int index) {
		return get2(index);
	}

	public abstract void set(int index, Object o);

	public abstract void add(Object o);

	public abstract void insert(int index, Object x);

	public abstract Object removeAt(int index);

	public abstract void deleteAt(int index);

	public abstract int indexOf(Object o);

	public abstract boolean removeElement(Object element);

	public abstract void appendFrom(Object[] from, int offset);

	public abstract Object[] toArray();

	public abstract void clear();

	public Object remove(int index) {
		return removeAt(index);
	}

	public boolean remove(Object element) {
		return removeElement(element);
	}

	public void removeElementAt(int index) {
		deleteAt(index);
	}

	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	public void addArray(Object[] from, int offset) {
		appendFrom(from, offset);
	}

	public Object[] values() {
		return toArray();
	}
}
