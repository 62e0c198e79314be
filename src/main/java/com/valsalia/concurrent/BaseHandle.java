package com.valsalia.concurrent;

import com.valsalia.global.HashTable;

import java.sql.SQLException;

/**
 * A shared resource (a database, a table, an archive, a connection) that counts its users. It is
 * kept in a {@link KeyedPool} under its name; forceClose takes it out of the pool and closes it.
 */
public abstract class BaseHandle implements Poolable {

	/** The pool key. */
	private final String key;

	private final String path;

	private final int lockMode;

	private final int option;

	private int users = 1;

	private boolean closed = false;

	private boolean closing = false;

	/**
	 * The handle whose closing also closes this one; a handle is its own container unless a
	 * subclass says otherwise.
	 */
	protected BaseHandle container = this;

	/**
	 * The creator is the first user.
	 *
	 * @param name      the pool key
	 * @param path      the path or table name of the resource
	 * @param lockMode  the access mode it was opened with
	 */
	protected BaseHandle(String name, String path, int lockMode, int option) throws SQLException {
		this.key = name;
		this.path = path;
		this.lockMode = lockMode;
		this.option = option;
	}

	public String getName() {
		return key;
	}

	public String getTableName() {
		return path;
	}

	public int getLockMode() {
		return lockMode;
	}

	/**
	 * @return the second option the handle was created with
	 */
	protected int getOption() {
		return option;
	}

	/**
	 * @return the pool this handle lives in, or null
	 */
	protected KeyedPool getPool() {
		return null;
	}

	public synchronized boolean isInUse() {
		return users > 0;
	}

	public synchronized boolean isIdle() {
		return users == 0 && !closed;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public synchronized boolean isClosing() {
		return closing;
	}

	public synchronized void attach(int options) throws SQLException {
		ensureOpen();
		users++;
	}

	/**
	 * Drops one user.
	 *
	 * @return true when no user is left
	 */
	protected synchronized boolean detach() {
		if (users > 0) {
			users--;
		}
		return users == 0;
	}

	/**
	 * Drops every user.
	 */
	protected synchronized void detachAll() {
		users = 0;
	}

	public void ensureOpen() throws SQLException {
		if (isClosed()) {
			throw com.valsalia.global.SQLState.SQLException("Failed to access " + key + " for it has been closed.",
					393216);
		}
	}

	public void invalidate() throws SQLException {
		forceClose();
	}

	/**
	 * Takes the handle out of its pool and closes it, whoever still uses it.
	 */
	public void forceClose() throws SQLException {
		synchronized (this) {
			if (closed || closing) {
				return;
			}
			closing = true;
		}
		try {
			KeyedPool pool = getPool();
			if (pool != null) {
				HashTable cache = pool.getCache();
				synchronized (cache) {
					if (cache.get(key) == this) {
						cache.remove(key);
					}
				}
			}
			close();
		} finally {
			synchronized (this) {
				closed = true;
				closing = false;
			}
			afterClose();
		}
	}

	/**
	 * Called once the handle is closed.
	 */
	protected void afterClose() {
	}
}
