package com.valsalia.sql.server;

import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.remote.RmiConnection;
import com.valsalia.sql.remote.RmiDriver;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The RMI form of a service: RmiConnection binds one under the service's name. A client's
 * connection opens the database in the server (the driver of the sub-protocol the remote driver
 * names), belongs to the service and is exported as an RMIConnectionServer.
 */
public class HxttDriverServer extends UnicastRemoteObject implements RmiDriver {

	private static final long serialVersionUID = 1L;

	private final transient RemoteService service;

	public HxttDriverServer(RemoteService service) throws RemoteException {
		this.service = service;
	}

	/**
	 * Opens the database and binds the connection to the service, as CallInterface.connect does
	 * for a socket client.
	 */
	public RmiConnection connect(String url, Properties info) throws RemoteException, SQLException {
		int offset = SQLState.getDriverOffset(info.getProperty("hxtt.jdbc.subprotocol"));
		Connection con = SQLState.getConnection(offset, url, info);
		if (con instanceof ConnectionContext) {
			service.doTransaction(200, (ConnectionContext) con);
		}
		return new RMIConnectionServer(con);
	}
}
