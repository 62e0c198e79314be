package com.valsalia.sql.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The RMI form of a server's service (bound by sql.server.RmiConnection as an HxttDriverServer).
 */
public interface RmiDriver extends Remote {

	/**
	 * Opens a connection to the service's database.
	 *
	 * @param url  the URL of the client
	 * @param info the connection properties as the remote driver fills them
	 */
	RmiConnection connect(String url, Properties info) throws RemoteException, SQLException;
}
