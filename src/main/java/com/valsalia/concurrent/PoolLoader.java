package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * An entry that a {@link KeyedPool} factory hands back while the real object is still being
 * loaded; {@link KeyedPool#finishLoad} replaces it by the loaded object. The pool synchronises on
 * the loader.
 */
public abstract class PoolLoader {

	/** The pool key of the loaded object. */
	protected String key;

	private boolean closed = false;

	private boolean finished = false;

	private Object loaded = null;

	protected PoolLoader(String key) {
		this.key = key;
	}

	/**
	 * Loads the object; null when there is nothing to load.
	 */
	protected abstract Object load() throws SQLException;

	/**
	 * Ends the loading phase: loads the object unless it has been loaded.
	 */
	public synchronized void close() throws SQLException {
		if (!finished && !closed) {
			loaded = load();
		}
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	/**
	 * Marks the loader done; later closes do nothing.
	 */
	public synchronized void finishLoading() {
		finished = true;
		closed = true;
	}

	public synchronized Object getLoaded() {
		return loaded;
	}
}
