package com.valsalia.sql.server;

import com.valsalia.sql.common.SocketLayer;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Takes a socket that a ChannelServer accepted: makes its ServerConnection, which reads the
 * client's requests on a thread of the server's pool.
 */
public class ClientHandler implements Runnable {

	private final SocketLayer socket;

	private final ChannelServer server;

	public ClientHandler(SocketLayer socket, ChannelServer server) {
		this.socket = socket;
		this.server = server;
	}

	public void run() {
		try {
			server.addChannel(new ServerConnection(server, socket));
		}
		catch (SQLException e) {
			System.err.println(e);
			try {
				socket.close();
			}
			catch (IOException e2) {
			}
		}
	}
}
