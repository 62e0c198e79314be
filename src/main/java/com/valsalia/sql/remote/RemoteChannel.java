package com.valsalia.sql.remote;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.LobState;
import com.valsalia.global.ObjectList;
import com.valsalia.global.Response;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.SocketLayer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The client end of a socket to a server. The requests of a connection, its statements and result
 * sets go out through {@link #send(byte[], int)}; the reader (RemoteChannelReader) hands each reply
 * to {@link #putReply(Response)}, where the request waiting for its id takes it, and each event frame
 * to {@link #enqueue}, from where a console takes it with {@link #receive}.
 * <P>
 * The socket closes when the last request object is unregistered.
 */
public class RemoteChannel {

	private static int lastRequestId = 0;

	/** The server's id of the first connection made over the channel (4 bytes), or empty. */
	public byte[] sessionKey = new byte[0];

	/** Milliseconds a request waits for its reply; 0 waits as long as the socket is open. */
	int socketTimeout;

	/** Query timeout in seconds that new statements start with. */
	int defaultQueryTimeout = 0;

	private final String url;

	private byte[] token = new byte[0];

	private RemoteChannelReader reader;

	private final HashMap<Integer, Response> replies = new HashMap<Integer, Response>();

	private int waiting = 0;

	private final LobState events = new LobState();

	private final LobState buffers = new LobState();

	private final ObjectList requests = new ObjectList();

	private RemoteChannel(String url, int timeout) {
		this.url = url;
		this.socketTimeout = timeout;
	}

	/**
	 * Connects to a server.
	 *
	 * @param serverType   SQLState.TCP_CLIENT
	 * @param socketOption null, "ssl" or a SocketLayer class name (see SocketLayer.open)
	 * @param timeout      milliseconds to connect and to wait for each reply; 0 for no limit
	 */
	public static RemoteChannel open(int serverType, String host, int port, String socketOption, int timeout)
			throws SQLException {
		RemoteChannel channel = new RemoteChannel(host + ":" + port, timeout);
		try {
			new RemoteChannelReader(channel, SocketLayer.open(host, port, socketOption, timeout));
		}
		catch (IOException e) {
			throw SQLState.SQLException("Failed to connect to the server at " + host + ":" + port + ": " + e, 393216);
		}
		return channel;
	}

	static synchronized int nextRequestId() {
		if (lastRequestId == Integer.MAX_VALUE) {
			lastRequestId = 0;
		}
		return ++lastRequestId;
	}

	GrowableByteArrayStream newBuffer() {
		GrowableByteArrayStream b = (GrowableByteArrayStream) buffers.poll();
		return b == null ? new GrowableByteArrayStream(512) : b;
	}

	GrowableByteArrayStream nextBuffer() {
		return newBuffer();
	}

	public void release(GrowableByteArrayStream buffer) {
		if (buffer != null) {
			buffer.reset();
			buffers.add(buffer);
		}
	}

	void send(byte[] buf, int len) throws SQLException {
		RemoteChannelReader r = reader;
		if (r == null) {
			throw SQLState.SQLException("Remote connection has been closed.", 393216);
		}
		synchronized (replies) {
			waiting++;
		}
		try {
			r.send(buf, 0, len);
		}
		catch (SQLException e) {
			synchronized (replies) {
				waiting--;
			}
			throw e;
		}
	}

	/**
	 * Waits for the reply to the request.
	 */
	Response sendRequest(RemoteRequest request, int requestId, int command) throws SQLException {
		long end = socketTimeout > 0 ? System.currentTimeMillis() + socketTimeout : Long.MAX_VALUE;
		Integer key = Integer.valueOf(requestId);
		synchronized (replies) {
			try {
				while (true) {
					Response r = replies.remove(key);
					if (r != null) {
						return r;
					}
					long left = end - System.currentTimeMillis();
					if (reader == null || reader.isClosed() || left <= 0) {
						break;
					}
					try {
						replies.wait(Math.min(left, 1000));
					}
					catch (InterruptedException e) {
						break;
					}
				}
			}
			finally {
				waiting--;
			}
		}
		throw SQLState.SQLException(reader == null || reader.isClosed() ? "Remote connection has been closed."
				: "No reply from the server in " + socketTimeout + " ms for request " + command, 393216);
	}

	/**
	 * Takes a reply frame from the reader: [byte n][target][int request id][int command][value].
	 */
	void putReply(Response frame) {
		byte[] b = frame.ids;
		int n = b[frame.sequence];
		int id = ByteConverter.readInt(b, frame.sequence + 1 + n, 4);
		int start = frame.sequence + 9 + n;
		GrowableByteArrayStream data = newBuffer();
		data.write(b, start, frame.sequence + frame.code - start);
		synchronized (replies) {
			replies.put(Integer.valueOf(id), new Response(null, id, 0, data));
			replies.notifyAll();
		}
	}

	/**
	 * Takes an event frame from the reader: [int code][value].
	 */
	void enqueue(GrowableByteArrayStream event) {
		GrowableByteArrayStream copy = newBuffer();
		copy.write(event.getBuffer(), 0, event.size());
		events.add(copy);
	}

	/**
	 * @return the next event frame, or null
	 */
	public GrowableByteArrayStream receive() {
		return (GrowableByteArrayStream) events.poll();
	}

	/**
	 * @return true while requests wait for their replies
	 */
	boolean hasPending() {
		synchronized (replies) {
			return waiting > 0;
		}
	}

	void attach(RemoteChannelReader reader) {
		this.reader = reader;
	}

	void attachRequest(RemoteRequest request) {
		synchronized (requests) {
			requests.add(request);
		}
	}

	/**
	 * Closes the socket once no request object uses the channel.
	 */
	void unregisterRequest(RemoteRequest request) {
		boolean last;
		synchronized (requests) {
			requests.removeElement(request);
			last = requests.size() == 0;
		}
		if (last && reader != null) {
			reader.shutdown();
		}
	}

	public byte[] getToken() {
		return token;
	}

	public void setToken(byte[] token) {
		this.token = token;
	}

	public String getUrl() {
		return url;
	}

	public int getSessionId() {
		return sessionKey.length < 4 ? 0 : ByteConverter.readInt(sessionKey, 0, 4);
	}
}
