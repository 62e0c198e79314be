package com.valsalia.sql.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A plain TCP server socket.
 */
public class PlainServerSocketLayer extends ServerSocketLayer {

	/**
	 * @param backlog the length of the queue of clients waiting to be accepted
	 * @param bind    the address to listen on, null for all addresses of this machine
	 */
	public PlainServerSocketLayer(int port, int backlog, InetAddress bind) throws IOException {
		super(new ServerSocket(port, backlog, bind));
	}
}
