/*
 * Binds the shared connection base to a ChannelServer session. Output buffers are borrowed from
 * the session's owner, finished streams go to session.onEvent, and raw byte sends are wrapped in a
 * Request for session.handleRequest. Reads are allowed once the session has stopped, release
 * detaches the connection from the session, and the constructor initializes before registering
 * with the owner's connection pool.
 */
package com.valsalia.sql.server;

import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.sql.common.ConnectionBase;
import com.valsalia.sql.common.SocketLayer;

import java.sql.SQLException;

public class ServerConnection extends ConnectionBase {
	short state = 0;
	protected ChannelServer session;

	protected boolean isComplete() {
		return true;
	}

	protected GrowableByteArrayStream getOutputBuffer() {
		return session.owner.borrowBuffer();
	}

	protected void send(final GrowableByteArrayStream stream) {
		session.onEvent(stream);
	}

	protected void sendBytes(final byte[] bytes, final int offset, final int length, final GrowableByteArrayStream stream) {
		session.handleRequest(new Request(this, bytes, offset, length, stream));
	}

	protected boolean canRead() {
		return super.canRead() || session.isStopped();
	}

	public void release() {
		super.release();
		session.removeChannel(this);
	}

	public ServerConnection(final ChannelServer session, SocketLayer socket) throws SQLException {
		super(socket);
		this.session = session;
		initialize();
		session.owner.connectionPool.register(this);
	}

	protected int adjustIndex(final int index) {
		return index;
	}
}
