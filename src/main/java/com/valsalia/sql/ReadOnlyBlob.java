/*
 * Read-only java.sql.Blob over a ByteRange whose bytes are read from an EntryReader. Positions
 * follow JDBC and are 1-based, and they are converted to 0-based offsets before range.read.
 * Searches read the store one byte at a time. free drops the store reference, and the write
 * methods throw UnsupportedOperationException.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.ByteRange;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.RangeInputStream;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class ReadOnlyBlob implements Blob {
	private EntryReader store;
	private ByteRange range;

	private synchronized void checkOpen() throws SQLException {
		if (store == null) {
			throw SQLState.SQLException("Invalid operation on closed BLOB", 139264);
		}
	}

	public ReadOnlyBlob(EntryReader store, ByteRange range) {
		this.store = store;
		this.range = range;
	}

	public long length() throws SQLException {
		return range.length();
	}

	/**
	 * pos must lie in 1..length, and a length that runs past the end is clamped: with a 10-byte
	 * range, pos 8 and length 5 read 3 bytes from offset 7. A short read trims the buffer to the
	 * bytes actually returned.
	 */
	public byte[] getBytes(long pos, int length) throws SQLException {
		if (pos > range.length() || pos < 1) {
			throw SQLState.SQLException("Position 'pos' can not be < 1 or >" + range.length(), 217353);
		}
		if (length > range.length() - pos + 1L) {
			length = (int) (range.length() - pos + 1L);
		}
		byte[] buf = new byte[length];
		int readLen = range.read((int) (pos - 1), buf, 0, length, store);
		if (readLen != buf.length) {
			buf = ArrayUtil.subArray(buf, 0, readLen);
		}

		return buf;
	}

	public InputStream getBinaryStream() throws SQLException {
		return new RangeInputStream(store, range);
	}

	/**
	 * JDBC 4: the length bytes from the 1-based position pos.
	 */
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		// Goes through getBytes, so the same range check and clamping apply and the bytes are held
		// in memory; length is narrowed to int.
		return new java.io.ByteArrayInputStream(getBytes(pos, (int) length));
	}

	/**
	 * JDBC 4: drops the reference to the store.
	 */
	public synchronized void free() throws SQLException {
		store = null;
	}

	/**
	 * The byte at the 0-based position pos of the range (not of the store), unsigned.
	 */
	private static int byteAt(EntryReader store, ByteRange range, long pos) throws SQLException {
		byte[] one = new byte[1];
		range.read((int) pos, one, 0, 1, store);
		// Masking with 0xFF makes the byte unsigned, so it compares equal to the masked pattern
		// byte.
		return one[0] & 0xFF;
	}

	public long position(byte[] pattern, long start) throws SQLException {
		return indexOf(store, range, pattern, start);
	}

	/**
	 * Naive scan: each start offset compares the pattern byte by byte, and the loop stops once the
	 * pattern is longer than what remains. The result is 1-based, or -1 when absent; in a range
	 * abcab, pattern ab from start 2 first matches at offset 3 and returns 4. The pattern needs at
	 * least one byte, since pattern[0] is read.
	 */
	protected static long indexOf(EntryReader store, ByteRange range, byte[] pattern, long start)
			throws SQLException {
		if (start > range.length() || start < 1)
			throw SQLState.SQLException("Starting position for search can not be < 1 or >" + range.length(),
					217353);

		for (long i = start - 1; i < range.length(); ++i) {
			if (pattern.length > range.length() - i)
				break;
			long pos = i;
			if (byteAt(store, range, pos) == (pattern[0] & 0xFF)) {
				boolean matching = true;
				for (int j = 1; j < pattern.length; j++) {
					pos++;
					if (byteAt(store, range, pos) != (pattern[j] & 0xFF)) {
						matching = false;
						break;
					}
				}
				if (matching)
					return i + 1;
			}
		}

		return -1;
	}

	/**
	 * Same scan as indexOf, but pattern bytes are fetched one at a time with getBytes(j + 1, 1)
	 * because Blob positions are 1-based.
	 */
	public long position(Blob pattern, long start) throws SQLException {
		if (start > range.length() || start < 1)
			throw SQLState.SQLException("Starting position for search can not be < 1 or >" + range.length(),
					217353);

		for (long i = start - 1; i < range.length(); i++) {
			if (pattern.length() > range.length() - i)
				break;
			long pos = i;
			if (byteAt(store, range, pos) == (pattern.getBytes(1, 1)[0] & 0xFF)) {
				boolean matching = true;
				for (int j = 1; j < pattern.length(); j++) {
					pos++;
					if (byteAt(store, range, pos) != (pattern.getBytes(j + 1, 1)[0] & 0xFF)) {
						matching = false;
						break;
					}
				}
				if (matching)
					return i + 1;
			}
		}

		return -1;
	}

	public String toString() {
		return "ReadOnlyBlob@" + Integer.toHexString(hashCode());
	}

	/* blob interface that we're not implementing: */

	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return setBytes(pos, bytes, 0, bytes == null ? 0 : bytes.length);
	}

	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		throw new UnsupportedOperationException("Method setBytes() not yet implemented.");
	}

	public java.io.OutputStream setBinaryStream(long pos) throws SQLException {
		throw new UnsupportedOperationException("Method setBinaryStream() not yet implemented.");
	}

	public void truncate(long len) throws SQLException {
		throw new UnsupportedOperationException("Method truncate() not yet implemented.");
	}
}
