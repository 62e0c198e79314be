package com.valsalia.sql.common;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * The listening socket of a server; {@link #accept} hands each client over as a SocketLayer.
 */
public abstract class ServerSocketLayer {

	private final ServerSocket serverSocket;

	protected ServerSocketLayer(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public SocketLayer accept() throws IOException {
		return new SocketLayer(serverSocket.accept());
	}

	public void setSoTimeout(int timeout) throws IOException {
		serverSocket.setSoTimeout(timeout);
	}

	/**
	 * @return the port the socket listens on (the chosen one when it was opened on port 0)
	 */
	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}

	public boolean isClosed() {
		return serverSocket.isClosed();
	}

	public void close() throws IOException {
		serverSocket.close();
	}
}
