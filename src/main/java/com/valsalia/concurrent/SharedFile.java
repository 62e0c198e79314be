package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Storage shared by the threads of one connection: each positioned operation holds the
 * operation lock between beginOp and endOp, waiting at most the timeout for it (no limit when the
 * timeout is not positive).
 */
abstract class SharedFile extends EntryReader {

	/** Guards the underlying handle while it is replaced or closed. */
	protected final Object monitor = new Object();

	/** The operation lock; null once the storage is closed. */
	protected ReentrantLock semaphore;

	private final ReentrantLock opLock = new ReentrantLock();

	protected String name;

	protected int mode;

	private final int timeout;

	protected SharedFile(String name, int mode, int timeout) {
		this.name = name;
		this.mode = mode;
		this.timeout = timeout;
		this.semaphore = opLock;
	}

	protected void beginOp() throws SQLException {
		if (semaphore == null) {
			throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
		}
		try {
			if (timeout <= 0) {
				opLock.lockInterruptibly();
			} else if (!opLock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
				throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + timeout + " msecs to access "
						+ name + ".", 721152);
			}
		} catch (InterruptedException e) {
			throw SQLState.SQLException("Interrupted while waiting to access " + name + ".", 721152);
		}
	}

	protected void endOp() {
		if (opLock.isHeldByCurrentThread()) {
			opLock.unlock();
		}
	}

	/**
	 * A storage opened for writing supports every mode; one opened for reading only the read
	 * modes.
	 */
	public boolean supportsMode(int m) throws SQLException {
		return !AccessModes.isWriteMode(m) || AccessModes.isWriteMode(mode);
	}

	public String toString() {
		return name;
	}
}
