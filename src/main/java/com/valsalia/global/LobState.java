package com.valsalia.global;

/**
 * A first-in first-out queue of objects on a circular array (server buffer pool, request and
 * reply queues).
 * <P>
 * Each method locks the queue, the same monitor the callers hold around their steps. Unrelated to
 * com.valsalia.concurrent.LobState and com.valsalia.sql.LobState.
 */
public class LobState {

	private Object[] elements = new Object[16];

	/** Index of the first element. */
	private int head;

	private int count;

	/**
	 * Appends o at the end of the queue.
	 */
	public synchronized void add(Object o) {
		if (count == elements.length) {
			// Unrolls the ring into a larger array, first element at index 0.
			Object[] n = new Object[elements.length * 2];
			for (int i = 0; i < count; i++) {
				n[i] = elements[(head + i) % elements.length];
			}
			elements = n;
			head = 0;
		}
		elements[(head + count) % elements.length] = o;
		count++;
	}

	/**
	 * @return the element added first, which is removed, or null when the queue is empty
	 */
	public synchronized Object poll() {
		if (count == 0) {
			return null;
		}
		Object o = elements[head];
		elements[head] = null;
		head = (head + 1) % elements.length;
		count--;
		return o;
	}

	public synchronized int size() {
		return count;
	}

	public synchronized void clear() {
		for (int i = 0; i < count; i++) {
			elements[(head + i) % elements.length] = null;
		}
		head = 0;
		count = 0;
	}
}
