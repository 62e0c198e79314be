package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Storage over a {@link DataBuffer}: the downloaded content of a URL file (http, https, ftp),
 * which is read-only, or the content of a memory file. Region locks are kept in an in-process
 * table shared by all storages over the same content.
 */
class BufferedFileHandle extends SharedFile {

	private DataBuffer content;

	private long position = 0;

	private final boolean writable;

	private final LockManager rangeLocks;

	/** The lock table of each content. */
	private static final java.util.Map<DataBuffer, LockManager> lockTables = new java.util.WeakHashMap<DataBuffer, LockManager>();

	/**
	 * A read-only storage over downloaded content.
	 */
	BufferedFileHandle(String name, DataBuffer content, int mode, int timeout) {
		this(name, content, mode, timeout, false);
	}

	/**
	 * @param writable true when the content may be changed (memory files), false for URL files
	 */
	BufferedFileHandle(String name, DataBuffer content, int mode, int timeout, boolean writable) {
		super(name, mode, timeout);
		this.content = content;
		this.writable = writable;
		synchronized (lockTables) {
			LockManager t = lockTables.get(content);
			if (t == null) {
				t = new LockManager();
				lockTables.put(content, t);
			}
			this.rangeLocks = t;
		}
	}

	private void checkWritable() throws SQLException {
		if (!writable) {
			throw SQLState.SQLException("url file is readonly now", 40960);
		}
		if (!AccessModes.isWriteMode(mode)) {
			throw SQLState.SQLException("File " + name + " is open for reading only.", 40960);
		}
	}

	private DataBuffer content() throws SQLException {
		DataBuffer c = content;
		if (c == null) {
			throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
		}
		return c;
	}

	public void seek(long pos) throws SQLException {
		position = pos;
	}

	public int read(byte[] b, int off, int len) throws SQLException {
		DataBuffer c = content();
		int n;
		synchronized (c) {
			n = c.read(position, b, off, len);
		}
		if (n > 0) {
			position += n;
		}
		return n;
	}

	public void write(byte[] b, int off, int len) throws SQLException {
		checkWritable();
		DataBuffer c = content();
		synchronized (c) {
			c.write(position, b, off, len);
		}
		position += len;
	}

	public void setLength(long len) throws SQLException {
		checkWritable();
		DataBuffer c = content();
		synchronized (c) {
			c.setLength(len);
		}
	}

	public long length() throws SQLException {
		DataBuffer c = content();
		synchronized (c) {
			return c.length();
		}
	}

	public boolean supportsMode(int m) throws SQLException {
		return !AccessModes.isWriteMode(m) || (writable && AccessModes.isWriteMode(mode));
	}

	public void setMode(int m) throws SQLException {
		if (AccessModes.isWriteMode(m) && !writable) {
			throw SQLState.SQLException("url file is readonly now", 40960);
		}
		mode = m;
	}

	/**
	 * Drops this handle's reference; the content stays with its file.
	 */
	protected void closeStorage() throws SQLException {
		content = null;
		semaphore = null;
	}

	public ArrayCloser lock(Object fd, long start, long len, boolean shared, int timeout) throws SQLException {
		content();
		if (!rangeLocks.tryLock(start, timeout)) {
			throw SQLState.SQLException("Failed to lock the data region[" + start + "," + (start + len) + "] of "
					+ name, 721152);
		}
		return new LobState(fd, this, start, len, shared);
	}

	public boolean isLocked(long start, long len, boolean shared) throws SQLException {
		content();
		return rangeLocks.isLocked(start);
	}

	protected void unlock(long start, long len) throws SQLException {
		rangeLocks.unlock(start);
	}
}
