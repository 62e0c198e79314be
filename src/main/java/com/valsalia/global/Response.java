package com.valsalia.global;

/**
 * A reply of the remote protocol: a header of bytes and two ints plus the buffer holding the
 * reply value. The server builds it from a request as (ids, sequence, code, buffer); the client
 * side as (bytes, start, length, buffer) of the received data.
 */
public class Response {

	/** Request ids on the server side; the received bytes on the client side. */
	public final byte[] ids;

	/** Request sequence number, or the start offset in {@link #ids}. */
	public final int sequence;

	/** Command code, or the length of the data in {@link #ids}. */
	public final int code;

	/** The reply value, read with readObject and handed back to the connection's buffer pool. */
	public final GrowableByteArrayStream data;

	public Response(byte[] ids, int sequence, int code, GrowableByteArrayStream data) {
		this.ids = ids;
		this.sequence = sequence;
		this.code = code;
		this.data = data;
	}
}
