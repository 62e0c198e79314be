package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A held lock on a region of a storage. The owner is the object the lock was taken for (shown by
 * the lock listings); release gives the region back.
 */
public abstract class ArrayCloser {

	private final Object owner;

	protected ArrayCloser(Object owner) {
		this.owner = owner;
	}

	public Object getOwner() {
		return owner;
	}

	/**
	 * Gives the locked region back.
	 */
	protected abstract void release() throws SQLException;

	/**
	 * Releases the lock; a null lock is ignored.
	 */
	public static void release(ArrayCloser lock) throws SQLException {
		if (lock != null) {
			lock.release();
		}
	}

	/**
	 * Same as {@link #release(ArrayCloser)}.
	 */
	public static void close(ArrayCloser lock) throws SQLException {
		release(lock);
	}

	/**
	 * Releases every lock of the array (null entries are skipped) and throws the first failure
	 * after all have been tried.
	 */
	public static void closeAll(ArrayCloser[] locks) throws SQLException {
		if (locks == null) {
			return;
		}
		SQLException first = null;
		for (int i = 0; i < locks.length; i++) {
			try {
				release(locks[i]);
			} catch (SQLException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}
}
