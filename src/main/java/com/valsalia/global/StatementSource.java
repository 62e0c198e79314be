package com.valsalia.global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

// OutputStream of MemoryBlob.setBinaryStream. It collects the blob's bytes from position 1 on
// (setBinaryStream first writes the bytes before its start position) and on flush() or close()
// writes them back with setObject(1, bytes): the collected bytes overwrite the start of the
// blob, extending it if needed, and the blob's bytes behind them are kept.
public class StatementSource extends ByteArrayOutputStream {

	private final MemoryBlob blob;

	public StatementSource(MemoryBlob blob) {
		this.blob = blob;
	}

	public synchronized void flush() throws IOException {
		try {
			// getBytes returns a copy of a non-empty blob
			byte[] data = blob.getBytes(1, (int) blob.length());
			if (data.length > count)
				System.arraycopy(buf, 0, data, 0, count);
			else
				data = toByteArray();
			blob.setObject(1, data);
		} catch (SQLException e) {
			throw new IOException(e.toString());
		}
	}

	public void close() throws IOException {
		flush();
	}
}
