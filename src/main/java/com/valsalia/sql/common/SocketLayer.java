package com.valsalia.sql.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One end of a connection between the remote client and the server: a plain or SSL socket.
 */
public class SocketLayer {

	private final Socket socket;

	public SocketLayer(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Opens a client socket.
	 *
	 * @param socketType null for a plain socket, "ssl" for an SSL socket, otherwise the name of a
	 *                   SocketLayer class with a constructor (String host, int port, int timeout)
	 * @param timeout    connect timeout in milliseconds, 0 for none
	 */
	public static SocketLayer open(String host, int port, String socketType, int timeout) throws IOException {
		if (socketType == null) {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			return new SocketLayer(s);
		}
		if ("ssl".equalsIgnoreCase(socketType)) {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), timeout);
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
			SSLParameters params = ssl.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			return new SocketLayer(ssl);
		}
		try {
			return (SocketLayer) Class.forName(socketType).getConstructor(String.class, int.class, int.class)
					.newInstance(host, port, timeout);
		}
		catch (Exception e) {
			throw new IOException(e.toString(), e);
		}
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void setSoTimeout(int timeout) throws IOException {
		socket.setSoTimeout(timeout);
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	public void close() throws IOException {
		socket.close();
	}
}
