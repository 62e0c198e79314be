package com.valsalia.global;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

/**
 * Pool of worker threads (the server's connection pool, also handed to the XML loader and record
 * files). {@link #add} runs a task once on a pooled worker; {@link #register} gives a long-running
 * task (a connection loop) a thread of its own. All threads are daemons.
 */
public class ParserOptions {

	/** How long a worker above the minimum waits for a task before it ends. */
	private static final long KEEP_ALIVE_MILLIS = 60000L;

	private final int minWorkers;

	private final int maxWorkers;

	private final ArrayDeque<Runnable> pending = new ArrayDeque<Runnable>();

	private int workers = 0;

	private int idleWorkers = 0;

	/** Raised by sweep; workers started before it end instead of taking further tasks. */
	private int generation = 0;

	private final Set<Thread> registered = new HashSet<Thread>();

	private int threadNumber = 0;

	/**
	 * @param min  Workers kept alive while idle.
	 * @param max  Most pooled workers at a time; further tasks wait for a free worker.
	 */
	public ParserOptions(int min, int max) {
		this.minWorkers = Math.max(0, min);
		this.maxWorkers = Math.max(1, max);
	}

	/**
	 * Runs the task once on a pooled worker.
	 */
	public void add(Runnable task) {
		synchronized (pending) {
			pending.add(task);
			// An idle worker takes the task unless the waiting tasks already claim all of them.
			if (idleWorkers >= pending.size()) {
				pending.notify();
			} else if (workers < maxWorkers) {
				workers++;
				final int gen = generation;
				startThread(() -> work(gen), "worker");
			} else if (idleWorkers > 0) {
				pending.notify();
			}
		}
	}

	/**
	 * Runs a long-running task on a thread of its own, outside the pooled workers.
	 */
	public void register(final Runnable task) {
		synchronized (pending) {
			final Thread[] self = new Thread[1];
			self[0] = startThread(() -> {
				try {
					task.run();
				} finally {
					synchronized (pending) {
						registered.remove(self[0]);
					}
				}
			}, "service");
			registered.add(self[0]);
		}
	}

	/**
	 * @return The number of live threads: pooled workers plus registered tasks
	 */
	public int size() {
		synchronized (pending) {
			return workers + registered.size();
		}
	}

	/**
	 * Stops the pooled workers: tasks not yet started are dropped, idle workers end now and busy
	 * ones after their current task. Registered tasks are left to their owners to stop. The pool
	 * stays usable; a later add starts new workers.
	 */
	public void sweep() {
		synchronized (pending) {
			pending.clear();
			generation++;
			idleWorkers = 0;
			pending.notifyAll();
		}
	}

	private Thread startThread(Runnable body, String kind) {
		Thread t = new Thread(body, "ParserOptions-" + kind + "-" + (++threadNumber));
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void work(int gen) {
		while (true) {
			Runnable task;
			synchronized (pending) {
				long idleSince = System.currentTimeMillis();
				while (true) {
					if (gen != generation) {
						if (pending.size() > idleWorkers) {
							final int next = generation;
							startThread(() -> work(next), "worker");
						} else {
							workers--;
						}
						return;
					}
					task = pending.poll();
					if (task != null) {
						break;
					}
					long left = idleSince + KEEP_ALIVE_MILLIS - System.currentTimeMillis();
					if (left <= 0 && workers > minWorkers) {
						workers--;
						return;
					}
					idleWorkers++;
					try {
						pending.wait(left > 0 ? left : KEEP_ALIVE_MILLIS);
					} catch (InterruptedException e) {
						// The loop checks the generation and the queue again.
					} finally {
						if (gen == generation) {
							idleWorkers--;
						}
					}
				}
			}
			try {
				task.run();
			} catch (Throwable t) {
				// A failing task must not end the worker.
			}
		}
	}
}
