package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A pooled handle over a file (an archive, an sftp connection).
 */
abstract class HandleReleaser extends Handle {

	/** The options given to the pool when none are asked for. */
	protected static int defaultMode = 0;

	protected BlockLock source;

	/** 4 while the handle closes, 1 otherwise. */
	protected int status = 1;

	protected HandleReleaser(String key, BlockLock source, int protocol, int options, CacheSettings cs)
			throws SQLException {
		super(key, source.getPath(), protocol, options, cs == null ? 0 : cs.delayedCloseMillis);
		this.source = source;
	}

	/**
	 * Opens what the handle stands for.
	 */
	protected void init(CacheSettings cs) throws SQLException {
		connect(cs);
	}

	protected abstract void connect(CacheSettings cs) throws SQLException;

	/**
	 * Gives a pooled handle back; the close waits the settings' delayed-close time. A null handle
	 * is ignored.
	 */
	static void release(HandleReleaser handle, CacheSettings cs) throws SQLException {
		if (handle != null) {
			handle.release(handle.getLockMode(), cs == null ? 0 : cs.delayedCloseMillis);
		}
	}
}
