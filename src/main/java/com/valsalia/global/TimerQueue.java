package com.valsalia.global;

import java.util.PriorityQueue;

/**
 * Queue of delayed events, served by one daemon thread per queue. The thread starts with the first
 * event and ends after the queue has stayed empty for a while, so an unused queue holds no thread.
 */
public class TimerQueue {

	/** How long the thread waits on an empty queue before it ends. */
	private static final long IDLE_MILLIS = 30000L;

	private static final class Event implements Comparable<Event> {

		final StateListener target;

		final int state;

		final long due;

		final long order;

		Event(StateListener target, int state, long due, long order) {
			this.target = target;
			this.state = state;
			this.due = due;
			this.order = order;
		}

		public int compareTo(Event o) {
			if (due != o.due) {
				return due < o.due ? -1 : 1;
			}
			return order < o.order ? -1 : (order == o.order ? 0 : 1);
		}
	}

	private final PriorityQueue<Event> events = new PriorityQueue<Event>();

	private long counter = 0;

	private Thread worker = null;

	public TimerQueue() {
	}

	/**
	 * Calls <code>target.handleEvent(state)</code> on this queue's thread once delayMillis have
	 * passed. A delay of zero or less makes the event due at once.
	 *
	 * @param pooled  <code>true</code> for a pooled, reused target: a pending event of the same
	 *     target and state is replaced, so the delay counts from the last call. Otherwise every
	 *     call adds its own event.
	 */
	public void schedule(StateListener target, int state, int delayMillis, boolean pooled) {
		long due = now() + Math.max(0, delayMillis) * 1000000L;
		synchronized (events) {
			if (pooled) {
				events.removeIf(e -> e.target == target && e.state == state);
			}
			events.add(new Event(target, state, due, counter++));
			if (worker == null) {
				worker = new Thread(this::serve, "TimerQueue");
				worker.setDaemon(true);
				worker.start();
			}
			events.notifyAll();
		}
	}

	private void serve() {
		while (true) {
			Event next;
			synchronized (events) {
				long idleSince = now();
				while (true) {
					long now = now();
					next = events.peek();
					if (next == null) {
						long left = idleSince + IDLE_MILLIS * 1000000L - now;
						if (left <= 0) {
							worker = null;
							return;
						}
						waitOn(left);
					} else if (next.due <= now) {
						events.poll();
						break;
					} else {
						waitOn(next.due - now);
						idleSince = now();
					}
				}
			}
			// The listener runs outside the lock, so it may schedule further events.
			try {
				next.target.handleEvent(next.state);
			} catch (Throwable t) {
				// One failing listener must not stop the events of the others.
			}
		}
	}

	/**
	 * Nanoseconds on the monotonic clock, so that a change of the wall clock moves no event.
	 */
	private static long now() {
		return System.nanoTime();
	}

	private void waitOn(long nanos) {
		try {
			events.wait((nanos + 999999L) / 1000000L);
		} catch (InterruptedException e) {
			// The loop checks the queue again.
		}
	}
}
