package com.valsalia.sql.server;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;

/**
 * A request frame read by a ServerConnection: [byte n][n-byte target id][int sequence][int code]
 * [value]. The buffer keeps only the value, so it is read with readObject; the reply is later
 * written into the same buffer.
 */
public class Request {

	/** Who answers: 2 bytes an admin session, else service, connection, statement and result set ids of 4 bytes each. */
	public final byte[] target;

	/** The request id of the client, echoed in the reply. */
	public final int sequence;

	public final int command;

	public final GrowableByteArrayStream buffer;

	/** The connection the request came on and the reply goes to. */
	public final ServerConnection channel;

	public Request(ServerConnection channel, byte[] frame, int off, int len, GrowableByteArrayStream buffer) {
		this.channel = channel;
		this.buffer = buffer;
		int n = frame[off];
		target = new byte[n];
		System.arraycopy(frame, off + 1, target, 0, n);
		sequence = ByteConverter.readInt(frame, off + 1 + n, 4);
		command = ByteConverter.readInt(frame, off + 5 + n, 4);
		int start = off + 9 + n;
		buffer.reset();
		buffer.write(frame, start, off + len - start);
	}
}
