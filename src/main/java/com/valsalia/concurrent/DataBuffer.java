/*
 * Keeps a one-window write-back cache in front of a byte store. The store is either a growable
 * in-memory array or an EntryReader created on the first flush or large write. Writes that
 * continue the dirty window stay in memory. Other writes flush the window first, and writes larger
 * than the window go straight to the store. Reads flush, then load the window-aligned block that
 * holds the position, recursing into the next blocks. length and setLength both count bytes that
 * have not been flushed yet.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.GrowableByteArrayStream;

import java.sql.SQLException;

public class DataBuffer {

	private CacheSettings settings;

	/**
	 * Non-null only when the settings ask for in-memory data; otherwise storage is used.
	 */
	private GrowableByteArrayStream memoryBuffer = null;

	/**
	 * Opened through SourceFactory.createNamed when a flush or an oversized write first needs it;
	 * release and a small setLength close it again.
	 */
	private EntryReader storage = null;

	/**
	 * The window is buffer[bufferOffset, bufferOffset + bufferSize) and mirrors the logical bytes
	 * bufferStart..bufferEnd.
	 */
	private byte[] buffer;

	private int bufferOffset, bufferSize, pageSize;

	/**
	 * True while the window holds bytes not yet copied to the backing store.
	 */
	private boolean dirty = false;

	/**
	 * Both at -1 means the window holds nothing; otherwise bufferEnd is inclusive, so the window
	 * holds bufferEnd - bufferStart + 1 bytes.
	 */
	private long bufferStart = -1, bufferEnd = -1;

	public DataBuffer(CacheSettings settings) {
		this.settings = settings;
		if (settings.isInMemory())
			memoryBuffer = new GrowableByteArrayStream();
	}

	/**
	 * pageSize limits how far write may enlarge the window, which starts as a fresh 4096-byte
	 * array.
	 */
	public DataBuffer(CacheSettings settings, int size) {
		this(settings);
		pageSize = size;
		setBuffer(new byte[4096], 0, 4096);
	}

	/**
	 * Points the window at the caller's array region and marks it empty.
	 */
	public void setBuffer(byte[] buf, int off, int size) {
		bufferEnd = -1;
		bufferStart = -1;
		buffer = buf;
		bufferOffset = off;
		bufferSize = size;
	}

	protected void finalize() {
		release();
	}

	/**
	 * Closes the store and ignores a close failure, then drops every reference, so the instance
	 * cannot be used afterwards.
	 */
	public void release() {
		if (storage != null) {
			try {
				storage.close();
			} catch (SQLException ex) {
			}
			storage = null;
		}
		memoryBuffer = null;
		settings = null;
		buffer = null;
	}

	/**
	 * Copies the whole dirty window to offset bufferStart of the store; for example, a window of
	 * 4096..4195 writes 100 bytes at 4096.
	 */
	public void flush() throws SQLException {
		if (dirty) {
			if (memoryBuffer != null) {
				// The in-memory array is grown first so that the copy target reaches bufferEnd.
				if (memoryBuffer.size() < bufferEnd + 1)
					memoryBuffer.setCount((int) (bufferEnd + 1));
				System.arraycopy(buffer, bufferOffset, memoryBuffer.getBuffer(), (int) bufferStart,
						(int) (bufferEnd - bufferStart) + 1);
			} else {
				if (storage == null)
					storage = SourceFactory.createNamed("Acme", settings);
				storage.writeAt(bufferStart, buffer, bufferOffset, (int) (bufferEnd - bufferStart) + 1);
			}
			dirty = false;
		}
	}

	/**
	 * Returns the backing length, extended to bufferEnd + 1 when a dirty window reaches past it.
	 */
	public long length() throws SQLException {
		long len = 0;
		if (memoryBuffer != null)
			len = memoryBuffer.size();
		else if (storage != null)
			len = storage.length();
		if (dirty && bufferEnd + 1 > len)
			len = bufferEnd + 1;
		return len;
	}

	/**
	 * At or above the window size, the window is flushed and the store is resized, and a window
	 * reaching len or beyond is emptied.
	 */
	public void setLength(long len) throws SQLException {
		// Below the window size the backing data is discarded entirely, after the first len bytes
		// have been moved into the window, which keeps them.
		if (len < bufferSize) {
			// The head is read before the store is emptied below, while the store still holds
			// those bytes.
			byte[] head = new byte[(int) len];
			if (len > 0)
				read(0, head, 0, (int) len);
			int kept = (int) len;
			dirty = kept > 0;
			bufferStart = dirty ? 0 : -1;
			bufferEnd = dirty ? kept - 1 : -1;
			if (dirty)
				System.arraycopy(head, 0, buffer, bufferOffset, kept);
			if (memoryBuffer != null)
				memoryBuffer.setCount(0);
			else if (storage != null) {
				storage.close();
				storage = null;
			}
		} else {
			if (dirty)
				flush();
			// Emptied so that later reads do not serve bytes past the new end.
			if (bufferEnd >= len) {
				bufferEnd = -1;
				bufferStart = -1;
			}
			if (memoryBuffer != null)
				memoryBuffer.setCount((int) len);
			else if (storage != null)
				storage.setLength(len);
		}
	}

	/**
	 * Example: with a dirty window of 0..99 and bufferSize 4096, a 50-byte write at 100 fits (4096
	 * >= 150) and only moves bufferEnd to 149.
	 */
	public void write(long pos, byte[] src, int srcOffset, int length) throws SQLException {
		if (dirty) {
			// The position may fall inside the window or at bufferEnd + 1, and the whole write
			// must fit counting from bufferStart.
			if (pos >= bufferStart && pos <= bufferEnd + 1 && (bufferSize >= (int) (pos - bufferStart) + length)) {
				System.arraycopy(src, srcOffset, buffer, bufferOffset + (int) (pos - bufferStart), length);
				if (pos + length - 1 > bufferEnd)
					bufferEnd = pos + length - 1;//has appended. 
				return;
			} else
				flush();
		}
		// The window becomes a copy of its bytes in an array of length + 8192, and bufferSize
		// takes that new length.
		if (length > bufferSize && (length < (pageSize - 8192))) {//when pageSize==8192,extension should be not allowed.
			buffer = ArrayUtil.copyBytesRange(buffer, 0, bufferSize, length + 8192);
			bufferSize = buffer.length;
		}
		if (length <= bufferSize) {
			System.arraycopy(src, srcOffset, buffer, bufferOffset, length);
			dirty = true;
			bufferStart = pos;
			bufferEnd = bufferStart + length - 1;
		} else {
			// Writes that still exceed the window go straight to the store, and a window they
			// overlap is emptied because its copy is now stale.
			if (memoryBuffer != null) {
				if (memoryBuffer.size() < pos + length)
					memoryBuffer.setCount((int) (pos + length));
				System.arraycopy(src, srcOffset, memoryBuffer.getBuffer(), (int) pos, length);
			} else {
				if (storage == null)
					storage = SourceFactory.createNamed("Acme", settings);
				storage.writeAt(pos, src, srcOffset, length);
			}
			if (pos <= bufferEnd && pos + length > bufferStart) {
				bufferEnd = -1;
				bufferStart = -1;
			}
		}
	}

	/**
	 * Returns the number of bytes copied, which may be fewer than length at the end of the data,
	 * or -1 when pos has no data.
	 */
	public int read(long pos, byte[] dest, int offset, int length) throws SQLException {
		if (storage != null || memoryBuffer != null) {
			flush();
			if (pos < bufferStart || pos > bufferEnd) {
				// Loads the window-aligned block that holds pos; with bufferSize 4096, pos 5000
				// loads from 4096.
				long start = pos / bufferSize * bufferSize;
				int size;
				if (memoryBuffer != null) {
					size = bufferSize;
					if (start + size > memoryBuffer.size())
						size = Math.max(0, memoryBuffer.size() - (int) start);
					System.arraycopy(memoryBuffer.getBuffer(), (int) start, buffer, bufferOffset, size);
				} else
					size = storage.readAt(start, buffer, bufferOffset, bufferSize);
				bufferStart = start;
				bufferEnd = start + size - 1;
				// A short block that ends before pos means pos lies beyond the data.
				if (pos < bufferStart || pos > bufferEnd)
					return -1;
			}
		} else if (pos < bufferStart || pos > bufferEnd)
			return -1;

		// data is in buffer[bufferStart:bufferEnd]
		int ret = (int) (bufferEnd - pos) + 1;
		if (ret >= length) {//the last buffer has enough data.
			System.arraycopy(buffer, bufferOffset + (int) (pos - bufferStart), dest, offset, length);
			return length;
		}
		System.arraycopy(buffer, bufferOffset + (int) (pos - bufferStart), dest, offset, ret);
		// Continues from the byte after the window, which loads the next block; a -1 there leaves
		// the partial count as the result.
		int x = read(bufferEnd + 1, dest, offset + ret, length - ret);
		if (x > 0)
			ret += x;
		return ret;
	}

	/**
	 * Loads the aligned block that holds pos into the window without copying anything out,
	 * flushing first when dirty.
	 */
	public void fillBuffer(long pos) throws SQLException {
		if (dirty)
			flush();
		int size;
		if (pos < bufferStart || pos > bufferEnd) {
			pos = pos / bufferSize * bufferSize;
			if (memoryBuffer != null) {
				size = bufferSize;
				if (pos + size > memoryBuffer.size())
					size = memoryBuffer.size() - (int) pos;
				System.arraycopy(memoryBuffer.getBuffer(), (int) pos, buffer, bufferOffset, size);
			} else
				size = storage.readAt(pos, buffer, bufferOffset, bufferSize);
			bufferStart = pos;
			bufferEnd = pos + size - 1;
		}
	}
}
