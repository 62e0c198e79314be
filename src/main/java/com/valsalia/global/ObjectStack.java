package com.valsalia.global;

import java.util.EmptyStackException;

/**
 * An unsynchronized stack of objects on a growable array.
 * <P>
 * get(i) counts from the bottom: 0 is the first element pushed, size()-1 the top. The parsers
 * read the symbols of a rule as get(head - k).
 */
public class ObjectStack {

	private Object[] elements;

	private int count;

	public ObjectStack() {
		this(10);
	}

	public ObjectStack(int initialCapacity) {
		elements = new Object[initialCapacity < 1 ? 1 : initialCapacity];
	}

	public void push(Object o) {
		if (count == elements.length) {
			elements = ArrayUtil.copyObjectsRange(elements, 0, count, count * 3 / 2 + 1);
		}
		elements[count++] = o;
	}

	/**
	 * @return the top element, which is removed
	 * @throws EmptyStackException when the stack is empty
	 */
	public Object pop() {
		if (count == 0) {
			throw new EmptyStackException();
		}
		Object o = elements[--count];
		// The freed slot drops its reference.
		elements[count] = null;
		return o;
	}

	/**
	 * @return the top element, which stays on the stack
	 * @throws EmptyStackException when the stack is empty
	 */
	public Object peek() {
		if (count == 0) {
			throw new EmptyStackException();
		}
		return elements[count - 1];
	}

	/**
	 * @return the element at index, counted from the bottom of the stack
	 */
	public Object get(int index) {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + count);
		}
		return elements[index];
	}

	public int size() {
		return count;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public void clear() {
		for (int i = 0; i < count; i++) {
			elements[i] = null;
		}
		count = 0;
	}
}
