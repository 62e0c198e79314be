package com.valsalia.global;

import java.util.EmptyStackException;

/**
 * An unsynchronized stack of ints on a growable array.
 */
public class IntStack {

	private int[] elements;

	private int count;

	public IntStack(int initialCapacity) {
		elements = new int[initialCapacity < 1 ? 1 : initialCapacity];
	}

	public void push(int value) {
		if (count == elements.length) {
			elements = ArrayUtil.copyIntsRange(elements, 0, count, count * 3 / 2 + 1);
		}
		elements[count++] = value;
	}

	/**
	 * @return the top value, which is removed
	 * @throws EmptyStackException when the stack is empty
	 */
	public int pop() {
		if (count == 0) {
			throw new EmptyStackException();
		}
		return elements[--count];
	}

	public void clear() {
		count = 0;
	}
}
