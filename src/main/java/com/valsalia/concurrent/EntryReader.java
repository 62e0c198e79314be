/*
 * Defines random-access storage: subclasses supply seek, sequential read and write, length
 * control, closing and range locking. Each positional helper here wraps a seek and one or more
 * transfers between beginOp and endOp, with endOp in a finally block. The byte and int helpers
 * share the small scratch array. translate turns IO failures into SQLException and also closes the
 * storage.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * Random-access storage that permits reading and writing anywhere in the
 * underlying resource.
 */
public abstract class EntryReader {

	/**
	 * Holds one int or byte for the helpers; each call overwrites it, so its contents last only
	 * until the next helper call.
	 */
	protected byte[] scratch = new byte[4];

	public abstract void seek(long pos) throws SQLException;

	public abstract int read(byte[] b, int off, int len) throws SQLException;

	public abstract void write(byte[] b, int off, int len) throws SQLException;

	protected abstract void beginOp() throws SQLException;

	protected abstract void endOp();

	// Sets the access mode.
	public abstract void setMode(int mode) throws SQLException;

	public abstract boolean supportsMode(int mode) throws SQLException;

	protected abstract void closeStorage() throws SQLException;

	public abstract void setLength(long len) throws SQLException;

	public abstract long length() throws SQLException;

	/**
	 * Returns the byte as 0..255, or -1 when nothing was read.
	 */
	private final int readByte() throws SQLException {
		return read(scratch, 0, 1) > 0 ? (scratch[0] & 0xFF) : -1;
	}

	private final void writeByte(int b) throws SQLException {
		scratch[0] = (byte) b;
		write(scratch, 0, 1);
	}

	protected final void writeInt(int v) throws SQLException {
		ByteConverter.writeValue(v, scratch, 0, 4);
		write(scratch, 0, 4);
	}

	protected final void writeIntLE(int v) throws SQLException {
		ByteConverter.writeIntLE(v, scratch, 0, 4);
		write(scratch, 0, 4);
	}

	/**
	 * Writes the low len bytes of v through ByteConverter.writeIntLE; len can be at most 4, the
	 * size of scratch.
	 */
	protected final void writeIntBytes(int v, int len) throws SQLException {
		ByteConverter.writeIntLE(v, scratch, 0, len);
		write(scratch, 0, len);
	}

	public final int readFully(long offset, byte[] b) throws SQLException {
		return readAt(offset, b, 0, b.length);
	}

	public final void writeFully(long offset, byte[] b) throws SQLException {
		writeAt(offset, b, 0, b.length);
	}

	/**
	 * Returns the offset just past the written bytes, so calls can be chained to lay out
	 * consecutive records.
	 */
	public final long writeAndAdvance(long offset, byte[] b) throws SQLException {
		writeAt(offset, b, 0, b.length);
		return offset + b.length;
	}

	public int readIntLE(long offset) throws SQLException {
		beginOp();
		try {
			seek(offset);
			if (read(scratch, 0, 4) != 4)
				return -1;//end of entry already.
			return ByteConverter.readIntLE(scratch, 0, 4);
		} finally {
			endOp();
		}
	}

	public void writeIntAt(long offset, int i) throws SQLException {
		beginOp();
		try {
			seek(offset);
			writeInt(i);
		} finally {
			endOp();
		}
	}

	public int readIntBE(long offset) throws SQLException {
		beginOp();
		try {
			seek(offset);
			if (read(scratch, 0, 4) != 4)
				return -1;//end of entry already.
			return ByteConverter.readInt(scratch, 0, 4);
		} finally {
			endOp();
		}
	}

	public void writeIntLEAt(long offset, int i) throws SQLException {
		beginOp();
		try {
			seek(offset);
			writeIntLE(i);
		} finally {
			endOp();
		}
	}

	public void writeIntNAt(long offset, int i, int len) throws SQLException {
		beginOp();
		try {
			seek(offset);
			writeIntBytes(i, len);
		} finally {
			endOp();
		}
	}

	/**
	 * Copies the stream in 4096-byte chunks from offset until the stream reports its end; the
	 * stream is not closed here.
	 */
	public void copyFrom(long offset, InputStream in) throws SQLException {
		beginOp();
		try {
			seek(offset);
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf, 0, buf.length)) != -1)
				write(buf, 0, len);
		} catch (IOException ex) {
			throw SQLState.SQLException(null, ex, 393216);
		} finally {
			endOp();
		}
	}

	public final int readAt(long offset, byte[] b, int off, int len) throws SQLException {
		beginOp();
		try {
			seek(offset);
			int ret = read(b, off, len);
			return ret;
		} finally {
			endOp();
		}
	}

	public void writeAt(long offset, byte[] b, int off, int len) throws SQLException {
		beginOp();
		try {
			seek(offset);
			write(b, off, len);
		} finally {
			endOp();
		}
	}

	public final int readByteAt(long offset) throws SQLException {
		beginOp();
		try {
			seek(offset);
			return readByte();
		} finally {
			endOp();
		}
	}

	public final void writeByteAt(long offset, int b) throws SQLException {
		beginOp();
		try {
			seek(offset);
			writeByte(b);
		} finally {
			endOp();
		}
	}

	/**
	 * Fills b1 and then b2 from consecutive positions after a single seek.
	 */
	public void readPair(long offset, byte[] b1, byte[] b2) throws SQLException {
		beginOp();
		try {
			seek(offset);
			read(b1, 0, b1.length);
			read(b2, 0, b2.length);
		} finally {
			endOp();
		}
	}

	public void writePair(long offset, byte[] b1, byte[] b2) throws SQLException {
		beginOp();
		try {
			seek(offset);
			write(b1, 0, b1.length);
			write(b2, 0, b2.length);
		} finally {
			endOp();
		}
	}

	/**
	 * Writes data and then one trailing byte, all after a single seek.
	 */
	public void writeArrayAndByte(long offset, byte[] data, byte b) throws SQLException {
		beginOp();
		try {
			seek(offset);
			write(data, 0, data.length);
			writeByte(b);
		} finally {
			endOp();
		}
	}

	public void close() throws SQLException {
		closeStorage();
	}

	/**
	 * Closes the storage; if the close fails, that exception becomes the head with first chained
	 * behind it, otherwise first is returned unchanged.
	 */
	protected SQLException closeChained(SQLException first) {
		try {
			closeStorage();
		} catch (SQLException ex) {
			ex.setNextException(first);
			first = ex;
		}
		return first;
	}

	/**
	 * Wraps the IO error and closes the storage, so the reader cannot be used after any IO
	 * failure; a close failure is chained to the result.
	 */
	protected SQLException translate(IOException ex) {
		SQLException sqlex = SQLState.SQLException(ex.toString(), 393216);
		try {
			closeStorage();
		} catch (SQLException ex2) {
			sqlex.setNextException(ex2);
		}
		return sqlex;
	}

	protected void finalize() throws SQLException {
		closeStorage();
	}

	public long getLength() throws SQLException {
		beginOp();
		try {
			return length();
		} finally {
			endOp();
		}
	}

	// read byte[0:len] and search for EOL(\r,\n) out.write byte[0:valid]
	public final int copyLines(long offset, GrowableByteArrayStream out, byte[] buffer) throws SQLException {
		return copyLines(offset, out, buffer, buffer.length);
	}

	/**
	 * Copies bytes from offset into out until the first CR or LF. The result counts each byte
	 * scanned up to the terminator, plus one when a CR is followed by LF. A CR is copied to out
	 * but an LF is not. Example: "ab\r\ncd" puts "ab\r" in out and returns 4.
	 */
	public final int copyLines(long offset, GrowableByteArrayStream out, byte[] buffer, int maxLen) throws SQLException {
		int lineNo = 0, len, valid;
		boolean eolFound = false;
		while ((len = readAt(offset, buffer, 0, maxLen)) > 0 && !eolFound) {
			offset += len;
			for (valid = 0; valid < len;) {
				lineNo++;
				if (buffer[valid] == '\r' || buffer[valid] == '\n') {
					eolFound = true;
					if (buffer[valid] == '\r') {
						// When the CR ends the chunk, the chunk is written out and one more byte
						// is read only to check whether an LF follows.
						if (++valid == len) {// read carriage return only, header
							// of a new block instead. 
							out.write(buffer, 0, valid);
							valid = 0;
							len = readAt(offset, buffer, 0, 1);
						}
						if (len > 0 && buffer[valid] == '\n')
							lineNo++;
					}
					break;// no more chain will be allowed.
				}
				valid++;
			}
			out.write(buffer, 0, valid);
		}
		return lineNo;
	}

	/**
	 * Keeps reading until len bytes have arrived, and fails when a read reports the end of the
	 * data first.
	 */
	public final void readFullyAt(long offset, byte[] b, int off, int len) throws SQLException {
		int cur = 0;
		while (cur < len) {
			int x = readAt(offset + cur, b, off + cur, len - cur);
			if (x < 0)
				throw SQLState.SQLException("Failed to read enough data", 139264);
			cur += x;
		}
	}

	/**
	 * Resizes the storage to pos inside the beginOp/endOp bracket.
	 */
	public void truncate(long pos) throws SQLException {
		beginOp();
		try {
			setLength(pos);
		} finally {
			endOp();
		}
	}

	public abstract ArrayCloser lock(Object fd, long start, long len, boolean shared, int timeout) throws SQLException;

	public abstract boolean isLocked(long start, long len, boolean shared) throws SQLException;

	protected abstract void unlock(long start, long len) throws SQLException;
}
