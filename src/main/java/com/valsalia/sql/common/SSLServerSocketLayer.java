package com.valsalia.sql.common;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * An SSL server socket of the JVM's default SSL context (its key store is given by the
 * javax.net.ssl system properties).
 */
public class SSLServerSocketLayer extends ServerSocketLayer {

	public SSLServerSocketLayer(int port, int backlog, InetAddress bind) throws IOException {
		super(SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, bind));
	}
}
