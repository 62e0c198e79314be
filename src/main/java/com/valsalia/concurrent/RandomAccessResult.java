package com.valsalia.concurrent;

import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.sql.SQLException;

/**
 * Storage of a local file over java.io.RandomAccessFile; modes 0-3 open it "rw", the others "r".
 * Region locks are operating-system locks on the file's channel, so they exclude other
 * processes; inside this JVM an overlapping lock held by any opener of the file counts as taken.
 * A channel opened read-only can hold shared locks only, so its exclusive requests take shared
 * locks.
 */
class RandomAccessResult extends SharedFile {

	private DiskFile file;

	private RandomAccessFile raf;

	/** True for a temporary file that goes away with its storage. */
	boolean deleteOnClose = false;

	/** The FileLockHandles this storage holds. */
	private final ObjectList locks = new ObjectList();

	RandomAccessResult(DiskFile file, int mode, int timeout) throws SQLException {
		super(file.getPath(), mode, timeout);
		this.file = file;
		this.raf = file.openRandomAccess(AccessModes.isWriteMode(mode) ? "rw" : "r");
	}

	private RandomAccessFile handle() throws SQLException {
		RandomAccessFile r = raf;
		if (r == null) {
			throw SQLState.SQLException("Failed to access file " + name + " for it has been closed.", 393216);
		}
		return r;
	}

	public void seek(long pos) throws SQLException {
		try {
			handle().seek(pos);
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	public int read(byte[] b, int off, int len) throws SQLException {
		try {
			return handle().read(b, off, len);
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	private void checkWritable() throws SQLException {
		if (!AccessModes.isWriteMode(mode)) {
			throw SQLState.SQLException("File " + name + " is open for reading only.", 40960);
		}
	}

	public void write(byte[] b, int off, int len) throws SQLException {
		checkWritable();
		try {
			handle().write(b, off, len);
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	public void setLength(long len) throws SQLException {
		checkWritable();
		try {
			handle().setLength(len);
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	public long length() throws SQLException {
		try {
			return handle().length();
		} catch (IOException ex) {
			throw translate(ex);
		}
	}

	/**
	 * Reopens the file when the mode changes between reading and writing. Closing the file would
	 * drop its region locks, so that is refused while locks are held.
	 */
	public void setMode(int m) throws SQLException {
		if (AccessModes.isWriteMode(m) != AccessModes.isWriteMode(mode)) {
			beginOp();
			try {
				synchronized (monitor) {
					if (locks.size() > 0) {
						throw SQLState.SQLException("Failed to change the access mode of " + name
								+ " while regions are locked.", 721152);
					}
					RandomAccessFile reopened = file.openRandomAccess(AccessModes.isWriteMode(m) ? "rw" : "r");
					try {
						handle().close();
					} catch (IOException ex) {
					}
					raf = reopened;
				}
			} finally {
				endOp();
			}
		}
		mode = m;
	}

	protected void closeStorage() throws SQLException {
		try {
			synchronized (monitor) {
				if (raf != null) {
					try {
						raf.close();
					} finally {
						raf = null;
					}
				}
			}
		} catch (IOException ex) {
			throw SQLState.SQLException(ex.toString(), 393216);
		} finally {
			semaphore = null;
			synchronized (locks) {
				locks.clear();
			}
			if (deleteOnClose) {
				file.delete();
			}
		}
	}

	private FileChannel channel() throws SQLException {
		return handle().getChannel();
	}

	/**
	 * One attempt: the lock, or null when another holder has an overlapping one.
	 */
	private FileLock attempt(long start, long len, boolean shared) throws SQLException {
		try {
			return channel().tryLock(start, len, shared || !AccessModes.isWriteMode(mode));
		} catch (OverlappingFileLockException ex) {
			return null;
		} catch (IOException ex) {
			throw SQLState.SQLException(ex.toString(), 393216);
		}
	}

	public ArrayCloser lock(Object fd, long start, long len, boolean shared, int timeout) throws SQLException {
		long deadline = System.currentTimeMillis() + Math.max(0, timeout);
		for (;;) {
			FileLock l = attempt(start, len, shared);
			if (l != null) {
				ArrayCloser handle = new Region(fd, l);
				synchronized (locks) {
					locks.add(handle);
				}
				return handle;
			}
			if (System.currentTimeMillis() >= deadline) {
				throw SQLState.SQLException("Failed to lock the data region[" + start + "," + (start + len) + "] of "
						+ name, 721152);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw SQLState.SQLException("Failed to lock the data region[" + start + "," + (start + len) + "] of "
						+ name, 721152);
			}
		}
	}

	/**
	 * @return true when the region cannot be locked now (shared tells which kind of lock is
	 *     meant; false finds any lock)
	 */
	public boolean isLocked(long start, long len, boolean shared) throws SQLException {
		FileLock l = attempt(start, len, shared);
		if (l == null) {
			return true;
		}
		try {
			l.release();
		} catch (IOException ex) {
			throw SQLState.SQLException(ex.toString(), 393216);
		}
		return false;
	}

	/**
	 * Releases the lock this storage holds on exactly that region.
	 */
	protected void unlock(long start, long len) throws SQLException {
		Region found = null;
		synchronized (locks) {
			for (int i = 0; i < locks.size(); i++) {
				Region r = (Region) locks.get(i);
				if (r.getPosition() == start && r.getSize() == len) {
					found = r;
					break;
				}
			}
		}
		if (found != null) {
			found.release();
		}
	}

	/**
	 * A FileLockHandle that leaves this storage's list when released.
	 */
	private final class Region extends FileLockHandle {

		Region(Object owner, FileLock lock) {
			super(owner, lock);
		}

		protected synchronized void release() throws SQLException {
			synchronized (locks) {
				if (!locks.removeElement(this)) {
					return; // released before, or the storage is closed and its locks are gone
				}
			}
			super.release();
		}
	}
}
