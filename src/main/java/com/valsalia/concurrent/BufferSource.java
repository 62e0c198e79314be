package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * A temporary local copy of a stream (an archive entry), filled by a thread of its own. Readers
 * of the copy's storage wait until the bytes they need have arrived. The copy is deleted when the
 * source is closed.
 */
class BufferSource extends BlockLock {

	private final DiskFile copy;

	private final String origin;

	private long filled = 0;

	private boolean done = false;

	private IOException failure = null;

	private InputStream in;

	/**
	 * Starts copying in into a temporary file.
	 *
	 * @param name    the name of the copied file
	 * @param origin  the path of what is copied, for messages
	 * @param whenDone run by the filling thread after the copy ends, may be null
	 */
	BufferSource(String name, String origin, InputStream in, CacheSettings settings, final Runnable whenDone)
			throws SQLException {
		this.origin = origin;
		this.copy = (DiskFile) SourceFactory.createWorkFile("UNZ", settings);
		this.in = in;
		init(this, name, null, settings);
		final RandomAccessFile out = copy.openRandomAccess("rw");
		Thread filler = new Thread(new Runnable() {
			public void run() {
				try {
					fill(out);
				} finally {
					if (whenDone != null) {
						whenDone.run();
					}
				}
			}
		}, "copy " + name);
		filler.setDaemon(true);
		filler.start();
	}

	private void fill(RandomAccessFile out) {
		IOException error = null;
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				synchronized (this) {
					filled += n;
					notifyAll();
				}
			}
		} catch (IOException e) {
			error = e;
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
			try {
				in.close();
			} catch (IOException e) {
			}
			synchronized (this) {
				failure = error;
				done = true;
				notifyAll();
			}
		}
	}

	/**
	 * @return the end of the copy, that is its length: known once the copy is complete, so this
	 *     waits for it
	 */
	long position() throws SQLException {
		sync();
		synchronized (this) {
			return filled;
		}
	}

	/**
	 * Waits until the copy is complete.
	 */
	void sync() throws SQLException {
		ensureLength(Long.MAX_VALUE);
	}

	/**
	 * Waits until at least len bytes have been copied or the copy is complete.
	 */
	synchronized void ensureLength(long len) throws SQLException {
		while (filled < len && !done) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw SQLState.SQLException("Interrupted while copying " + origin, 393216);
			}
		}
		if (failure != null) {
			throw SQLState.SQLException("Failed to copy " + origin + ": " + failure, 393216);
		}
	}

	/**
	 * @return a storage over the copy, read-only; its reads wait for the copy
	 */
	EntryReader openStorage(int timeout) throws SQLException {
		return new StatementSource(new RandomAccessResult(copy, 6, timeout), this);
	}

	protected InputStream openInputStream() throws SQLException {
		sync();
		try {
			return new FileInputStream(copy.getFile());
		} catch (IOException e) {
			throw SQLState.SQLException(null, e, 393216);
		}
	}

	/**
	 * Waits for the whole copy.
	 */
	public long getLength() {
		try {
			return position();
		} catch (SQLException e) {
			return 0;
		}
	}

	public long getLastModified() {
		return copy.getLastModified();
	}

	public boolean canWrite() {
		return false;
	}

	protected int getType() {
		return 1;
	}

	public boolean isValid() {
		return copy.exists();
	}

	public String getPath() {
		return copy.getPath();
	}

	public String toString() {
		return origin;
	}

	public BlockLock getParent() throws SQLException {
		return copy.getParent();
	}

	/**
	 * A copied archive resolves its entries; nothing else lies below a copy.
	 */
	public BlockLock resolve(String path, String dotSuffix) throws SQLException {
		if (isArchive()) {
			return ArchiveFile.lookup(this, path, dotSuffix);
		}
		throw SQLState.SQLException("Failed to open " + path + " in " + origin + ": not a folder.", 393216);
	}

	public BlockLock createSibling(String name, String dotSuffix) throws SQLException {
		throw SQLState.SQLException("compressed file is readonly now", 40960);
	}

	public BlockLock createTempSibling(String prefix, String dotSuffix) throws SQLException {
		throw SQLState.SQLException("compressed file is readonly now", 40960);
	}

	public String[] list() throws SQLException {
		return isArchive() ? ArchiveFile.list(this, null) : null;
	}

	public boolean mkdirs() throws SQLException {
		throw SQLState.SQLException("compressed file is readonly now", 40960);
	}

	/**
	 * Deletes the copy.
	 */
	public boolean delete() throws SQLException {
		close();
		return true;
	}

	/**
	 * Stops the copy and deletes it.
	 */
	public void close() throws SQLException {
		try {
			in.close();
		} catch (IOException e) {
		}
		copy.delete();
	}

	protected void finalize() {
		try {
			close();
		} catch (SQLException e) {
		}
	}
}
