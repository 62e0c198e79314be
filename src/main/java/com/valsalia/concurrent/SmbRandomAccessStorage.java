/*
 * Implements the storage contract over a jcifs SmbRandomAccessFile, using the monitor, mode, name
 * and semaphore inherited from SharedFile. Every IO failure passes through translate, which also
 * closes the file. Region locks are kept in-process by a LockManager keyed only by the start
 * offset; the length and shared flag go to the returned LobState.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.sql.SQLException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

class SmbRandomAccessStorage extends SharedFile {

	private SmbFile file = null;

	private SmbRandomAccessFile randomAccess = null;

	private LockManager rangeLocks = null;

	/**
	 * Modes 0 to 3 open the file read-write; any other mode opens it read-only.
	 */
	private static String modeString(int i) {
		String ret;
		switch (i) {
		case 0:
		case 1:
		case 2:
		case 3:
			ret = "rw";
			break;
		default:
			ret = "r";
		}
		return ret;
	}

	public SmbRandomAccessStorage(SmbFile file, int mode, int timeout) throws SQLException {
		super(file.getName(), mode, timeout);

		this.file = file;
		try {
			randomAccess = new SmbRandomAccessFile(file, modeString(mode));
			rangeLocks = new LockManager();
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	/**
	 * The handle is cleared even when close fails, and the file, semaphore and lock table are
	 * always dropped, so the object cannot be reopened.
	 */
	@Override
	protected void closeStorage() throws SQLException {
		try {
			synchronized (monitor) {
				if (randomAccess != null) {
					try {
						randomAccess.close();
					} finally {
						randomAccess = null;
					}
				}
			}
		} catch (IOException ex) {
			throw translate(ex);
		} finally {
			file = null;
			semaphore = null;
			rangeLocks = null;
		}
	}

	/**
	 * Switching mode closes the handle and reopens it with the new mode string; asking for the
	 * current mode does nothing.
	 */
	@Override
	public void setMode(int m) throws SQLException {
		if (mode == m)
			return;

		beginOp();
		try {
			synchronized (monitor) {
				randomAccess.close();
				randomAccess = null;
				randomAccess = new SmbRandomAccessFile(file, modeString(m));
			}
			mode = m;
		} catch (IOException ex) {
			throw translate(ex);
		}
		endOp();
	}

	@Override
	public void seek(long pos) throws SQLException {
		try {
			randomAccess.seek(pos);
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws SQLException {
		try {
			return randomAccess.read(b, off, len);
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws SQLException {
		// jcifs fails with a NullPointerException when a file opened "r" is written.
		if (!AccessModes.isWriteMode(mode)) {
			throw SQLState.SQLException("File " + name + " is open for reading only.", 40960);
		}
		try {
			randomAccess.write(b, off, len);
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	@Override
	public void setLength(long len) throws SQLException {
		try {
			randomAccess.setLength(len);
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	@Override
	public long length() throws SQLException {
		try {
			return randomAccess.length();
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	/**
	 * Waits up to timeout for the region's start offset. After a close, rangeLocks is null, so the
	 * call throws a NullPointerException, which is mapped to the same closed-file error.
	 */
	public ArrayCloser lock(Object fd, long start, long len, boolean shared, int timeout) throws SQLException {
		synchronized (monitor) {
			if (randomAccess == null)
				throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.",
						393216);
		}
		try {
			if (!rangeLocks.tryLock(start, timeout))
				throw SQLState.SQLException("Failed to lock the data region[" + start + "," + (start + len) + "] of "
						+ name, 721152);

			ArrayCloser ac = new LobState(fd, this, start, len, shared);
			return ac;
		} catch (NullPointerException ex) {
			throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.",
					393216);
		}
	}

	/**
	 * Releases the region by its start offset alone.
	 */
	protected void unlock(long start, long len) throws SQLException {
		synchronized (monitor) {
			if (randomAccess == null)
				throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.",
						393216);
			rangeLocks.unlock(start);
		}
	}

	/**
	 * Reports only whether the start offset is held; len and shared are not consulted.
	 */
	@Override
	public boolean isLocked(long start, long len, boolean shared) throws SQLException {
		synchronized (monitor) {
			if (randomAccess == null)
				throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.",
						393216);
			return rangeLocks.isLocked(start);
		}
	}
}
