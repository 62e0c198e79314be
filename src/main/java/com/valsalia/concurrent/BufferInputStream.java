package com.valsalia.concurrent;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Reads a {@link DataBuffer} from its start as a stream.
 */
class BufferInputStream extends InputStream {

	private final DataBuffer buffer;

	private long pos = 0;

	BufferInputStream(DataBuffer buffer) {
		this.buffer = buffer;
	}

	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		try {
			int n;
			synchronized (buffer) {
				n = buffer.read(pos, b, off, len);
			}
			if (n > 0) {
				pos += n;
				return n;
			}
			return -1;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
