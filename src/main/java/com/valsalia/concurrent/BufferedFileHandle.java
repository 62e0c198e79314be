package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Read-only storage over the downloaded content of a URL file (http, https, ftp). Writes are
 * refused; region locks are kept in an in-process table.
 */
class BufferedFileHandle extends SharedFile {

	private DataBuffer content;

	private long position = 0;

	private LockManager rangeLocks = new LockManager();

	BufferedFileHandle(String name, DataBuffer content, int mode, int timeout) {
		super(name, mode, timeout);
		this.content = content;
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
		int n = content().read(position, b, off, len);
		if (n > 0) {
			position += n;
		}
		return n;
	}

	public void write(byte[] b, int off, int len) throws SQLException {
		throw SQLState.SQLException("url file is readonly now", 40960);
	}

	public void setLength(long len) throws SQLException {
		throw SQLState.SQLException("url file is readonly now", 40960);
	}

	public long length() throws SQLException {
		return content().length();
	}

	public boolean supportsMode(int m) throws SQLException {
		return !AccessModes.isWriteMode(m);
	}

	public void setMode(int m) throws SQLException {
		if (AccessModes.isWriteMode(m)) {
			throw SQLState.SQLException("url file is readonly now", 40960);
		}
		mode = m;
	}

	/**
	 * Drops this handle's reference; the content stays with the URL file that downloaded it.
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
