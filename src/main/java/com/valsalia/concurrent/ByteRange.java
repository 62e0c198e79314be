package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * A value stored in pieces across a file: the pieces in order, each a file offset and a length.
 * Logical positions count from 0 over the joined pieces.
 */
public class ByteRange {

	private ChainedSegment head, tail;

	private long length = 0;

	public ByteRange() {
	}

	/**
	 * Appends the piece of length bytes at fileOffset.
	 */
	public void add(long fileOffset, int length) {
		ChainedSegment s = new ChainedSegment();
		s.offset = fileOffset;
		s.length = length;
		if (tail == null) {
			head = s;
		} else {
			tail.next = s;
		}
		tail = s;
		this.length += length;
	}

	/**
	 * @return the total length of the pieces
	 */
	public long length() {
		return length;
	}

	/**
	 * Reads up to len bytes from logical position pos.
	 *
	 * @return the bytes read, or -1 when pos is at or past the end
	 */
	public int read(int pos, byte[] buf, int off, int len, EntryReader store) throws SQLException {
		if (pos >= length) {
			return -1;
		}
		int done = 0;
		long start = 0;
		for (ChainedSegment s = head; s != null && done < len; s = s.next) {
			long end = start + s.length;
			long at = pos + done;
			if (at < end) {
				int n = (int) Math.min(len - done, end - at);
				store.readFullyAt(s.offset + (at - start), buf, off + done, n);
				done += n;
			}
			start = end;
		}
		return done;
	}
}
