package com.valsalia.sql.common;

import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The reading and writing end of a socket between the remote client and the server. A frame is
 * an int length (big-endian, counting itself) and its payload. A request or reply payload starts
 * with the length byte of its target id; an event or command payload starts with the byte
 * {@link #EVENT_FRAME}, followed by [int code][value].
 * <P>
 * {@link #run} reads frames until the socket closes: a request or reply goes to
 * {@link #sendBytes}, an event or command (without its marker byte) to {@link #send(GrowableByteArrayStream)}.
 */
public abstract class ConnectionBase implements Runnable {

	/** First payload byte of an event or command frame. */
	public static final byte EVENT_FRAME = -1;

	protected final SocketLayer socket;

	private final DataInputStream in;

	private final OutputStream out;

	private volatile boolean closed = false;

	protected ConnectionBase(SocketLayer socket) throws SQLException {
		this.socket = socket;
		try {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
		}
		catch (IOException e) {
			throw SQLState.SQLException(null, e, 393216);
		}
	}

	/**
	 * @return true when every frame is read into a new buffer of {@link #getOutputBuffer} that the
	 *     receiver keeps; false when one buffer is read into again and the receiver copies what
	 *     it keeps
	 */
	protected abstract boolean isComplete();

	/**
	 * @return a buffer to read a frame into
	 */
	protected abstract GrowableByteArrayStream getOutputBuffer();

	/**
	 * Takes an event or command frame: [int code][value].
	 */
	protected abstract void send(GrowableByteArrayStream stream);

	/**
	 * Takes a request or reply frame: the payload is at offset off of bytes, which is the buffer
	 * stream's own array.
	 */
	protected abstract void sendBytes(byte[] bytes, int off, int len, GrowableByteArrayStream stream);

	/**
	 * @return the position of the payload in a frame buffer read from position index
	 */
	protected abstract int adjustIndex(int index);

	/**
	 * @return true while the reader goes on reading
	 */
	protected boolean canRead() {
		return !closed;
	}

	/**
	 * Makes the connection ready to read; calls {@link #register}.
	 */
	protected void initialize() throws SQLException {
		register();
	}

	/**
	 * Called by {@link #initialize} once the connection is ready.
	 */
	public void register() {
	}

	/**
	 * Called once when reading ends: closes the socket.
	 */
	public void release() {
		shutdown();
	}

	/**
	 * Closes the socket; the reader ends.
	 */
	public void shutdown() {
		closed = true;
		try {
			socket.close();
		}
		catch (IOException e) {
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * Writes whole frames.
	 */
	public void send(byte[] data, int off, int len) throws SQLException {
		try {
			synchronized (out) {
				out.write(data, off, len);
				out.flush();
			}
		}
		catch (IOException e) {
			shutdown();
			throw SQLState.SQLException("Remote connection has been closed: " + e, 393216);
		}
	}

	/**
	 * Same as {@link #send(byte[], int, int)}.
	 */
	public void dispatchData(byte[] data, int off, int len) throws SQLException {
		send(data, off, len);
	}

	public final void run() {
		GrowableByteArrayStream buffer = null;
		try {
			while (canRead()) {
				int len = in.readInt() - 4;
				if (len <= 0) {
					continue;
				}
				if (buffer == null || isComplete()) {
					buffer = getOutputBuffer();
				}
				buffer.reset();
				buffer.setCount(len);
				in.readFully(buffer.getBuffer(), 0, len);
				if (buffer.byteAt(0) == EVENT_FRAME) {
					buffer.removeRange(0, 1);
					send(buffer);
				}
				else {
					sendBytes(buffer.getBuffer(), adjustIndex(0), len, buffer);
				}
			}
		}
		catch (IOException e) {
			// the socket was closed
		}
		finally {
			closed = true;
			release();
		}
	}
}
