package com.valsalia.concurrent;

import com.valsalia.global.ObjectList;

import java.sql.SQLException;

/**
 * A list that keeps a limited number of its objects in memory and writes the others to a
 * temporary record file, reading them back on access. Pools made from one another share the
 * record file and the limit.
 */
public class BufferPool extends ObjectList {

	/** Stands for an object written to the record file at pos. */
	private static final class Spilled {
		final long pos;

		Spilled(long pos) {
			this.pos = pos;
		}
	}

	/** What pools made from one another share. */
	private static final class Store {
		final int limit;

		final RecordFile file;

		int inMemory = 0;

		Store(int limit, CacheSettings settings) {
			this.limit = limit;
			this.file = new RecordFile(null, settings, false);
		}
	}

	private final Store store;

	/**
	 * A pool of its own, keeping settings.maxCacheEntries objects in memory.
	 *
	 * @param workers  the loader's workers; spill writes run on the caller's thread
	 */
	public BufferPool(Object workers, CacheSettings settings) {
		this(settings.maxCacheEntries, workers, settings);
	}

	/**
	 * A pool of its own, keeping maxCacheEntries objects in memory.
	 *
	 * @param workers  the loader's workers; spill writes run on the caller's thread
	 */
	public BufferPool(int maxCacheEntries, Object workers, CacheSettings settings) {
		this.store = new Store(maxCacheEntries, settings);
	}

	/**
	 * A pool sharing the record file and the memory limit of shared.
	 */
	public BufferPool(BufferPool shared) {
		this.store = shared.store;
	}

	/**
	 * @return o itself while the memory limit allows, otherwise its place in the record file
	 */
	private Object slotFor(Object o) {
		synchronized (store) {
			if (store.inMemory < store.limit) {
				store.inMemory++;
				return o;
			}
			try {
				return new Spilled(store.file.appendValue(o));
			} catch (SQLException e) {
				// An object the record file cannot take stays in memory.
				store.inMemory++;
				return o;
			}
		}
	}

	private void drop(Object slot) {
		if (!(slot instanceof Spilled)) {
			synchronized (store) {
				store.inMemory--;
			}
		}
	}

	private Object value(Object slot) {
		if (slot instanceof Spilled) {
			synchronized (store) {
				try {
					return store.file.readValueAt(((Spilled) slot).pos);
				} catch (SQLException e) {
					throw new IllegalStateException("Failed to read a spilled row: " + e.getMessage(), e);
				}
			}
		}
		return slot;
	}

	public Object get2(int index) {
		return value(super.get2(index));
	}

	public void set(int index, Object o) {
		Object old = super.get2(index);
		drop(old);
		super.set(index, slotFor(o));
	}

	public void add(Object o) {
		super.add(slotFor(o));
	}

	public void insert(int index, Object x) {
		super.insert(index, slotFor(x));
	}

	public void appendFrom(Object[] from, int offset) {
		for (int i = offset; i < from.length; i++) {
			add(from[i]);
		}
	}

	public Object removeAt(int index) {
		Object slot = super.removeAt(index);
		drop(slot);
		return value(slot);
	}

	public void deleteAt(int index) {
		drop(super.get2(index));
		super.deleteAt(index);
	}

	public int indexOf(Object o) {
		for (int i = 0; i < size; i++) {
			if (com.valsalia.global.ValueConverter.valuesEqual(get2(i), o)) {
				return i;
			}
		}
		return -1;
	}

	public Object[] toArray() {
		Object[] a = new Object[size];
		for (int i = 0; i < size; i++) {
			a[i] = get2(i);
		}
		return a;
	}

	public void clear() {
		for (int i = 0; i < size; i++) {
			drop(super.get2(i));
		}
		super.clear();
	}
}
