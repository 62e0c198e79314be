package com.valsalia.concurrent;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads a {@link ByteRange} of a storage as a stream.
 */
public class RangeInputStream extends InputStream {

	private final EntryReader store;

	private final ByteRange range;

	private long pos = 0;

	public RangeInputStream(EntryReader store, ByteRange range) {
		this.store = store;
		this.range = range;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (pos >= range.length()) {
			return -1;
		}
		try {
			int n = range.read((int) pos, b, off, len, store);
			if (n > 0) {
				pos += n;
			}
			return n;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public int available() {
		return (int) Math.min(Integer.MAX_VALUE, range.length() - pos);
	}
}
